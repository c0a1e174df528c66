package com.lorrato.magiclamp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.lorrato.magiclamp.domain.SendObjectManager;
import com.lorrato.magiclamp.utils.CommonUtil;

public class GetBLEStateService extends Service {

    private Handler handler;
    private Runnable runnable;
    private Intent sendDataIntent;  //发出广播的Intent
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        init();
        return super.onStartCommand(intent, flags, startId);
    }
    private void init() {
        sendDataIntent =new Intent("com.lorrato.magiclamp.RETURN_DATA");
        handler=CommonUtil.getHandler();
        // Asks once right away. Repeats come every 300000 ms (5 minutes).
        getState();
        // Each start replaces the polling loop of the one before.
        handler.removeCallbacks(runnable);
        runnable=new Runnable() {
            @Override
            public void run() {

                // The loop ends for good once disconnected, or when the service is destroyed; only
                // a new start command begins another.
                if (CommonUtil.connectionState) {
                    //当连接状况为true时，可以开启获取蓝牙状态任务
                    System.out.println("GettBLEStateService 35:获取当前蓝牙模块的状态");
                    getState();
                    handler.postDelayed(this,  5* 60 * 1000);  //5分钟获取一次
                }
            }
        };
        handler.postDelayed(runnable, 5* 60 * 1000);  //服务启动5分钟之后开启任务
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }


    /**
     * 获取蓝牙当前的发送数据
     */
    private void getState() {
        // Sends only when connected and both the gatt and the write characteristic are set.
        if (CommonUtil.connectionState){
            if (SendObjectManager.gatt!=null&&SendObjectManager.writeCharacteristic!=null){
                //只有连接状态为true并且连接对象和写特征都不为空的情况下才能向下传值
                byte[] stateRequest = new byte[]{(byte) 0xAE, 0x01, 0x25, (byte)0xAA};  //获取异频的当前的状态命令
                sendDataIntent.putExtra("SEND_DATA", stateRequest);
                sendBroadcast(new Intent(sendDataIntent));
                // The second command follows 500 ms later, posted so that the main thread is not
                // blocked. The first was sent as a copy, so the second putExtra does not replace it
                // before it is delivered.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] batteryRequest=new byte[]{(byte) 0xAE, 0x01, 0x24, (byte)0xAA};   //获取普通频率的当前状态命令
                        sendDataIntent.putExtra("SEND_DATA", batteryRequest);
                        sendBroadcast(sendDataIntent);
                    }
                }, 500);
            }
        }
    }
}
