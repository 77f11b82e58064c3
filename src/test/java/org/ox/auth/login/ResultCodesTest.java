package org.ox.auth.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultCodesTest {

    @Test
    public void carrierCodesBecomeSdkCodes() {
        assertEquals("00000", ResultCodes.convert("103000"));
        assertEquals("45009", ResultCodes.convert("200020"));
        assertEquals("45004", ResultCodes.convert("200010"));
        assertEquals("55020", ResultCodes.convert("105012"));
        assertEquals("45018", ResultCodes.convert("999999"));
        assertEquals("00000", ResultCodes.toSdkCode("0"));
        assertEquals("45009", ResultCodes.toSdkCode("80200"));
        assertEquals("55019", ResultCodes.toSdkCode("-8003"));
        assertEquals("45019", ResultCodes.toSdkCode("30002"));
    }
}
