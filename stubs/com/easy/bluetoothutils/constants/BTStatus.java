// Stand-in for the outside library com.easy.bluetoothutils, which no registry serves.
package com.easy.bluetoothutils.constants;

/**
 * Errors of the Bluetooth adapter, reported to BTStatusCallBack.onError.
 */
public enum BTStatus {
    NOT_SUPPORTED
}
