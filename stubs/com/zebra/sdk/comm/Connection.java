// Stand-in for the Zebra Link-OS SDK connection interface (com.zebra.sdk.comm.Connection).
package com.zebra.sdk.comm;

import java.io.IOException;

public interface Connection {
    void open() throws IOException;
    void close() throws IOException;
    void write(byte[] data) throws IOException;
    /** Bytes the printer sent back, gathered until it stays quiet for quietMillis. */
    byte[] read(int quietMillis) throws IOException;
}
