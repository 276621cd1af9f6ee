// Stand-in for the outside library com.easy.bluetoothutils, which no registry serves.
package com.easy.bluetoothutils.interfaces;

import com.easy.bluetoothutils.constants.BTSocket;

/**
 * Called on the socket's own thread.
 */
public interface BTSocketCallBack {
    /**
     * @param buffer the bytes read, a byte[]
     */
    void onRead(Object buffer);

    void onError(BTSocket error);
}
