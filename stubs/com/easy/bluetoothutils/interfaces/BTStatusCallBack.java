// Stand-in for the outside library com.easy.bluetoothutils, which no registry serves.
package com.easy.bluetoothutils.interfaces;

import android.bluetooth.BluetoothDevice;

import com.easy.bluetoothutils.constants.BTStatus;

import java.util.List;

/**
 * Called on the main thread.
 */
public interface BTStatusCallBack {
    void onError(BTStatus error);

    void onConnected();

    void onDisconnected();

    void isOpenBT(boolean isOpen);

    void onDiscoveryStarted();

    void onDiscoveryFinished();

    void onPaired(List<BluetoothDevice> deviceList);

    void onFound(BluetoothDevice device);

    void onNotFound();

    void onBondStateChanged();
}
