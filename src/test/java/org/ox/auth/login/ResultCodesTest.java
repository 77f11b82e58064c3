/*
 * Pins how carrier result codes are translated into the SDK's five-digit codes, with one fromCmcc
 * or fromCtcc call for each asserted pair.
 */
package org.ox.auth.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultCodesTest {

    @Test
    public void carrierCodesBecomeSdkCodes() {
        // Success maps to "00000" from both sides: "103000" through fromCmcc and "0" through
        // fromCtcc.
        assertEquals("00000", ResultCodes.fromCmcc("103000"));
        assertEquals("45009", ResultCodes.fromCmcc("200020"));
        assertEquals("45004", ResultCodes.fromCmcc("200010"));
        assertEquals("55020", ResultCodes.fromCmcc("105012"));
        assertEquals("45018", ResultCodes.fromCmcc("999999"));
        assertEquals("00000", ResultCodes.fromCtcc("0"));
        assertEquals("45009", ResultCodes.fromCtcc("80200"));
        assertEquals("55019", ResultCodes.fromCtcc("-8003"));
        assertEquals("45019", ResultCodes.fromCtcc("30002"));
    }
}
