/*
 * Backs the scan dialog's list of Bluetooth devices: each row shows a device name and whether it
 * is bonded, and a tap hands that row's device to the OnItemClick given at construction. The list
 * is either replaced whole by setDeviceList or grown one device at a time by add, and both redraw
 * every row.
 */
package com.lorleren.mococarplaystore.adapter;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorleren.mococarplaystore.R;

import java.util.ArrayList;
import java.util.List;

public class ScanListRecyclerAdapter extends RecyclerView.Adapter<ScanListRecyclerAdapter.ViewHolder> {

    private OnItemClick mOnItemClick;
    /**
     * Starts empty, so the list shows no rows before the first update.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<>();

    public ScanListRecyclerAdapter(OnItemClick onItemClick) {
        mOnItemClick = onItemClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_dialog_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvDeviceName.setText(deviceList.get(position).getName());
        // Any bond state other than BOND_BONDED is shown as not paired.
        holder.tvDeviceStatus.setText(deviceList.get(position).getBondState() == BluetoothDevice.BOND_BONDED ? "[配對]" : "[未配對]");
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    //    點擊事件
    public interface OnItemClick {
        void onItemClick(View view, BluetoothDevice device);
    }

    //    更新列表
    public void setDeviceList(List<BluetoothDevice> list) {
        // Keeps the given list itself, so add later appends to it; a null list would make
        // getItemCount throw.
        this.deviceList = list;
        notifyDataSetChanged();
    }

    //    新增裝置
    public void add(BluetoothDevice device) {
        // Null devices and devices already in the list are ignored, so a device found twice is
        // listed once.
        if (device != null) {
            if (!deviceList.contains(device)) {
                deviceList.add(device);
                notifyDataSetChanged();
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDeviceName;
        TextView tvDeviceStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDeviceName = itemView.findViewById(R.id.tv_DeviceName);
            tvDeviceStatus = itemView.findViewById(R.id.tv_DeviceStatus);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the device matches the row's current
                    // place in the list. Between a list change and the next layout it is unknown,
                    // and the tap is ignored.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mOnItemClick.onItemClick(v, deviceList.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
