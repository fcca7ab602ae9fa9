package com.bun.miitmdid.interfaces;

/** Stand-in for the OAID SDK's result callback (not served). */
public interface IIdentifierListener {
    void OnSupport(boolean supported, IdSupplier supplier);
}
