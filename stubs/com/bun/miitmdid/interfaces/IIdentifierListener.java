// Stand-in for the MSA OAID SDK (com.bun.miitmdid, not served by any registry here):
// the listener MdidSdkHelper.InitSdk answers.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
