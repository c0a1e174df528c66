/*
 * Keeps trying, in the background, to reconnect to the saved Bluetooth LE device. A start command
 * captures the saved address and key file. It then runs a self-reposting runnable on the shared
 * handler that calls initData every 30 seconds while the link is down. Each pass enables the
 * adapter if needed, creates the scan callback on first use, and runs a 3-second scan, all gated
 * by the static flags in CommonUtil.
 */
package com.lorrato.magiclamp.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.lorrato.magiclamp.callback.MyLeScanCallback;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.io.File;

public class AutoConnectService extends Service {
    private SharedPreferences sp;
    private MyLeScanCallback myLeScanCallback;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler handler;
    private Runnable runnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The preferences and handler must be set before init, because init and every later tick
        // read them.
        sp = CommonUtil.getSp();
        handler = CommonUtil.getHandler();
        init();
        return super.onStartCommand(intent, flags, startId);
    }

    private void init() {

        // These are captured once per start and used only for the repost test, while initData
        // reads both again on each tick.
        final String deviceAddress = sp.getString("DEVICE_ADDRESS", "");
        final File keyFile = CommonUtil.getContext().getFileStreamPath("key");

        runnable = new Runnable() {
            @Override
            public void run() {
                initData();
                if (!CommonUtil.connectionState && !TextUtils.isEmpty(deviceAddress)
                        && keyFile.exists()) {
                    // Reposting only while the link is down means the first tick that finds it
                    // connected, or finds no address or key file, ends the loop.
                    handler.postDelayed(this, 30000L);
                }
            }
        };
        // The first attempt runs at once, not 30 seconds later.
        runnable.run();

    }

    /**
     * 根据设备的地址去搜索！
     */
    private void initData() {
        final String deviceAddress = sp.getString("DEVICE_ADDRESS", "");
        File keyFile = CommonUtil.getContext().getFileStreamPath("key");
        if (!CommonUtil.connectionState && !TextUtils.isEmpty(deviceAddress)
                && keyFile.exists()) {
            CommonUtil.showTag("后台启服务连接蓝牙设备");
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = CommonUtil.getAdapter();
            }
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            if (myLeScanCallback == null) {
                // 创建蓝牙接口的对象 传进去的是倒计时自动搜索，和蓝牙搜索的模式
                myLeScanCallback = new MyLeScanCallback(this, true, 2);
            }
            searching();
        }
    }

    /**
     * 开始搜索 3秒取消搜索！
     */
    public void searching() {
        // This runs directly rather than posted, so the scan starts before searching returns.
        new Runnable() {

            @Override
            public void run() {
                // 当前不是处于前台搜索的状态
                if (!CommonUtil.foregroundSearch) {
                    mBluetoothAdapter.startLeScan(myLeScanCallback);
                }
                CommonUtil.showTag("AutoConnectService："+"开始搜索");
            }
        }.run();
        // 停止扫描
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Whether to stop depends on the callback's scan flag, not on whether this method
                // started the scan.
                if (myLeScanCallback.getIsScan()) {
                    mBluetoothAdapter.stopLeScan(myLeScanCallback);
                    CommonUtil.showTag("AutoConnectService："+"停止搜索");
                }
            }
        }, 3000L);
    }

}
