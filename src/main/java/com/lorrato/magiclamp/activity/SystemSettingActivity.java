/*
 * Runs the system settings screen: init wires the bind/unbind, help, about, update-check, back and
 * logout views to one onClick switch, and onResume re-reads the ISBOUND flag from the
 * magiclampinfo preferences so the bind row's label matches the stored state. Unbinding closes the
 * shared gatt held in SendObjectManager, deletes the private key file and resets CommonUtil's
 * flags, while binding clears the stored address and key and then opens the device search screen.
 * The update check posts the token to the server and compares the returned version name with the
 * installed one. When they differ, it stores apkUrl and newVersion for showUpdateDialog, which
 * leads to download, a signature check and installApk in that order.
 */
package com.lorrato.magiclamp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.domain.SendObjectManager;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：系统设置界面
 */
public class SystemSettingActivity extends BaseActivity {
    /**
     * Root background layout, handed to CommonUtil.changeSkin on every resume, before
     * super.onResume runs.
     */
    private LinearLayout ll_systemsetting_bg;
    // 界面上部的几个Layout
    private LinearLayout ll_systemsetting_isbound;
    private LinearLayout ll_systemsetting_help;
    private LinearLayout ll_systemsetting_aboutus;
    private LinearLayout ll_systemsetting_checkupdate;

    /**
     * Label of the bind row; its text is the only on-screen sign of the bound state, set in
     * onResume and again after unbinding.
     */
    private TextView tv_systemsetting_isbound;

    // 退出登录按钮
    private Button btn_systemsetting_exit;
    private ImageButton ib_systemsetting_back;

    // 是否已绑定设备
    private boolean isBound;

