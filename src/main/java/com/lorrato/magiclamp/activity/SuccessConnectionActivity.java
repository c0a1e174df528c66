/*
 * Confirmation screen after a device connection, whose OK button either sends the user on to
 * HomepageActivity or just closes. Only a fromWhere extra of 1 leads to the homepage; any other
 * value, including a missing extra that reads as 0, only finishes this screen.
 */
package com.lorrato.magiclamp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.utils.CommonUtil;

/**
 * 连接成功界面：fromWhere为1（首次设置）时进入首页，为3（系统设定）时返回
 */
public class SuccessConnectionActivity extends BaseActivity {

    private Button btn_successconnection_ok;
    private LinearLayout ll_connectsuccess_bg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connectsuccess);
        add2list(this);
        btn_successconnection_ok = (Button) findViewById(R.id.btn_successconnection_ok);
        ll_connectsuccess_bg = (LinearLayout) findViewById(R.id.ll_connectsuccess_bg);
        btn_successconnection_ok.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        CommonUtil.changeSkin(ll_connectsuccess_bg);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // For 1, the intent is built and finishAll runs before the homepage is started. The finish
        // call below then runs in every case.
        if (getIntent().getIntExtra("fromWhere", 0) == 1) {
            Intent intent = new Intent(this, HomepageActivity.class);
            finishAll();
            startActivity(intent);
        }
        finish();
    }
}
