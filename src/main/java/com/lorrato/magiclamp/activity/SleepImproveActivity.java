/*
 * Screen with one switch that turns the lamp's sleep-improvement mode on or off. Each change puts
 * a four-byte command into a com.lorrato.magiclamp.RETURN_DATA broadcast under SEND_DATA. After 3
 * s it compares CommonUtil.openSleepImprove with the requested state, and on a mismatch flips the
 * switch back and shows a failure toast.
 */
package com.lorrato.magiclamp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.view.ToggleView;

/**
 * 睡眠改善
 */
public class SleepImproveActivity extends BaseActivity {
    private ImageButton ib_sleepimprove_back; // 返回
    private LinearLayout ll_sleepimprove_bg; // 背景
    private ToggleView togv_sleepimprove_slidbtn;
    /**
     * One intent is reused for every send; each toggle overwrites its SEND_DATA extra.
     */
    private Intent dataIntent;// 存放要发送的数据

    /**
     * Bytes 0, 1 and 3 are fixed in init(); only byte 2 changes per toggle, and the same array is
     * put into the intent each time.
     */
    private byte[] command;// 指令：长度和指令

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleepimprove);
        init();
    }

    private void init() {
        ll_sleepimprove_bg = (LinearLayout) findViewById(R.id.ll_sleepimprove_bg);
        ib_sleepimprove_back = (ImageButton) findViewById(R.id.ib_sleepimprove_back);
        ib_sleepimprove_back.setOnClickListener(this);
        dataIntent = new Intent("com.lorrato.magiclamp.RETURN_DATA");// 广播
        command = new byte[4];
        command[0] = (byte) 0xae;
        command[1] = 0x01;
        command[3] = (byte) 0xaa;

        togv_sleepimprove_slidbtn = (ToggleView) findViewById(R.id.togv_sleepimprove_slidbtn);
        // The switch starts from the shared flag, so it shows the last recorded state rather than
        // a fresh query.
        togv_sleepimprove_slidbtn.setToggleState(CommonUtil.openSleepImprove);
        togv_sleepimprove_slidbtn.setOnToggleStateListener(new ToggleView.OnToggleStateListener() {
            @Override
            public void onToggleStateChange(boolean state) {
                if (state) { // 打开
                    // Byte 2 picks the request: 0x15 in the on branch, 0x16 in the off branch.
                    command[2] = 0x15;
                    // The flag is read once at 3 s; if it is still false then, the request counts
                    // as failed and the switch is set back to off.
                    CommonUtil.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!CommonUtil.openSleepImprove) {
                                togv_sleepimprove_slidbtn.setToggleState(false);
                                Toast.makeText(getApplicationContext(), "睡眠改善开启失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 3000);
                } else { // 关闭
                    command[2] = 0x16;
                    CommonUtil.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (CommonUtil.openSleepImprove) {
                                togv_sleepimprove_slidbtn.setToggleState(true);
                                Toast.makeText(getApplicationContext(), "睡眠改善关闭失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 3000);
                }
                // The broadcast goes out at once, after byte 2 is set; only the result check is
                // delayed.
                dataIntent.putExtra("SEND_DATA", command);
                sendBroadcast(dataIntent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_sleepimprove_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // The background skin is reapplied on every resume.
        CommonUtil.changeSkin(ll_sleepimprove_bg);
        super.onResume();
    }
}