    // 存储绑定状态和设备地址的SP
    private SharedPreferences sp;
    /**
     * Unbind-success dialog, kept in a field so the anonymous OK listener can dismiss it.
     */
    private Dialog dialog;
	/**
	 * Fixed message shown in the update dialog.
	 */
	private String des = "发现神灯新版本，是否升级？";
	/**
	 * Download link from the last successful update check; set before showUpdateDialog and read
	 * later by download.
	 */
	private String apkUrl;
	/**
	 * Version string from the server, used only in the update dialog title.
	 */
	private String newVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_systemsetting);
        init();
        add2list(this);
    }

    private void init() {
        ll_systemsetting_bg = (LinearLayout) findViewById(R.id.ll_systemsetting_bg);

        // 初始化布局中的几个LinearLayout
        ll_systemsetting_isbound = (LinearLayout) findViewById(R.id.ll_systemsetting_isbound);
        ll_systemsetting_help = (LinearLayout) findViewById(R.id.ll_systemsetting_help);
        ll_systemsetting_aboutus = (LinearLayout) findViewById(R.id.ll_systemsetting_aboutus);
        ll_systemsetting_checkupdate = (LinearLayout) findViewById(R.id.ll_systemsetting_checkupdate);

        tv_systemsetting_isbound = (TextView) findViewById(R.id.tv_systemsetting_isbound);

        ib_systemsetting_back = (ImageButton) findViewById(R.id.ib_systemsetting_back);

        // 初始化退出登录按钮
        btn_systemsetting_exit = (Button) findViewById(R.id.btn_systemsetting_exit);
        // 初始化SP
        sp = getSharedPreferences("magiclampinfo", MODE_PRIVATE);

        // The activity itself is the listener for all six clickable views; onClick tells them
        // apart by view id.
        ll_systemsetting_isbound.setOnClickListener(this);
        ll_systemsetting_checkupdate.setOnClickListener(this);
        ll_systemsetting_help.setOnClickListener(this);
        ll_systemsetting_aboutus.setOnClickListener(this);
        ib_systemsetting_back.setOnClickListener(this);
        btn_systemsetting_exit.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        CommonUtil.changeSkin(ll_systemsetting_bg);

        super.onResume();
        // 检查连接设备状态
        isBound = sp.getBoolean("ISBOUND", false);
        // Re-read on every resume, not only at creation, so a change to ISBOUND made while this
        // screen was in the background shows up when the user returns.
        if (isBound) {
            tv_systemsetting_isbound.setText("解除绑定");
        } else {
            tv_systemsetting_isbound.setText("绑定设备");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_systemsetting_back:
                finish();
                break;
            case R.id.ll_systemsetting_isbound:// 绑定设备或解除绑定
                unboundOrRebound();
                break;
            case R.id.ll_systemsetting_help:// 帮助
                startActivity(new Intent(SystemSettingActivity.this,
                        UserHelpActivity.class));
                break;
            case R.id.ll_systemsetting_checkupdate:// 检查更新
                // The request body carries only the session token, encoded as UTF-8.
                RequestParams params = new RequestParams("utf-8");
                params.addBodyParameter("Token", CommonUtil.token);
                // The loading indicator is hidden first in both callbacks, before any parsing, so
                // a malformed reply cannot leave it showing.
                CommonUtil.showLoading(SystemSettingActivity.this);
                CommonUtil.hu.send(HttpRequest.HttpMethod.POST,
                        CommonUtil.url+"Home/banbenx", params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onFailure(HttpException exception,
                                                  String message) {
                                CommonUtil.hideLoading();
                                System.out.println(exception);
                                Toast.makeText(getApplicationContext(),
                                        "检查更新失败", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                CommonUtil.hideLoading();
                                String result = responseInfo.result;
                                System.out.println(result);
                                try {
                                    JSONObject object = new JSONObject(result);
                                    // Reply layout: "a" is a status code and "b" is a JSON string
                                    // that must be parsed a second time; 1 means success, -1 leads
                                    // to the relogin prompt, and any other value produces no
                                    // message.
                                    int status = object.getInt("a");
                                    if (status == 1) {
                                        String data = object.getString("b");
                                        JSONObject jb = new JSONObject(data);
                                        String version = jb.getString("versionNumber");
                                        String downloadurl = jb.getString("downloadLink");
                                        PackageManager packageManager = getPackageManager();
                                        PackageInfo packageInfo;
                                        try {
                                            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                                            String versionName = packageInfo.versionName;
                                            // Plain string equality: with installed "1.2", a
                                            // server value of "1.3" offers the update, and so
                                            // would "1.1", since any difference counts.
                                            if (versionName.equals(version)) {
                                                Toast.makeText(getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
                                            } else {
                                                // Both fields must be set before showUpdateDialog,
                                                // because the dialog title and the later download
                                                // read them.
                                                apkUrl = downloadurl;
												newVersion = version;
                                                showUpdateDialog();
                                            }
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (status == -1) {
                                        CommonUtil.showRelogin(SystemSettingActivity.this);
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(getApplicationContext(),
                                            "服务器返回数据有误", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                break;
            case R.id.ll_systemsetting_aboutus:// 关于我们
                startActivity(new Intent(SystemSettingActivity.this,
                        AboutUsActivity.class));
                break;
            case R.id.btn_systemsetting_exit:// 退出登录
            	// Blanks the stored token before opening the login screen; commit writes
            	// synchronously, so the value is saved before the activities are finished.
            	CommonUtil.getSp().edit().putString("TOKEN", "").commit();
                Intent it = new Intent(SystemSettingActivity.this,
                        LoginActivity.class);
                startActivity(it);
                finish();
                // The login intent is issued before finish, finishAll and CommonUtil.exit run.
                finishAll();
                CommonUtil.exit();
                break;
            default:
                break;
        }

    }

    /**
     * Chooses the branch from isBound as last read in onResume or set at the end of the unbind
     * branch.
     */
    private void unboundOrRebound() {
        if (isBound) {
            // 断开cmd连接
            CommonUtil.disconnectCMD();        
			// The device address is blanked rather than removed, so later reads get an empty
			// string.
			sp.edit().putString("DEVICE_ADDRESS", "").commit();
            // 删除key文件
            File keyFile = CommonUtil.getContext().getFileStreamPath("key");
            System.out.println("（SystemSettingActivity界面）解除绑定时，删除key文件的绝对路径：" + keyFile);
            // Closes the shared gatt before nulling both SendObjectManager references, so later
            // code finds neither a stale connection nor a stale write characteristic.
            if (SendObjectManager.gatt != null) {
                SendObjectManager.gatt.close();
            }
            SendObjectManager.gatt = null;
            SendObjectManager.writeCharacteristic = null;
            // Deletion is attempted only when the file exists, and its result is only logged, so a
            // failed delete does not stop the unbind.
            if (keyFile.exists()) {
                boolean result = keyFile.delete();
                System.out.println("key文件删除：" + result);
            }

            tv_systemsetting_isbound.setText("绑定设备");
            // Clears the connection flag and the three feature flags held in CommonUtil, so none
            // stays marked on once no device is bound.
            CommonUtil.connectionState = false;
            CommonUtil.openDreamControl = false;
            CommonUtil.openSleepImprove = false;
            CommonUtil.openRouse = false;

            // 解除绑定成功之后，弹出提示框
            dialog = new Dialog(SystemSettingActivity.this,
                    R.style.CustomDialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_systemsettingactivity_unboundsuccess);
            Button btn_systemsetting_unboundsuccessdialog_ok = (Button) dialog
                    .findViewById(R.id.btn_systemsetting_unboundsuccessdialog_ok);
            btn_systemsetting_unboundsuccessdialog_ok
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
            // The field and the preference are updated together, so the next click takes the bind
            // branch and the next onResume shows the same state.
            isBound = false;
            sp.edit().putBoolean("ISBOUND", isBound).commit();
            // 表明key与基础服务器还没有握手
            CommonUtil.isKey = false;

        } else {// 绑定设备之前，先删除私自存储的key
        	// Clears the address and deletes the key file before the search, so a new device
        	// starts without the old address or key.
        	sp.edit().putString("DEVICE_ADDRESS", "").commit();
            File keyFile = CommonUtil.getContext().getFileStreamPath("key");
            if (keyFile.exists()) {
                keyFile.delete();
            }
            Intent it = new Intent(SystemSettingActivity.this,
                    SearchEquipmentActivity.class);
            // Passes fromWhere with value 3 to SearchEquipmentActivity; ISBOUND is not changed
            // here, so the label updates only when onResume re-reads it.
            it.putExtra("fromWhere", 3);
            startActivity(it);
        }
    }
	/**
	 * 弹出提示升级对话框
	 */
	protected void showUpdateDialog() {
		// The dialog cannot be cancelled, so the user must pick upgrade or cancel; upgrade calls
		// download, which uses the apkUrl saved by the update check.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("最新版本：" + newVersion);
		builder.setIcon(R.drawable.app_icon);
		builder.setCancelable(false);
		builder.setMessage(des);
		builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 下载更新
				download();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();

	}
	
    /**
     * 下载的方法
     */
    protected void download() {
        // A fresh HttpUtils instance, separate from the shared CommonUtil.hu used for the API
        // calls.
        HttpUtils httpUtils = new HttpUtils();
        // 请求路径 下载时的名字 回调函数；下载到本应用私有的目录，别的应用无法在校验后替换它
        httpUtils.download(apkUrl,
                getFilesDir() + "/magiclamp.apk", new RequestCallBack<File>() {
                    // 成功
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // Installs only when the downloaded file parses as this package with
                        // matching signatures; otherwise it shows a failure toast and leaves the
                        // file in place.
                        if (!isSignedAsThisApp(getFilesDir() + "/magiclamp.apk")) {
                            Toast.makeText(getApplicationContext(), "安装包校验失败",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(getApplicationContext(), "下载成功",
                                Toast.LENGTH_SHORT).show();
                        installApk();
                    }

                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        System.out.println(exception);
                        Toast.makeText(getApplicationContext(), "下载失败",
                                Toast.LENGTH_SHORT).show();
                    }

                    // 下载进行中
                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                        // Shows a toast on every progress callback from the library.
                        super.onLoading(total, current, isUploading);
                        Toast.makeText(getApplicationContext(), "正在下载",
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * 判断下载的apk与当前应用的包名和签名是否一致
     */
    private boolean isSignedAsThisApp(String apkPath) {
        // getPackageArchiveInfo returns null for a file that cannot be parsed as an APK, and that
        // counts as a failure, as does a different package name.
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element, in order. An empty
            // or null array on the downloaded side is rejected, so an archive with one signature
            // passes only if the installed app has exactly that single signature.
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 安装下载的apk
     */
    protected void installApk() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // 校验过的安装包只有本应用能写，安装程序只需能读
        File apk = new File(getFilesDir() + "/magiclamp.apk");
        // The file sits in the private files directory; setReadable(true, false) grants read
        // access to every user while write access stays with the owner.
        apk.setReadable(true, false);
        intent.setDataAndType(
                Uri.fromFile(apk),
                "application/vnd.android.package-archive");
        startActivityForResult(intent, 0);
    }
}
