/*
 * Shows a help text fetched from the server. init binds the views, then posts to Home/yonghubangz
 * with no parameters and, on a reply with status 1, fills the title and body views from the nested
 * newsTitle and newsContent fields. Other statuses and unparsable replies only show a toast, and
 * the back button finishes the screen.
 */
package com.lorrato.magiclamp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：关于神灯帮助的界面
 */
public class UserHelpActivity extends BaseActivity {
    // 标题
    private TextView tv_userhelp_title;
    // 标题下的文字
    private TextView tv_userhelp_content;

    // 退出按钮
    private ImageButton ib_userhelp_back;

    /**
     * Root scroll container, passed to CommonUtil.changeSkin on each resume before super.onResume.
     */
    private ScrollView ll_userhelp_bg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userhelp);
        init();
        add2list(this);
    }

    @Override
    protected void onResume() {
        CommonUtil.changeSkin(ll_userhelp_bg);
        super.onResume();
    }

    private void init() {
        ll_userhelp_bg = (ScrollView) findViewById(R.id.ll_userhelp_bg);
        tv_userhelp_title = (TextView) findViewById(R.id.tv_userhelp_title);
        tv_userhelp_content = (TextView) this
                .findViewById(R.id.tv_userhelp_content);
        ib_userhelp_back = (ImageButton) findViewById(R.id.ib_userhelp_back);
        ib_userhelp_back.setOnClickListener(this);

        // 访问基础服务器，获取使用帮助内容
        CommonUtil.showLoading(UserHelpActivity.this);
        // Sent from init, so it runs once per creation, not on each resume; the text views are
        // bound above it because the callback writes into them.
        CommonUtil.hu.send(HttpRequest.HttpMethod.POST,
                CommonUtil.url+"Home/yonghubangz",
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException exception, String message) {
                        CommonUtil.hideLoading();
                        System.out.println(exception);
                        Toast.makeText(getApplicationContext(), "获取数据失败",
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Hidden first in both callbacks so the indicator does not stay up after a
                        // parse error.
                        CommonUtil.hideLoading();
                        String result = responseInfo.result;
                        try {
                            JSONObject jb = new JSONObject(result);
                            // "a" is the status and "b" holds a JSON string that is parsed a
                            // second time; newsContent and newsTitle must both be present, or the
                            // JSONException branch runs and neither view is changed.
                            int status = jb.getInt("a");
                            if (status == 1) {
                                String data = jb.getString("b");
                                JSONObject object = new JSONObject(data);
                                String content = object.getString("newsContent");
                                String title = object.getString("newsTitle");
                                tv_userhelp_title.setText(title);
                                tv_userhelp_content.setText(content);
                            } else {
                                Toast.makeText(getApplicationContext(), "服务器返回信息出错",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "服务器返回数据有误",
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                });
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener in init.
        switch (v.getId()) {
            case R.id.ib_userhelp_back:// 退出按钮
                finish();
                break;
            default:
                break;
        }
    }
}
