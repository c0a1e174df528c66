/*
 * Shows a reconnect screen that sizes its button from the screen dimensions. On click, it drops
 * any current GATT connection and reopens SearchEquipmentActivity with the same fromWhere value it
 * was launched with. It finishes itself whenever it is paused, so it does not remain in the back
 * stack.
 */
package com.lorrato.magiclamp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.domain.SendObjectManager;
import com.lorrato.magiclamp.utils.CommonUtil;

public class FailConnectionActivity extends BaseActivity {

    private Button btn_failconnection_reconnect;
    private LinearLayout ll_failconnection_bg;

    /**-------------------------- onCreate()方法 --------------------------**/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failconnection);
        add2list(this);
        btn_failconnection_reconnect = (Button) findViewById(R.id.btn_failconnection_reconnect);
        ll_failconnection_bg = (LinearLayout) findViewById(R.id.ll_failconnection_bg);
        btn_failconnection_reconnect.setOnClickListener(this);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int height = windowManager.getDefaultDisplay().getHeight();//屏幕像素的高度
        int width = windowManager.getDefaultDisplay().getWidth();//屏幕像素的宽度
        // Width is 72% and height 6% of the screen, multiplied before dividing to keep integer
        // precision; for example, 1080x1920 gives 777 by 115 pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width * 72 / 100, height * 6 / 100);
        // Margins scale by fixed ratios. On 1080x1920, left and right are 1080*56/408 = 148, top
        // is 1920*136/722 = 361, and bottom is 1920*41/722 = 109.
        int left = width * 56 / 408;
        int top = height * 136 / 722;
        int right = width * 56 / 408;
        int bottom = height * 41 / 722;
        System.out.println(left + "_" + top + "_" + right + "_" + bottom);
        params.setMargins(left, top, right, bottom);
        btn_failconnection_reconnect.setLayoutParams(params);

    }

    @Override
    protected void onResume() {
        CommonUtil.changeSkin(ll_failconnection_bg);
        super.onResume();
    }

    /**
     * OnClickListener接口重新获取点击事件
     */
    @Override
    public void onClick(View v) {
        //先断开所有已经创建的连接
        if (SendObjectManager.gatt != null) {
            // The disconnect is skipped when no GATT object has been stored.
            SendObjectManager.gatt.disconnect();
        }
        //获得Intent对象，目的是取出fromWhere的值
        int fromWhere = getIntent().getIntExtra("fromWhere", 0);
        System.out.println("重新连接界面：fromWhere=" + fromWhere);
        Intent intent = new Intent(this, SearchEquipmentActivity.class);
        intent.putExtra("fromWhere", fromWhere);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void onPause() {
        // Finishing on pause closes this screen as soon as anything covers it, including the
        // search screen started from onClick.
        super.onPause();
        this.finish();
    }
}
