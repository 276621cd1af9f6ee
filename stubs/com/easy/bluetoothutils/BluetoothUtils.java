// Stand-in for the outside library com.easy.bluetoothutils, which no registry serves: turns the
// adapter on and off, scans, and keeps one RFCOMM connection, over android.bluetooth.
package com.easy.bluetoothutils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.easy.bluetoothutils.constants.BTSocket;
import com.easy.bluetoothutils.constants.BTStatus;
import com.easy.bluetoothutils.interfaces.BTSocketCallBack;
import com.easy.bluetoothutils.interfaces.BTStatusCallBack;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothUtils {

    private final Activity activity;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UUID uuid;
    private BTStatusCallBack statusCallBack;
    private BTSocketCallBack socketCallBack;
    //    The connection in use; null when there is none, so a socket that is not it was closed on purpose.
    private volatile BluetoothSocket socket;
    private boolean isFound;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    statusCallBack.isOpenBT(state == BluetoothAdapter.STATE_ON);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                isFound = false;
                statusCallBack.onDiscoveryStarted();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                isFound = true;
                statusCallBack.onFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                statusCallBack.onDiscoveryFinished();
                if (!isFound) {
                    statusCallBack.onNotFound();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                statusCallBack.onBondStateChanged();
            }
        }
    };

    private BluetoothUtils(Activity activity) {
        this.activity = activity;
    }

    public static BluetoothUtils newInstance(Activity activity) {
        return new BluetoothUtils(activity);
    }

    public BluetoothUtils setUUID(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    public void setBTSocketCallBack(BTSocketCallBack callBack) {
        socketCallBack = callBack;
    }

    //    Keeps the callback and listens to the adapter's broadcasts until unregisterReceiver().
    public void initializeBT(BTStatusCallBack callBack) {
        statusCallBack = callBack;
        if (adapter == null) {
            callBack.onError(BTStatus.NOT_SUPPORTED);
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        activity.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver() {
        if (adapter != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    public boolean isBTEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBT() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void disableBT() {
        if (adapter != null) {
            adapter.disable();
        }
    }

    //    Reports the paired devices, then starts discovery, whose devices come through the receiver.
    public void onScan() {
        statusCallBack.onPaired(new ArrayList<>(adapter.getBondedDevices()));
        adapter.startDiscovery();
    }

    //    Connects off the main thread, then reads until the link is lost or closed.
    public void onConnect(final BluetoothDevice device) {
        adapter.cancelDiscovery();
        close();
        new Thread() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    s = device.createRfcommSocketToServiceRecord(uuid);
                    socket = s;
                    s.connect();
                } catch (IOException e) {
                    fail(s, BTSocket.CONNECT_FAILED);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        statusCallBack.onConnected();
                    }
                });
                read(s);
            }
        }.start();
    }

    private void read(BluetoothSocket s) {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                socketCallBack.onRead(Arrays.copyOf(buffer, n));
            }
        } catch (IOException e) {
            // The link is lost, as when the stream ends.
        }
        fail(s, BTSocket.READ_FAILED);
    }

    public void write(byte data) {
        BluetoothSocket s = socket;
        if (s == null) {
            return;
        }
        try {
            s.getOutputStream().write(data);
        } catch (IOException e) {
            fail(s, BTSocket.WRITE_FAILED);
        }
    }

    //    A failure of the connection in use is reported; one that close() ended is not.
    private void fail(BluetoothSocket s, BTSocket error) {
        if (s != socket) {
            return;
        }
        close();
        socketCallBack.onError(error);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                statusCallBack.onDisconnected();
            }
        });
    }

    public void close() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
