/*
 * Displays a screen built from the store layout whose only action is a cancel button that closes
 * it, and reapplies the shared skin to its background each time it resumes.
 */
package com.lorrato.magiclamp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.utils.CommonUtil;

public class CommunityActivity extends BaseActivity {

    private LinearLayout ll_store_bg;
    private ImageButton ib_store_cancel;

    /** -------------------------- onCreate()方法 -------------------------- */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        init();
    }

    /**
     * 初始化CommunityActivity的实例
     */
    private void init() {
        ll_store_bg = (LinearLayout) findViewById(R.id.Ll_store_bg);
        ib_store_cancel = (ImageButton) findViewById(R.id.ib_store_cancel);
        ib_store_cancel.setOnClickListener(this);
    }

    // View.OnClickListener按钮点击监听接口
    @Override
    public void onClick(View v) {
        // Only the cancel button registers this listener, so any other id falls through to
        // default.
        switch (v.getId()) {
            // 点击取消按钮关闭界面
            case R.id.ib_store_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // The skin is set on every resume, so a skin changed elsewhere shows when returning here.
        CommonUtil.changeSkin(ll_store_bg);
        super.onResume();
    }
}
