/*
 * Drives a remote device over a Bluetooth serial socket: while connected, each of seven buttons
 * writes one command byte through BluetoothUtils, and each tap also raises a dashboard needle
 * target by ten. onCreate builds the Bluetooth helper and the scan list adapter; onResume
 * registers the status and socket callbacks, starts the needle thread and turns Bluetooth on;
 * onPause undoes this unless a bond change has set isPin. Discovery shows a progress dialog, and
 * mProgressTime later a dialog listing devices; picking one dismisses it and connects. The needle
 * thread shares mPercent and isClick with onClick: after a tap it steps the gauge up to the
 * target, otherwise it counts the target down to zero.
 */
package com.lorleren.mococarplaystore.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.mococarplaystore.R;
import com.lorleren.mococarplaystore.adapter.ScanListRecyclerAdapter;
import com.easy.bluetoothutils.BluetoothUtils;
import com.easy.bluetoothutils.constants.BTSocket;
import com.easy.bluetoothutils.constants.BTStatus;
import com.easy.bluetoothutils.interfaces.BTSocketCallBack;
import com.easy.bluetoothutils.interfaces.BTStatusCallBack;
import com.jrtou.myviewdemo.wcylibrary.View.Dashboard;

import java.util.List;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Dashboard mDashBoard;
    /**
     * Assigned only by the delayed runnable in onDiscoveryStarted; the adapter's item click
     * dismisses it before connecting, and the list is shown only inside it.
     */
    private AlertDialog deviceDialog;
    /**
     * Set by onClick and cleared by TouchThread once the gauge has reached mPercent; while it is
     * false the thread counts mPercent down instead.
     */
    private volatile boolean isClick = false;
    /**
     * Needle target from 0 to 100. It is written both by onClick and by TouchThread, each holding
     * the activity's lock.
     */
    private volatile int mPercent = 0;
    //讀取SPP裝置UUID
    private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String TAG = MainActivity.class.getSimpleName();
    //  通訊指令
    private static final byte
            CMD_UP = (byte) 0b00100010,
            CMD_DOWN = (byte) 0b00110011,
            CMD_UP_LEFT = (byte) 0b01110111,
            CMD_DOWN_LEFT = (byte) 0b10011001,
            CMD_UP_RIGHT = (byte) 0b01010101,
            CMD_DOWN_RIGHT = (byte) 0b01100110,
            CMD_STOP = (byte) 0b10001000,
            CMD_DOUBLE_UP = (byte) 0b10001110,
            CMD_DOUBLE_DOWN = (byte) 0b10101010;
    //    掃描對話框顯示前的延遲時間(毫秒)
    private int mProgressTime = 1000;
    //    判斷配對狀況
    private boolean isConnect = false, isPin = false;
    //    掃描藍芽裝置Adapter
    private ScanListRecyclerAdapter mAdapter;
    //    連線圖片
    private ImageView iv_ConnectStatus;
    //    藍芽工具
    private BluetoothUtils btUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViews();

        // Built once per activity instance; its callbacks are attached later, in onResume.
        btUtils = BluetoothUtils
                .newInstance(MainActivity.this)
                .setUUID(uuid);

        // The adapter starts empty and outlives each scan dialog; onPaired and onFound fill it,
        // and every new dialog reuses it.
        mAdapter = new ScanListRecyclerAdapter(new ScanListRecyclerAdapter.OnItemClick() {
            @Override
            public void onItemClick(View view, BluetoothDevice device) {
                deviceDialog.dismiss();
                btUtils.onConnect(device);
            }
        });
    }

    //    初始化View
    private void findViews() {
        TextView txtVersion = findViewById(R.id.txt_version);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Appends the version name to the layout's own label text; if the package lookup
            // fails, the label keeps only the layout text.
            txtVersion.setText(txtVersion.getText() + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        iv_ConnectStatus = findViewById(R.id.im_ConnectStatus);
        mDashBoard = findViewById(R.id.dashboard);

        findViewById(R.id.btn_up).setOnClickListener(this);
        findViewById(R.id.btn_upRight).setOnClickListener(this);
        findViewById(R.id.btn_upLeft).setOnClickListener(this);
        findViewById(R.id.btn_down).setOnClickListener(this);
        findViewById(R.id.btn_downLeft).setOnClickListener(this);
        findViewById(R.id.btn_downRight).setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume: ");

        // isPin is true only when the last onPause skipped teardown after a bond change, so the
        // callbacks, receiver and thread are still in place and setup is skipped.
        if (!isPin) {

            btUtils.initializeBT(new BTStatusCallBack() {
                @Override
                public void onError(BTStatus error) {
                    Toast.makeText(MainActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
                }

                //    設定連線狀態
                @Override
                public void onConnected() {
                    iv_ConnectStatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_connection, null));
                    // onClick checks this flag, so no command byte is sent and the needle does not
                    // move before this callback.
                    isConnect = true;
                }

                @Override
                public void onDisconnected() {
                    iv_ConnectStatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_disconnection, null));
                    isConnect = false;
                }

                @Override
                public void isOpenBT(boolean isOpen) {
                }

                @Override
                public void onDiscoveryStarted() {
                    Log.i(TAG, "onDiscoveryStarted: ");
                    final ProgressDialog mProgressDialog = new ProgressDialog(MainActivity.this);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setTitle("掃描藍芽裝置");
                    mProgressDialog.setMessage("掃描中...");
                    mProgressDialog.show();

                    // A Handler built with no looper uses the looper of the thread that runs this
                    // callback.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.cancel();
                            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.scan_dialog, null);
                            AlertDialog.Builder mDialog = new AlertDialog.Builder(MainActivity.this);
                            // Not cancelable, so only the button or a picked device closes it.
                            deviceDialog = mDialog.setCancelable(false)
                                    .setView(view)
                                    .setTitle(R.string.scan_dialog_tittle)
                                    .setPositiveButton(R.string.scan_dialog_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            RecyclerView rv_ScanList = view.findViewById(R.id.rv_ScanList);
                            rv_ScanList.setLayoutManager(new LinearLayoutManager(MainActivity.this));
                            rv_ScanList.setAdapter(mAdapter);
                        }
                    }, mProgressTime);
                }

                @Override
                public void onDiscoveryFinished() {
                    // 搜尋藍芽完成回呼
                }

                @Override
                public void onPaired(List<BluetoothDevice> deviceList) {
                    // Replaces the whole list with the paired devices; later onFound calls append
                    // to this list.
                    mAdapter.setDeviceList(deviceList);
                }

                @Override
                public void onFound(BluetoothDevice device) {
                    Log.i(TAG, "onFound: ");
                    mAdapter.add(device);
                }

                @Override
                public void onNotFound() {
                    Toast.makeText(MainActivity.this, R.string.exception_bluetooth_disconnection, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onBondStateChanged() {
                    Log.i(TAG, "onBondStateChanged: ");
                    // The next onPause then skips teardown, and the onResume after it skips setup
                    // and clears this flag again.
                    isPin = true;
                }
            });

            btUtils.setBTSocketCallBack(new BTSocketCallBack() {
                @Override
                public void onRead(Object buffer) {
                    Log.i(TAG, "onRead: " + buffer);
                }

                @Override
                public void onError(BTSocket error) {
                    // The toast and the icon touch views, so they run through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.exception_device_disconnect), Toast.LENGTH_SHORT).show();
                            iv_ConnectStatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_disconnection, null));
                        }
                    });
                }
            });

            if (touchThread != null) {
                touchThread = null;
            }
            // A Thread can be started only once, so each full resume makes a new one.
            touchThread = new TouchThread();
            touchThread.start();
        }
        // Cleared after the check, so a bond change skips exactly one pause and resume pair.
        isPin = false;
        //打開藍芽
        btUtils.enableBT();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i(TAG, "onPause: ");
        // Teardown runs only when no bond change happened since the last resume.
        if (!isPin) {
            btUtils.unregisterReceiver();
            btUtils.close();
            btUtils.disableBT();
            // onResume starts a new needle thread after this pause, so this one stops.
            touchThread.interrupt();
            touchThread = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The switch in onOptionsItemSelected reads the order (third argument), not the id.
        menu.add(Menu.NONE, 2, 1, R.string.menu_scan_device);
        menu.add(Menu.NONE, 3, 2, R.string.menu_bluetooth_open);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matches on order: the scan item has id 2 but order 1, so it lands in case 1, and the
        // enable item (id 3, order 2) lands in case 2.
        switch (item.getOrder()) {
            case 1:
                if (btUtils.isBTEnable()) {
                    btUtils.onScan();
                } else {
                    Toast.makeText(this, getString(R.string.exception_bluetooth_close), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                btUtils.enableBT();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //    點擊事件
    @Override
    public void onClick(View v) {
        // While disconnected a tap does nothing: no byte is written and the target stays the same.
        if (isConnect) {
            isClick = true;
            // Same lock as TouchThread's decrement, so the add and the clamp cannot interleave
            // with it. Example: target 95 becomes 105, then is clamped to 100; at 100 it stays.
            synchronized (this) {
                if (mPercent != 100) {
                    mPercent += 10;
                }
                if (mPercent > 100) {
                    mPercent = 100;
                }
            }
            // The target has already been raised here, for the stop button as well as the
            // direction buttons.
            switch (v.getId()) {
                case R.id.btn_stop:
                    btUtils.write(CMD_STOP);
                    break;
                case R.id.btn_up:
                    btUtils.write(CMD_UP);
                    break;
                case R.id.btn_upLeft:
                    btUtils.write(CMD_UP_LEFT);
                    break;
                case R.id.btn_upRight:
                    btUtils.write(CMD_UP_RIGHT);
                    break;
                case R.id.btn_down:
                    btUtils.write(CMD_DOWN);
                    break;
                case R.id.btn_downLeft:
                    btUtils.write(CMD_DOWN_LEFT);
                    break;
                case R.id.btn_downRight:
                    btUtils.write(CMD_DOWN_RIGHT);
                    break;
                default:
                    return;
            }
        }
    }

    //    指針動畫Thread
    private TouchThread touchThread;

    /**
     * Polls about every 100 ms between animation passes, reading mPercent and isClick from the UI
     * thread's writes.
     */
    private class TouchThread extends Thread {
        @Override
        public void run() {
            // The loop runs until onPause interrupts the thread.
            while (true) {
                try {
                    if (isClick) {
                        // Raises the gauge by one unit every 80 ms until it equals the target;
                        // from 30 to 40 takes ten steps, about 800 ms. Taps during the climb raise
                        // the target and lengthen it.
                        while (mPercent != mDashBoard.getPercent()) {
                            mDashBoard.setPercent(mDashBoard.getPercent() + 1);
                            sleep(80);
                        }
                        isClick = false;
                    } else {
                        // Counts the target down by one every 40 ms and sets the gauge to it
                        // directly; a full drop from 100 takes 100 steps, about 4 s.
                        while (mPercent != 0) {
                            synchronized (MainActivity.this) {
                                mPercent--;
                                if (mPercent < 0) {
                                    mPercent = 0;
                                }
                            }
                            mDashBoard.setPercent(mPercent);
                            sleep(40);
                        }
                    }
                    sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt that lands outside sleep leaves the flag set, so the next sleep
                    // throws at once and the thread still exits.
                    return;
                }
            }
        }
    }
}
