// Stand-in for the MSA OAID SDK (com.bun.miitmdid, not served by any registry here):
// what a device's OAID provider hands back.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
