/*
 * Shows the user agreement layout, and a click on its back button, the only view given a listener
 * here, closes the screen.
 */
package com.lorrato.magiclamp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;

/**
 * 用户协议界面
 */
public class UserProtocolActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userprotocol);
        ImageButton ib_userprotocol_back = (ImageButton) findViewById(R.id.ib_userprotocol_back);
        // The activity itself is the listener, so it must be a View.OnClickListener, and onClick
        // below answers for it.
        ib_userprotocol_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
