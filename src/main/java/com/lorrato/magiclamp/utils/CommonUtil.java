/*
 * Shared static state and helpers for the lamp app. Device frames are built here, each shaped as
 * 0xAE, a length byte, a command byte, payload bytes and a closing 0xAA, and are either broadcast
 * for sending or written straight to the GATT characteristic. The static fields hold connection
 * flags, sleep-report buffers, the logged-in user, the token and ranking lists; exit() resets most
 * of them. The xUtils client posts to the configured server and writes results back into these
 * fields and into SharedPreferences. Small helpers convert time, BCD, hex, dp and images, and pick
 * themes, titles and grades.
 */
package com.lorrato.magiclamp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.LoginActivity;
import com.lorrato.magiclamp.activity.SettingActivity;
import com.lorrato.magiclamp.application.MagicLampApplication;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.domain.BLEDevice;
import com.lorrato.magiclamp.domain.Friend;
import com.lorrato.magiclamp.domain.FriendPK;
import com.lorrato.magiclamp.domain.GreenPoint;
import com.lorrato.magiclamp.domain.SendObjectManager;
import com.lorrato.magiclamp.domain.User;
import com.lorrato.magiclamp.service.AutoConnectService;
import com.lorrato.magiclamp.service.GetBLEStateService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
	
	public static final String PATH="com.lorrato.magiclamp/image/"; //头像文件夹，在外部存储中
	/**
	 * Server base URL. It can be overridden with the magiclamp.url system property, and each
	 * request appends a path such as Home/gerenxx, so the value must end with a slash.
	 */
	public static final String url=System.getProperty("magiclamp.url", "http://203.0.113.10:50010/");
	/**
	 * 全局调试标记
	 */
	private static boolean flag = false;

	/**
	 * 静态
	 */
	public static ArrayList<BLEDevice> devicesList=new ArrayList<BLEDevice>();  
	/**
	 * Maps an integer key to the remark text set for that friend.
	 */
	public static Map<Integer, String> friendsRemarks=new HashMap<Integer, String>();   //好友备注
	public static boolean foregroundSearch=false;                               
	public static int WHO_IS_SEARCHING=0;                                       //当前搜索的发起方
	public static boolean reconnect=false;
	public static boolean connectionState=false;                                //连接状态。True表示连接，False表示没有连接
	public static boolean fullReport=false;                                     //完整睡眠报告。true表示已有完整的一夜睡眠报告
	public static  boolean receiverSleepReport=false;                           //接收到睡眠报告。true表示已全部接收完睡眠报告
	public static ArrayList<Integer>tempSleepReport=new ArrayList<Integer>();   //临时睡眠报告
	public static int[] sleepReport;                                            //睡眠报告
	public static boolean setRouseJust=false;                                   //设置睡眠唤醒的及时响应
	public static boolean hasPush=false;
	/**
	 * Saved so stopAutoConnectService can stop the same Intent that startAutoConnectService
	 * started.
	 */
	private static Intent autoConnectServiceIntent;                              //自动重连的Service
	/**
	 * Guards the start and stop methods so each acts only once per state change. It tracks calls
	 * made here, not whether the service is really running.
	 */
	private static boolean autoConnectFlag;                                     //标记自动重连的Service是否打开
	/**
	 * Holds only the latest dialog built by showLoading, and hideLoading dismisses that one.
	 */
	public static Dialog dialog=null;                                           //显示加载时的对话框
	public static ArrayList<FriendPK> friendRankingScorePK = new ArrayList<FriendPK>();  //好友PK得分
	public static ArrayList<FriendPK> friendRankingTimePK = new ArrayList<FriendPK>();    //好友PK时间
	public static ArrayList<Friend> friendRanking = new ArrayList<Friend>();              //好友排行
	public static Runnable timer = null;                                        //监听睡眠报告上传定时器
	public static boolean isRecord=false;                                       //是否录音中
	public static int reportState=0;                                            //睡眠报告类型
	public static  boolean openSleepImprove=false;                              //是否开启睡眠改善
	public static int reportLength=0;                                           //睡眠长度
	public static boolean lowerEnger=false;                                     //是否拉低精力组件
	public static int todayCore=0;                                              //今日睡眠
	public static boolean openSleepModel=false;                                 //开启精力恢复模式
	public static int respiteSleepTime=0;                                       //剩余精力恢复时长
	public static boolean openDreamControl=false;                               //开启梦境控制
	public static boolean openRouse=false;                                      //开启校验智能唤醒的
	public static int BLEElectricState=0;                                       //状态小夜灯电量
	public static boolean isCharging=false;                                     //充电状态
	public static boolean timeSync;                                             //标记时间同步
	public static int toggleNum=0;                                              //开关切换标记
	public static HomepageActivity ha;   						                //首页Activity实例
	public static User user=new User();                                         //当前用户
	public static Bitmap headBitmap;                                            //头像图片
	public static HttpUtils hu=new HttpUtils();                                 //网络请求工具
	public static String token;
	/**
	 * Built while the class is initialised, so MagicLampApplication.getContext() must already be
	 * available the first time any CommonUtil member is touched. exit() stops the service using
	 * this same Intent.
	 */
	public static Intent stateServiceIntent=new Intent(getContext(),GetBLEStateService.class);   //获取电量的Service
	public static boolean isKey;
	public static int rouseTime=0;
	public static ArrayList<GreenPoint> gpList=new ArrayList<GreenPoint>();


	/**
	 * dp转px
	 */
	public static int dip2px(Context context, float dpValue) {
		// Adds 0.5 before truncating so the result is rounded. At density 1.5, 15 dp gives 22.5 +
		// 0.5, which truncates to 23 px.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * px转dp
	 */
	public static int px2dip(Context context, float pxValue) {
		// Reverse of dip2px with the same rounding. At density 2.0, 25 px gives 12.5 + 0.5, which
		// truncates to 13 dp.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 将字节数组转换成以"-"分隔的大写16进制字符串
	 * @param value 字节数组
	 * @return 16进制字符串，数组为null时返回空串
	 */
	public static String backCMD2String(byte[] value) {
		// An empty array falls through the loop and returns an empty string. The bytes {0xAE,
		// 0x01} become "AE-01".
		if (value == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (byte by : value) {
			// Masking with 0xff stops negative bytes from sign-extending. Without it, 0xAE would
			// print as ffffffae.
			String hexString = Integer.toHexString(by & 0xff);
			if (hexString.length() < 2) {
				sb.append("0");
			}
			sb.append(hexString.toUpperCase());
			sb.append("-");
		}
		// 去掉末尾多余的分隔符
		if (sb.length() > 0) {
			// Removes the trailing "-" that the loop adds after every byte.
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * 返回SharedPreferences中的数据
	 * @return SharedPreferences数据
	 */
	public static SharedPreferences getSp() {
		return MagicLampApplication.getSp();
	}
	
	/**
	 * 返回MagicLampApplication的上下文
	 * @return MagicLampApplication的上下文
	 */
	public static Context getContext() {
		return MagicLampApplication.getContext();
	}
	
	/**
	 * 返回安卓主线程
	 * @return 主线程
	 */
	public static Thread getThread() {
		return MagicLampApplication.getMainThread();
	}
	
	/**
	 * 返回安卓主线程的id
	 * @return 主线程的id
	 */
	public static int getMainThreadId() {
		return MagicLampApplication.getMainThreadId();
	}
	
	/**
	 * 检测方法是否执行在主线程
	 * 
	 * @return 是true
	 * @return 不是false
	 */
	public static boolean isRunInMainThread() {
		// Compares the stored main-thread id with the kernel thread id of the current caller.
		return getMainThreadId()==android.os.Process.myTid();
	}
	
	/**
	 * 在主线程执行方法
	 * 
	 * @param runnable 要执行的方法
	 */
	public static void runInMainThread(Runnable runnable) {
		// On the main thread the runnable runs at once, before this method returns. From any other
		// thread it is only queued, so the caller must not expect it to have finished.
		if (isRunInMainThread()) {
			// 已主线程则直接调用
			runnable.run();
		} else {
			// 在子线程则通过handler放入消息队列
			getHandler().post(runnable);
		}
	}
	
	/**
	 * 获得一个Handler
	 * 
	 * @return 一个Handler
	 */
	public static Handler getHandler() {
		return MagicLampApplication.getHandler();
	}

	/**
	 *获取手机蓝牙适配器
	 */

	public static BluetoothAdapter getAdapter() {

		return MagicLampApplication.getAdapter();
	}

	
	public static String getCurrentTime(){
		// A new formatter is created on each call because SimpleDateFormat instances are not
		// thread-safe. The "HH:mm" 24-hour result is split on ":" and parsed by countTime and
		// changeSkin.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		return df.format(new Date());
	}
	/**
	 * 获取当前的时分秒
	 * @return
	 */
	public static String getHMS() {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		return df.format(new Date());
	}
	
	public static String getDate(){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(new Date());
	}	
	/**<code>getGLWZ</code>

	*<p>Generate the unix epoch time of GMT.</p>
	*@param date 年月日</p>
	*@return Seconds since 1970 (UTC)</p>
	 */
	public static long getGLWZ(int[] date) {

		// date must hold at least three entries: year, month and day in that order. The month is
		// passed to Calendar unchanged, so it is read as Calendar's own month index.
		Calendar calendar = Calendar.getInstance();

		// Clearing zeroes every field, milliseconds included, so only the given date at midnight
		// is counted.
		calendar.clear();

		calendar.set( date[0], date[1], date[2],0, 0, 0 );

		TimeZone tz = TimeZone.getTimeZone("GMT");

		calendar.setTimeZone(tz);

		// Integer division drops the milliseconds and leaves whole seconds.
		long epochSec =calendar.getTimeInMillis()/1000;
		
		return epochSec;

		}
	


	public static int getWeekNum(){
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the string chain
		// shifts it down by one, so Sunday is 0 and Saturday is 6.
		String weekNum=String.valueOf((Calendar.getInstance()).get(Calendar.DAY_OF_WEEK));//星期从星期日开始，映射为0,1,2,3,4,5,6
		if (weekNum.equals("1")) {
			return 0;
		}else if (weekNum.equals("2")) {
			return 1;
		}else if (weekNum.equals("3")) {
			return 2;
		}else if (weekNum.equals("4")) {
			return 3;
		}else if (weekNum.equals("5")) {
			return 4;
		}else if (weekNum.equals("6")) {
			return 5;
		}else if (weekNum.equals("7")) {
			return 6;
		}
		return -1;
	}

	/**
	 * 由yyyy-MM开头的出生年月算出今天的周岁
	 * @param birth 出生年月
	 * @param ifUnknown 出生年月不是这种形式时返回的值
	 */
	public static String getAge(String birth, String ifUnknown) {
		// Only the leading year and month are read, so the day of month never affects the result.
		// If birth is null or does not start with yyyy-MM, ifUnknown is returned.
		if (birth == null || !birth.matches("\\d{4}-\\d{2}.*")) {
			return ifUnknown;
		}
		Calendar now = Calendar.getInstance();
		// Counts whole months between the two dates, with Calendar's 0-based month shifted up by
		// 1. Take a year difference of 30, a current month of June (index 5) and a birth month of
		// 08: 360 + 5 + 1 - 8 = 358, and 358 / 12 gives an age of 29.
		int months = (now.get(Calendar.YEAR) - Integer.parseInt(birth.substring(0, 4))) * 12
				+ now.get(Calendar.MONTH) + 1 - Integer.parseInt(birth.substring(5, 7));
		return String.valueOf(months / 12);
	}
	
	/**
	 * 10进制转换成16进制，不足两位补0
	 * @param num 待转换的数字
	 * @return 转换后的数字
	 */
	public static String getHexString(int num){
		// Values 0 to 15 are padded to two characters, so 5 becomes "05". Values above 255 give
		// three or more characters, and negative values give eight.
		String hexNum=Integer.toHexString(num);
		if (hexNum.length()==1) {
			hexNum="0"+hexNum;
		}
		return hexNum;
	}

	/**
	 * 16进制表示的字符串转换为字节数组
	 * @param hexString
	 *            16进制表示的字符串
	 * @return byte[] 字节数组
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// Returns null for null or empty input. Every two characters make one byte, so a trailing
		// odd character is dropped.
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	/**
	 * char转成byte
	 * 
	 * @param c
	 * @return
	 */
	private static byte charToByte(char c) {
		// Returns the character's position in the uppercase digit table. This is why
		// hexStringToBytes uppercases its input first.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * 将整型数字转化为可发送的字节型
	 * 
	 * @param 整型数字
	 * @return 字节型
	 */
	public static byte[] int2byte(int data) {
		// 200 becomes "c8", then the byte 0xC8. Inputs from 0 to 255 give a single byte, which is
		// why callers take element 0.
		return CommonUtil.hexStringToBytes(CommonUtil
				.getHexString(data));
	}
	/**
	 * 评估睡眠报告，并打印储存的深睡和做梦时间
	 * @param st
	 */
    public static void createSleepReport(int[] st){
    //调用SleepRatingUtils方法
    	SleepRatingUtils.assessment(st);
    	// The two values are read from SharedPreferences after the assessment runs. A missing key
    	// prints 0.
    	float deepSleep=CommonUtil.getSp().getFloat("DEEP_SLEEP",0);
    	float dreamTime=CommonUtil.getSp().getFloat("DREAM_TIME",0); 
		System.out.println("深睡时间："+deepSleep);
		System.out.println("做梦时间："+dreamTime);
		
		
	}
    /**获取智能设备11的唤醒时间
     * 
     * @return
     */
	public static int getRouseTime() {
		int rouseTime=0;
	     SharedPreferences sp=CommonUtil.getSp();
	     // The BLW keys are paired as today and tomorrow. Monday pairs BLW1 with BLW2 and Saturday
	     // pairs BLW6 with BLW7, so BLW7 is the Sunday flag. If neither flag of the pair is set,
	     // the day falls through and 0 is returned.
	     switch (CommonUtil.getWeekNum()) {
		// Sunday has no flag guard. countTime still returns 0 when neither BLW7 nor BLW1 is set.
		case 0:
			//否则向后周循环
			return  countTime("BLW7", "BLW1");
		case 1:
			if (sp.getBoolean("BLW1", false) || sp.getBoolean("BLW2", false)) {
				return  countTime("BLW1", "BLW2");
				}
			break;
		case 2:
			if (sp.getBoolean("BLW2", false) || sp.getBoolean("BLW3", false)) {
				return countTime("BLW2", "BLW3");
				}
			break;
		case 3:
			if (sp.getBoolean("BLW3", false) || sp.getBoolean("BLW4", false)) {
				return  countTime("BLW3", "BLW4");
				}
			break;
		case 4:
			if (sp.getBoolean("BLW4", false) || sp.getBoolean("BLW5", false)) {
				return countTime("BLW4", "BLW5");
				}
			break;
		case 5:
			if (sp.getBoolean("BLW5", false) || sp.getBoolean("BLW6", false)) {
				return countTime("BLW5", "BLW6");
				}
			break;
		case 6:
			if (sp.getBoolean("BLW6", false) || sp.getBoolean("BLW7", false)) {
				return countTime("BLW6", "BLW7");
				}
			break;
		default:
			break;
		}
		return rouseTime;
		
	}
	/**
	 * Returns the seconds until the stored wake-up time. It also sets the shared openRouse flag to
	 * show whether a wake-up was found.
	 */
	private static int countTime(String today,String tomorrow) {
		int minutes=0;
		SharedPreferences sp=CommonUtil.getSp();
		int setHour=sp.getInt("PRE_SETHOUR",0);
		int setMinute=sp.getInt("PRE_SETMINUTE",0);
		// Hour and minute are turned into minutes since midnight, the same scale as now.
		int setTime=setHour*60+setMinute;
		String[] split =CommonUtil.getCurrentTime().split(":");
		int now=Integer.parseInt(split[0])*60+Integer.parseInt(split[1]);
		openRouse=false;
		if (sp.getBoolean(today, false)) {
			// Today's flag counts only when the wake-up time is still ahead. At 06:00 with the
			// alarm at 07:00 this gives 60 minutes.
			if (setTime>now) {
				openRouse=true;
			minutes=setTime-now;
			}else {
				openRouse=false;
			}
		}
		if (!openRouse) {
			
		// The next day is used only when today's time has already passed or equals now. At 23:00
		// (1380) with the alarm at 07:00 (420): 1440 - 1380 + 420 = 480 minutes. An equal time
		// gives a full 1440 minutes.
		if (sp.getBoolean(tomorrow, false)&&!(setTime>now)) {
			openRouse=true;
			//跨天的，则计算
			
			minutes=(24*60-now)+setTime;
		}
		}
		// Multiplies by 60, so callers get seconds: 480 minutes become 28800.
		return minutes*60;
	}

	/**
     * 发送智能唤醒的指令
     */
	public static void sendRouseCMD(Context context, Intent sendDataIntent,int weekday,int hour, int min) {
		// Frame layout: head, length, command 0x40, weekday, then BCD hour and minute, then the
		// 0xAA tail. The length byte counts the command byte plus its payload (1 + 3 = 4).
		// Changing the payload means changing the length too.
		byte[] L_cmd={(byte) 0xaE, // 命令头

				0x04, // 长度
				
				0x40, // 命令字
				
				int2byte(weekday)[0],
                (byte)ten2Sixteen(hour),//十进制转换成BCD码
                (byte)ten2Sixteen(min),//十进制转换成BCD码


				(byte) 0xaa // 命令尾

		};
		
		
		System.out.println("CommonUtil:智能唤醒1="+hour+":"+min);
		System.out.println("CommonUtil:智能唤醒1的指令="+backCMD2String(L_cmd));
		sendDataIntent.putExtra("SEND_DATA",L_cmd);  // 添加要发送的数据
		context.sendBroadcast(sendDataIntent);
	}
	/**
	 * Same frame as above without the weekday: command 0x41, then BCD hour and minute, so the
	 * length is 1 + 2 = 3. For 7:05 the frame is AE-03-41-07-05-AA.
	 */
	public static void sendRouseCMD(Context context, Intent sendDataIntent,int hour, int min) {
		byte[] L_cmd={(byte) 0xaE, // 命令头

				0x03, // 长度
				
				0x41, // 命令字
				(byte)ten2Sixteen(hour),//十进制转换成BCD码
                (byte)ten2Sixteen(min),//十进制转换成BCD码


				(byte) 0xaa // 命令尾

		};
		System.out.println("CommonUtil:智能唤醒2="+hour+":"+min);
		sendDataIntent.putExtra("SEND_DATA",L_cmd);  // 添加要发送的数据
		context.sendBroadcast(sendDataIntent);
	}
	/**
	 * 返回今天星期几
	 * @return
	 */
	public static String getWeekDay(){
		// An unexpected week number leaves the result empty.
		String week="";
		switch (CommonUtil.getWeekNum()) {
		case 0:
			week="周日";
			break;
		case 1:
			week="周一";
			break;
		case 2:
			week="周二";
			break;
		case 3:
			week="周三";
			break;
		case 4:
			week="周四";
			break;
		case 5:
			week="周五";
			break;
		case 6:
			week="周六";
			break;

		default:
			break;
		}
		return week;
	}
	/**
	 * 将十进制数转换成BCD码
	 * @param data
	 * @return
	 */
	public static int ten2Sixteen(int data){
		

		// Builds packed BCD so the decimal digits read as hex. 45 gives 4*16 + 5 = 69, which is
		// 0x45. This holds only for values 0 to 99.
		return  data/10*16+data%10;
	}
	/**
	 * 将密码MD5加密成字符串
	 * @param passWord 待加密的原字符串密码
	 * @return MD5加密后的字符串密码
	 */
	public static String digestPassWord(String passWord){
		// Returns null only when the MD5 algorithm is unavailable.
		try {
			StringBuilder sb=new StringBuilder();
			//构造方法的字符串
			MessageDigest md=MessageDigest.getInstance("MD5");
			// getBytes() uses the platform's default charset, so the digest depends on that
			// encoding.
			byte[] result=md.digest(passWord.getBytes());
			for (int i = 0; i < result.length; i++) {
				// Masking to 0 to 255 keeps negative digest bytes from becoming ffffff.. text.
				int val = result[i] & 255;
				String hex = Integer.toHexString(val);
				hex = hex + 1;
				if (hex.length() < 2) {
					sb.append("0");
				}
                sb.append(hex);
			} 
			return  sb.toString();
		} //end of try
		
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}//end of catch
		return null;
	}
	/**
	 * bitmap转成base64字符串
	 * @param bitmap
	 * @return
	 */
	public static String bitmap2String(Bitmap bitmap){
		// 将Bitmap转换成字符串
		String string = null;
		// A null bitmap gives an empty string, not null.
		if (bitmap == null) {
			string="";
		} else {
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
			// Base64.DEFAULT wraps the output with line breaks, so the resulting string contains
			// newlines.
			byte[] bytes = Base64.encode(bStream.toByteArray(), Base64.DEFAULT);
			string = new String(bytes);
		}
		return string;
	}
	/**
	 * setPicToView保存头像的文件，在外部存储中
	 */
	public static File headFile() {
		// Built from PATH under the external storage root, so it resolves to the same path on
		// every call. setPicToView writes here.
		return new File(Environment.getExternalStorageDirectory(), PATH + "head.jpg");
	}
	/**
	 * 保存裁剪之后的图片数据
	 * @param mBitmap Bitmap 裁剪过的图片
	 */
	public static void setPicToView(Bitmap mBitmap) {  
	     String sdStatus = Environment.getExternalStorageState();  
	     // If external storage is not mounted, the method returns without saving and without
	     // reporting it.
	     if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用  
	         return;  
	     }  
	     FileOutputStream b = null;  
	     // The image folder is created first because FileOutputStream does not create missing
	     // parent directories.
	     File file = headFile().getParentFile();  
	     file.mkdirs();// 创建文件夹  
	     String fileName = headFile().getPath();// 图片名字  
	     try {  
	         b = new FileOutputStream(fileName);  
	         // Writes over any earlier head.jpg. JPEG at quality 100 still compresses with loss.
	         mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件  
	     } catch (FileNotFoundException e) {  
	         e.printStackTrace();  
	     } finally {  
	         try {  
	            if (b != null) {
	            	b.flush();  
	            	b.close();  
	            }
	         } catch (IOException e) {  
	        	 e.printStackTrace();
	         }  
	     }  
	 }  
	/**
	 * 根据等级返回对应的称号
	 * @param grade 等级
	 * @return 称号
	 */
	public static String getTitle(int grade){
		String title="";
		switch (grade) {
		case 1:
			// Calling equals on the literal keeps this safe when user.sex is null. Grade 1 then
			// gets the male title.
			if (("女").equals(user.sex)) {
				 title="睡美人";
			}else {
				title="睡美男";
			}
			break;
		case 2:
			 title="万睡爷";
			break;
		case 3:
			 title="觉兽";
			break;
		case 4:
			 title="觉主";
			break;
		case 5:
			 title="觉皇";
			break;

		default:
			 title="睡眠宝宝";
			break;
		}	
		return title;
	}
	
	/**
	 * 更换皮肤
	 */
	public static void changeSkin(View v) {
		// The time is turned into minutes since midnight. The bounds are 270 = 04:30, 570 = 09:30,
		// 930 = 15:30 and 1170 = 19:30.
		String currentTime=getCurrentTime();
		String[] split = currentTime.split(":");
		int currentTimeInt=Integer.parseInt(split[0])*60+Integer.parseInt(split[1]);
		
		if (v!=null) {
			// Each range starts inclusive and ends exclusive, so 09:30 already counts as day. From
			// 19:30 to 04:30 the night background is used. A null view is left alone.
			if (currentTimeInt >= 270 && currentTimeInt < 570) {
				v.setBackground(CommonUtil.getContext().getResources()
						.getDrawable(R.drawable.bg_theme_morning));
			} else if (currentTimeInt >= 570 && currentTimeInt < 930 ) {
				v.setBackground(CommonUtil
						.getContext().getResources()
						.getDrawable(R.drawable.bg_theme_day));
			} else if (currentTimeInt >= 930 && currentTimeInt < 1170) {
				v.setBackground(CommonUtil
						.getContext().getResources()
						.getDrawable(R.drawable.bg_theme_nightfall));
			}else if (currentTimeInt >= 1170 && currentTimeInt <= 1440) {
				v.setBackground(CommonUtil
						.getContext().getResources()
						.getDrawable(R.drawable.bg_theme_night));
			}else if (currentTimeInt >= 0 && currentTimeInt < 270) {
				v.setBackground(CommonUtil
						.getContext().getResources()
						.getDrawable(R.drawable.bg_theme_night));
			}
			
		}
		
	}
	/**
	 * 等级变化
	 * @param currentExperience
	 * @return
	 */
	public static int getGradeFromExperience(int currentExperience){
		// Each bound is the first experience value of the next grade: 299 is grade 1, 300 is grade
		// 2, 800 is grade 3, and 5000 or more is grade 6.
		int newGrade=0;
		if (currentExperience >= 0 && currentExperience < 300) {
			newGrade=1;
		} else if (currentExperience >= 300 && currentExperience < 800) {
			newGrade=2;
		} else if (currentExperience >= 800 && currentExperience < 1500) {
			newGrade=3;
		} else if (currentExperience >= 1500 && currentExperience < 3000) {
			newGrade=4;
		} else if (currentExperience >= 3000 && currentExperience < 5000) {
			newGrade=5;
		}else{
			newGrade=6;
		}
		return  newGrade;
		
	
	}
	/**
	 * 根据url，从网络获取图片资源
	 * @param url 服务器图片url
	 * @return Bitmap图片
	 */
	public static Bitmap getHttpBitmap(String url) {

		URL fileUrl = null;

		Bitmap bitmap = null;

		try {

			fileUrl = new URL(url);

			HttpURLConnection conn = (HttpURLConnection) fileUrl
					.openConnection();
			// Only the connect timeout is set. A stalled read blocks for as long as the connection
			// allows.
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			// This is a blocking network call. Android throws NetworkOnMainThreadException on the
			// UI thread, so call it from a worker, as showWebImage does.
			InputStream is = conn.getInputStream();

			bitmap = BitmapFactory.decodeStream(is);



			is.close();
			
			 

		} catch (Exception e) {

			// Every failure is caught and printed, so callers receive null instead of an
			// exception. decodeStream also returns null for data that is not an image.
			e.printStackTrace();
		}
		System.out.println("CommonUtil:获取网络图片资源结束！");
		return bitmap;
	}
	/**
	 * 显示网络图片
	 * @param url 路径
	 * @param activity 当前界面的activity
	 * @param iv 显示的ImageView
	 */
	public static void showWebImage(final String url, final Activity activity, final ImageView iv) {

		// The download runs on a new thread and the result is handed back through runOnUiThread,
		// because views may only be changed on the UI thread.
		new Thread() {

			public void run() {

				final Bitmap bitmap = getHttpBitmap(url);

				activity.runOnUiThread(new Runnable() {

					public void run() {

						// A failed download leaves the ImageView showing whatever it had before.
						if (bitmap != null) {

							iv.setImageBitmap(bitmap);

						}

					}

				});

			};

		}.start();

	}
	/**
	 * 退出程序时将资源空闲
	 */
	public static void exit(){
		// The disconnect frame is sent first because it needs SendObjectManager.gatt and
		// writeCharacteristic. Both are cleared at the end of this method.
		disconnectCMD();
		if (ha!=null) {
			ha.finish();
		}
		// Stops the battery-state service with the same Intent object that was created when the
		// class was initialised.
		getContext().stopService(stateServiceIntent);
		headBitmap=null;
		toggleNum=0;
		isCharging=false;
		timer=null;
		timeSync=false;
		ha=null;
		user=new User();
		hu=new HttpUtils();
		token=null;
		isRecord=false;
		openSleepImprove=false;
		openDreamControl=false;
		openRouse=false;
		connectionState=false;
		receiverSleepReport=false;
		tempSleepReport=new ArrayList<Integer>();
		sleepReport=null;
		friendRankingScorePK = new ArrayList<FriendPK>();
		friendRanking = new ArrayList<Friend>();
		todayCore=0;
		CommonUtil.gpList=new ArrayList<GreenPoint>();
		// Closing the GATT releases the Bluetooth connection. Nulling it stops disconnectCMD and
		// other callers from using a closed handle.
		if (SendObjectManager.gatt!=null) {
			SendObjectManager.gatt.close();
			SendObjectManager.gatt=null;
		}
		if (SendObjectManager.writeCharacteristic!=null) {
			SendObjectManager.writeCharacteristic=null;
		}
	}
	/**
	 * 向智能设备发送断开时的指令
	 */
	public static void disconnectCMD() {
		//只在连接对象不为空时才发送
		if (SendObjectManager.gatt!=null&&SendObjectManager.writeCharacteristic != null) {
			// Sends the disconnect frame: command 0x51 with no payload, so the length is 1. It is
			// written straight to the characteristic rather than broadcast.
			byte[] L_cmd={(byte) 0xaE, // 命令头

					0x01, // 长度
					
					0x51, // 命令字
					
					(byte) 0xaa // 命令尾

			};
			SendObjectManager.writeCharacteristic.setValue(L_cmd);
			SendObjectManager.gatt.writeCharacteristic(SendObjectManager.writeCharacteristic);
		}
	}
	/**
     * 显示加载时的对话框
     */
	public static void showLoading(Context context) {
		// Replaces the shared dialog reference. Outside touches cannot cancel it, and the title
		// bar is removed before the content view is set.
		dialog=new Dialog(context,R.style.CustomDialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_loading);
		dialog.show();
	}
	/**
     * 隐藏加载页面时对话框
     */
	public static void hideLoading() {
		// Dismisses the dialog but keeps the reference, so the next showLoading simply replaces
		// it.
		if (dialog!=null) {
		dialog.dismiss();
		}
	}
	
	
	/**
     * 令牌值过期，提示重新登录
     */
	public static void showRelogin(final Context context) {
		// This local dialog shadows the static field, so hideLoading cannot dismiss it. Only its
		// own button closes it.
		final Dialog dialog=new Dialog(context,R.style.CustomDialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_relogin);
		Button btn_relogindialog_relogin = (Button) dialog.findViewById(R.id.btn_relogindialog_relogin);
		
		btn_relogindialog_relogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Clears the saved token to an empty string before exit() also nulls the in-memory
				// token.
				getSp().edit().putString("TOKEN", "").commit();
				//关闭连接，退出程序
				exit();
				MagicLampApplication.finishActivities();
				context.startActivity(new Intent(context,LoginActivity.class));
				// context must be an Activity, or this cast throws ClassCastException.
				Activity activity=(Activity) context;
				if (activity != null) {
					activity.finish();
				}
				
			}
		});
		dialog.show();
	}
	/**
	 * 同步时间构造指令
	 * @return 指定同步时间的指令
	 */
	public static byte[] syncTime(){
		// Eleven bytes: head, length 8, command 0x30, seven BCD or weekday payload bytes, then the
		// tail. The length counts the command plus the seven payload bytes.
		byte[] data=new byte[11];
		data[0]=(byte) 0xae;
		data[1]=8;
		data[2]=0x30;
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String dateNow = df.format(new Date());// new Date()为获取当前系统时间；
		String[] dateA = dateNow.split("-");
		// Only the last two digits of the year are sent. A year ending in 24 gives the byte 0x24.
		data[3]=(byte) ten2Sixteen(Integer.parseInt(dateA[0].substring(2)));//年份只保留后两位
		data[4]=(byte) ten2Sixteen(Integer.parseInt(dateA[1]));
		data[5]=(byte) ten2Sixteen(Integer.parseInt(dateA[2]));
		
		int weekNum=CommonUtil.getWeekNum();
		// Sunday is sent as 7, and Monday through Saturday keep 1 to 6 from getWeekNum.
		if (weekNum==0) {
			data[6]=(byte)7;
		}else{
			data[6]=CommonUtil.int2byte(weekNum)[0];
		}
		
		
		SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
		String timeNow =df1.format(new Date());// new Date()为获取当前系统时间；
		String[] timeA = timeNow.split(":");
		// Hours, minutes and seconds are sent as BCD, so 14:30:59 becomes 0x14, 0x30, 0x59.
		data[7]=(byte) ten2Sixteen(Integer.parseInt(timeA[0]));
		data[8]=(byte) ten2Sixteen(Integer.parseInt(timeA[1]));
		data[9]=(byte) ten2Sixteen(Integer.parseInt(timeA[2]));
		
		data[10]=(byte)0xaa;
		System.out.println("同步时间："+Integer.parseInt(dateA[0].substring(2))+"-"+
				Integer.parseInt(dateA[1])+"-"+Integer.parseInt(dateA[2])+" "+
				Integer.parseInt(timeA[0])+":"+Integer.parseInt(timeA[1])+":"+
				Integer.parseInt(timeA[2]));
		return data;
	}
	
	 /**
	 * 保存本地睡眠报告
	 * @param sleepReport 要保存的睡眠报告
	 */
	public static void saveSleepReport(int[] sleepReport) {
		System.out.println("CommonUtil:保存的sleepReport数组长度="+sleepReport.length);
		FileOutputStream fos = null;
		// openFileOutput in MODE_PRIVATE overwrites the app-private file "sleepReport" rather than
		// appending. A null array throws at the length print above.
		try {
			// 以私有模式创建文件
			fos = getContext().openFileOutput("sleepReport",
					Context.MODE_PRIVATE);
			// 字符输出流的处理流
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					fos));
			// 写数据
			for (int i = 0; i < sleepReport.length; i++) {
				bw.write(String.valueOf(sleepReport[i]));
				bw.newLine();
				// Only fos is closed in finally. Flushing after each line pushes the text through
				// both the buffer and the encoder, so nothing is left in memory.
				bw.flush();
			}
		} catch (FileNotFoundException e) {
			System.out.println("CommonUtil:写出睡眠报告，sleepReport文件创建失败");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("CommonUtil:写出睡眠报告，sleepReport文件写出失败");
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 获取本地睡眠报告
	 * @return 本地睡眠报告
	 */
	public static ArrayList<Integer> readSleepReport() {
		FileInputStream fis = null;//读取文件输入流
		ArrayList<Integer> rs=null;
		// Returns null when the file is missing or cannot be read. A file that exists but is empty
		// gives an empty list.
		try {
			// 打开私有文件
			fis = getContext().openFileInput("sleepReport");
			// 字符输入流的处理流
			BufferedReader br = new BufferedReader(new InputStreamReader(
					fis));
			// 读数据
			String s = null;
			rs=new ArrayList<Integer>();
			while ((s = br.readLine()) != null) {
			// Each line must be a plain integer, as saveSleepReport writes it. A non-numeric line
			// throws NumberFormatException, which is not caught here.
			rs.add(Integer.parseInt(s));
			}
		} catch (FileNotFoundException e) {
			System.out.println("CommonUtil:读取睡眠报告，sleepReport文件未找到");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("CommonUtil:读取睡眠报告，sleepReport文件读取出错");
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("CommonUtil:获取的本地睡眠报告集合长度："+(rs == null ? 0 : rs.size()));
		return rs;
	}
	/**
	 * 第三方登录请统一后台服务器
	 * @param args 第三方登录唯一标识
	 * @param context 当前界面的上下文
	 */
	public static void threeLogin(final String[] args, final Context context) {
    	// Only args[0] is sent, as the "uid" body parameter.
    	RequestParams params=new RequestParams("utf-8");
		   params.addBodyParameter("uid",args[0]);
		   hu.send(HttpRequest.HttpMethod.POST, CommonUtil.url+"Home/disanzhuce", params, new RequestCallBack<String>() {

	   			@Override
	   			public void onFailure(HttpException exception, String msg) {
	   				System.out.println(exception);
	   				Toast.makeText(context, "第三方登录失败", Toast.LENGTH_SHORT).show();
	   			}

	   			@Override
	   			public void onSuccess(ResponseInfo<String> responseInfo) {
	   				String result=responseInfo.result;
	   				 System.out.println(result);
	   				try {
						JSONObject jObj=new JSONObject(result);
						int a=jObj.getInt("a");
						// The server replies with a numeric code in "a". Only 1 is handled, with
						// the token in "b" and a profile flag in "c". Any other code does nothing.
						if (a==1) {
							String token=jObj.getString("b");
							CommonUtil.getSp().edit().putString("TOKEN",token).commit();
							CommonUtil.token=token;
							int flag=jObj.getInt("c");
							Intent intent;
							// Flag 0 opens SettingActivity and keeps the current screen. Flag 1
							// closes all BaseActivity screens and then opens the home page.
							if (flag==0) {
								intent=new Intent(context,SettingActivity.class);
								context.startActivity(intent);
							} else if(flag==1){
								intent=new Intent(context,HomepageActivity.class);
								// context must be a BaseActivity, or this cast throws
								// ClassCastException.
								BaseActivity ba = (BaseActivity) context;
								ba.finishAll();		
								context.startActivity(intent);
							}
						} 
					} catch (JSONException e) {
						Toast.makeText(context, "服务器返回数据有误", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
	   			}
	   		});
	
	}
	/**
	 * 获取当前用户的资料、经验、积分和世界排名，存入CommonUtil.user
	 * @param context 当前界面的上下文
	 * @param then 获取成功后在主线程执行，可为null
	 */
	public static void getUser(final Context context, final Runnable then) {
		RequestParams params=new RequestParams("utf-8");
		// Sends the in-memory token, so CommonUtil.token must be set first, for example by
		// threeLogin.
		params.addBodyParameter("Token",token);
		hu.send(HttpRequest.HttpMethod.POST, CommonUtil.url+"Home/gerenxx", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				System.out.println(exception);
				Toast.makeText(context, "获取用户信息失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jObj=new JSONObject(responseInfo.result);
					int a=jObj.getInt("a");
					// Every field below is required, and a missing one throws JSONException part
					// way through. The user object can then be left partly updated, and then is
					// not run.
					if (a==1) {
						JSONObject b=jObj.getJSONObject("b");
						user.name=b.getString("name");
						user.cellPhone=b.getString("cellPhone");
						user.sex=b.getString("sex");
						user.birth=b.getString("birth");
						user.height=b.getInt("height");
						user.weight=b.getInt("weight");
						user.bloodType=b.getString("bloodType");
						user.medicalhistory=b.getString("medicalhistory");
						user.address=b.getString("region");
						user.headImage=b.getString("headImage");
						user.experience=b.getInt("experience");
						user.totalScore=b.getInt("totalScore");
						user.rankInWorld=b.getInt("rankInWorld");
						getSp().edit().putString("USER_SEX", user.sex).commit();
						if (then!=null) {
							then.run();
						}
					} else if (a==-1) {
						// A code of -1 means the token was rejected. The user is sent to the
						// re-login dialog.
						showRelogin(context);
					}
				} catch (JSONException e) {
					Toast.makeText(context, "服务器返回数据有误", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 获取分享参数，距上次获取超过一天才重新请求
	 */
	public static void getShareData() {
		
		//获取上次获取分享参数的时间戳，单位为秒
		long lastGetShareTime=CommonUtil.getSp().getLong("LAST_GET_SHARE_TIME", 0);
		// A stored value of 0 means no earlier successful fetch, so the request is always made.
		if (lastGetShareTime > 0) {
			long now = (System.currentTimeMillis()/1000);
			long timeDiff = now-lastGetShareTime;
			// 86400 seconds is one day. A fetch within a day of the last success is skipped.
			if (timeDiff < 60 * 60 * 24)  return;
		}
		RequestParams params=new RequestParams("utf-8");
	    // Reads the token from SharedPreferences instead of the static field, so it works even
	    // when CommonUtil.token has not been set.
	    String token=CommonUtil.getSp().getString("TOKEN","");
		params.addBodyParameter("Token",token);
		hu.send(HttpRequest.HttpMethod.POST, CommonUtil.url+"Home/fengxiang", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				System.out.println(exception);
				Toast.makeText(CommonUtil.getContext(), "获取分享参数失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result=responseInfo.result;
				 System.out.println(result);
				try {
					JSONObject jObj=new JSONObject(result);
					int a=jObj.getInt("a");
					if (a==1) {
						String data=jObj.getString("b");
						JSONObject jsonObject=new JSONObject(data);
						String url= jsonObject.getString("connect");
						String des= jsonObject.getString("describe");
						String title= jsonObject.getString("headline");
						String imgPath=jsonObject.getString("image");
						// The server returns an image file name, which becomes a full URL under
						// the server's up/ folder.
						imgPath=CommonUtil.url+"up/"+imgPath;

						// The timestamp is saved only after a successful reply, so failed or
						// unknown replies are retried on the next call.
						CommonUtil.getSp().edit().putString("SHARE_URL", url).putString(
								"SHARE_DES",des).putString("SHARE_TITLE", title).putString(
										"SHARE_IMG", imgPath).putLong("LAST_GET_SHARE_TIME", System.currentTimeMillis()/1000).commit();
					} else if(a==0){
						Toast.makeText(CommonUtil.getContext(), "获取分享参数时，出现未知错误", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(CommonUtil.getContext(), "服务器返回数据有误", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 获取当前时间的年月日时分秒
	 * @return 年月日时分秒yyyy-MM-dd HH:mm:ss
	 */
	public static String getDateAndTime(){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}
	/**
	 * 将两个16进制数字转成10进制数字
	 * @param high 高位16进制数字
	 * @param low 低位16进制数字
	 * @return 10进制数字
	 */
	public static int getReportLength(String high,String low){
		// Joins two hex byte strings into one value. "01" and "2C" give 1*256 + 44 = 300.
		return Integer.parseInt(high, 16)*256+Integer.parseInt(low, 16);
	}
	/**
	 * 调试写出函数
	 * @param strs 要写出的数组集合
	 */
	public static void write2Mnt(List<Integer> strs) {
		
		File sdDir = Environment.getExternalStorageDirectory();
		File sdPath = new File(sdDir, "temp.txt");
		BufferedWriter bs=null;
		try {
			// Writes temp.txt at the external storage root, one value per line, replacing any
			// earlier content.
			bs=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sdPath)));
			for (Integer s : strs) {
				bs.write(String.valueOf(s));
				bs.newLine();
				bs.flush();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (bs!=null) {
				try {
					bs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	

	
	/**
	 * 安卓调试显示
	 * @param i 要调试的标记数字
	 */
	public static void showTag(final int i) {
		boolean debug = false;
		if(!debug)  return;
		System.out.println("标记数字：" + i);

		getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CommonUtil.getContext(), i + "", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Only the class-wide flag controls this variant. While it is false, nothing is printed or
	 * shown.
	 */
	public static void showTag(final boolean i) {
		if (!flag)
			return;
		System.out.println(i);
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CommonUtil.getContext(), i + "", Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * The string is printed to standard output only when the class-wide flag is set.
	 */
	public static void showTag(final String i) {
		if (flag)
			System.out.println(i);

		boolean debug = false;
		if (!debug)
			return;
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CommonUtil.getContext(), i, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * 获取版本号
	 * @return 版本号
	 */
	public static String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getContext().getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(getContext()
				.getPackageName(), 0);
		// getPackageInfo throws NameNotFoundException through the throws clause. versionName is
		// null if the manifest declares none.
		String version = packInfo.versionName;
		return version;
	}
	/**
	 * 开启自动重连的Service
	 */
	public static void startAutoConnectService(Context context){
		// Starting again while the flag is set is ignored, so repeated calls do not restart the
		// service.
		if (!autoConnectFlag) {
			CommonUtil.showTag("开启自动重连服务");
			autoConnectServiceIntent=new Intent(context,AutoConnectService.class);
			context.startService(autoConnectServiceIntent);
			autoConnectFlag=true;
		}
		
	}
	/**
	 * 停止自动重连的Service
	 */
	public static void stopAutoConnectService(Context context){
		if (autoConnectFlag) {
			CommonUtil.showTag("关闭自动重连服务");
			// Stops the Intent saved by the start call. When the flag is false, nothing was
			// started from here and nothing is stopped.
			context.stopService(autoConnectServiceIntent);
			autoConnectFlag=false;
		}
	}
}
