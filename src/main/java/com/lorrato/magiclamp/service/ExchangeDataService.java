/*
 * Opens a GATT connection to the lamp whose address is chosen by the caller's fromWhere extra, and
 * publishes it in SendObjectManager.gatt, which GetBLEStateService checks before sending requests.
 */
package com.lorrato.magiclamp.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.lorrato.magiclamp.callback.MyBluetoothGattCallback;
import com.lorrato.magiclamp.domain.SendObjectManager;
import com.lorrato.magiclamp.utils.CommonUtil;

/**
 * 用于数据的交互服务，主要是发送一条协议数据请求数据，接收几条指定格式的数据协议。
 */
public class ExchangeDataService extends Service {
    private String deviceAddress;
    private BluetoothGatt gatt;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no fromWhere, so nothing is connected.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int fromWhere = intent.getIntExtra("fromWhere", 0);
        System.out.println("ExchangeDataService:页面取到的fromWhere=" + fromWhere);
        // Any other value, including the default 0, leaves deviceAddress as the previous start set
        // it, or null on the first start, which counts as empty below.
        if (fromWhere == 1 || fromWhere == 3) {
            deviceAddress = CommonUtil.getSp().getString("TEMP_ADDRESS", "");
            CommonUtil.showTag(3);
        } else if (fromWhere == 2) {
            deviceAddress = CommonUtil.getSp().getString(
                    "DEVICE_ADDRESS", "");
            CommonUtil.showTag(4);
        }
        System.out.println("ExchangeDataService设备的物理地址:"+deviceAddress);
        if (!TextUtils.isEmpty(deviceAddress)) {
            BluetoothDevice bluetoothdevice = CommonUtil.getAdapter()
                    .getRemoteDevice(deviceAddress);
            MyBluetoothGattCallback myBluetoothGattCallback = new MyBluetoothGattCallback(this, fromWhere);
            // With autoConnect false, a direct attempt is made now; each start opens another
            // connection.
            gatt = bluetoothdevice.connectGatt(this, false, myBluetoothGattCallback);
            CommonUtil.showTag(5);
            if (gatt != null) {
                // The shared field is replaced only when connectGatt returns non-null.
                SendObjectManager.gatt = gatt;
            } else {
                System.out.println("ExchangeDataService:gatt为空");
            }
        } else {
            System.out.println("ExchangeDataService:设备物理地址为空，无法连接");
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
