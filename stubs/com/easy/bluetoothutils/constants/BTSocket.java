// Stand-in for the outside library com.easy.bluetoothutils, which no registry serves.
package com.easy.bluetoothutils.constants;

/**
 * Which step of the connection failed, reported to BTSocketCallBack.onError.
 */
public enum BTSocket {
    CONNECT_FAILED, READ_FAILED, WRITE_FAILED
}
