package com.nordanix.plugins.ajavatools;

/** Debug helpers: app signatures and a copy of the app's private data to and from external storage. */
public interface IDebugUtil {
    void listAllSignatures();

    void pullInternalData();

    void pushInternalData();
}
