/*
 * Gates a dream-control switch behind a one-time code and sends the switch's on or off command as
 * a four-byte frame by broadcast. On first entry a dialog is shown, and the switch stays hidden
 * until the typed code matches. A match stores NOT_FIRST_IN_DREAM, so later visits go straight to
 * the switch. Each toggle writes its command byte into the shared frame and broadcasts it with the
 * RETURN_DATA action. Three seconds later it checks CommonUtil.openDreamControl and reverts the
 * switch if the state did not change. init must run before initDialog, because initDialog changes
 * the visibility of views that init looks up.
 */
package com.lorrato.magiclamp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.view.ToggleView;

public class DreamActivity extends BaseActivity {

    private ImageButton ib_dream_back,//返回键
            ib_dream_clearcode;//清除验证码输入框的按钮
    private EditText et_dream_authcode;//验证码输入框
    private Button btn_dream_confirm;//确定按钮
    private Dialog dialog;//对话框
    private Button btn_dialog_autocode;//对话框自动填充验证码的按钮
    private ImageButton ib_dreamdialog_close;//关闭对话框的按钮

    private ToggleView togv_dream_slidbtn;
    /**
     * The same frame is reused for every toggle: bytes 0, 1 and 3 are fixed in init, and only byte
     * 2 is rewritten per command.
     */
    private byte[] commandBytes;
    /**
     * Created once with the RETURN_DATA action; each toggle replaces its SEND_DATA extra.
     */
    private Intent dataIntent;

    private LinearLayout ll_dream_bg;

    /**-------------------------- onCreate()方法 --------------------------**/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream);
        init();
        initDialog();
    }

    /**
     * 初始化dialog
     * */
    private void initDialog() {
        // Reads false when the key is absent, so a first visit takes the dialog branch.
        boolean notFirst = CommonUtil.getSp().getBoolean("NOT_FIRST_IN_DREAM", false);
        if (notFirst) {
            et_dream_authcode.setVisibility(View.GONE);
            ib_dream_clearcode.setVisibility(View.GONE);
            btn_dream_confirm.setVisibility(View.GONE);
            togv_dream_slidbtn.setVisibility(View.VISIBLE);
        } else {
            // dialog is assigned only in this branch, and the two dialog buttons that reach
            // onClick exist only here.
            dialog = new Dialog(this, R.style.CustomDialog);
            // Touching outside the dialog does not close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_dream_activity);
            dialog.show();
            ib_dreamdialog_close = (ImageButton) dialog.findViewById(R.id.ib_dreamdialog_close);
            btn_dialog_autocode = (Button) dialog.findViewById(R.id.btn_dialog_autocode);
            ib_dreamdialog_close.setOnClickListener(this);
            btn_dialog_autocode.setOnClickListener(this);
        }
    }

    /**
     * 初始化DreamActivity
     * */
    private void init() {
        dataIntent = new Intent("com.lorrato.magiclamp.RETURN_DATA");
        //开始初始化发送的值
        commandBytes = new byte[4];
        commandBytes[0] = (byte) 0xAE; //帧头
        commandBytes[1] = 0X01;//后续数据长度
        commandBytes[3] = (byte) 0xAA;//帧尾

        ib_dream_back = (ImageButton) findViewById(R.id.ib_dream_back);
        et_dream_authcode = (EditText) findViewById(R.id.et_dream_authcode);
        btn_dream_confirm = (Button) findViewById(R.id.btn_dream_confirm);
        ib_dream_clearcode = (ImageButton) findViewById(R.id.ib_dream_clearcode);
        togv_dream_slidbtn = (ToggleView) findViewById(R.id.togv_dream_slidbtn);

        ll_dream_bg = (LinearLayout) findViewById(R.id.ll_dream_bg);

        ib_dream_back.setOnClickListener(this);
        ib_dream_clearcode.setOnClickListener(this);
        btn_dream_confirm.setOnClickListener(this);

        // The switch starts from the shared openDreamControl flag, which this class only reads.
        togv_dream_slidbtn.setToggleState(CommonUtil.openDreamControl);
        //根据用户的操作返回值、进行命令的发送
        togv_dream_slidbtn.setOnToggleStateListener(new ToggleView.OnToggleStateListener() {
            @Override
            public void onToggleStateChange(boolean isOpened) {
                if (isOpened) {
                    //梦境控制打开---发送命令
                    commandBytes[2] = 0x13;
                    // After 3000 ms the flag is checked; if it is still false, the switch is set
                    // back to off and a failure toast is shown.
                    CommonUtil.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!CommonUtil.openDreamControl) {
                                //3秒后判断梦境功能是否开启，如果未开启,滑动开关恢复之前的状态
                                togv_dream_slidbtn.setToggleState(false);
                                Toast.makeText(getApplicationContext(), "梦境控制开启失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 3 * 1000);//延时检查开启结果
                } else {
                    //梦境模式关闭----发送命令
                    commandBytes[2] = 0x14;
                    // The mirror check for turning off: if the flag is still true after 3000 ms,
                    // the switch goes back on.
                    CommonUtil.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (CommonUtil.openDreamControl) {
                                //3秒后判断梦境功能是否关闭，如果未关闭,滑动开关恢复之前的状态
                                togv_dream_slidbtn.setToggleState(true);
                                Toast.makeText(getApplicationContext(), "梦境控制关闭失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 3 * 1000);//延时检查关闭结果
                }
                //开启广播、发送数据
                dataIntent.putExtra("SEND_DATA", commandBytes);
                // The broadcast is sent right after the check is scheduled, which gives the flag
                // three seconds to change.
                sendBroadcast(dataIntent);
            }
        });
    }

    /**
     * OnClickListener接口重写onClick()方法
     * */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_dream_back:
                this.finish();
                break;
            case R.id.btn_dream_confirm:
                // Input is trimmed, so surrounding spaces are ignored; an empty result only shows
                // a prompt.
                String authCode = et_dream_authcode.getText().toString().trim();
                if (TextUtils.isEmpty(authCode)) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                } else if ("215929".equals(authCode)) {
                    Toast.makeText(this, "验证通过", Toast.LENGTH_SHORT).show();
                    //记录已验证，以后进入不再弹出对话框
                    CommonUtil.getSp().edit().putBoolean("NOT_FIRST_IN_DREAM", true).commit();
                    // commit() writes synchronously, and these visibility changes match the
                    // returning-visitor branch of initDialog.
                    et_dream_authcode.setVisibility(View.GONE);
                    ib_dream_clearcode.setVisibility(View.GONE);
                    btn_dream_confirm.setVisibility(View.GONE);
                    togv_dream_slidbtn.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(this, "验证码有误，请重新输入", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ib_dream_clearcode:
                et_dream_authcode.setText("");
                break;
            case R.id.btn_dialog_autocode:
                dialog.dismiss();
                // The dialog is dismissed first. The app for a fixed package name is then
                // launched, or a toast is shown when getLaunchIntentForPackage returns null
                // because that app is not installed.
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "未发现微信应用", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ib_dreamdialog_close:
                // dialog is non-null here because this button exists only in the dialog built by
                // initDialog.
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        CommonUtil.changeSkin(ll_dream_bg);
        super.onResume();
    }

}
