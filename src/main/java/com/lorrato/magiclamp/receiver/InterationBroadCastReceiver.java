/*
 * Receives broadcasts carrying Bluetooth LE frames for the lamp, classifies each frame, and either
 * updates shared state in CommonUtil or writes a frame to the device. onReceive takes the GATT
 * connection and write characteristic from SendObjectManager, picks the RETURN_DATA extra or else
 * SEND_DATA, and hands it to checkCMD. checkCMD turns the bytes into dash-separated tokens, asks
 * checkCMDType for a numeric code and acts on it. For device replies, checkCMDType has already set
 * flags, shown toasts and sent broadcasts by then. Frames starting with AE are outgoing commands
 * written through sendCMD, so passing an outgoing frame to checkCMD is also how this class sends
 * it.
 */
package com.lorrato.magiclamp.receiver;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lorrato.magiclamp.domain.SendObjectManager;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.utils.StringUtils;

import java.io.FileOutputStream;
import java.util.Arrays;

public class InterationBroadCastReceiver extends BroadcastReceiver {
	/**
	 * Copied once from SendObjectManager in onReceive and never replaced afterwards; sendCMD
	 * writes through it together with gatt.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;
	/**
	 * Broadcast after connection changes and battery or charging updates; the same Intent object
	 * is reused for every send.
	 */
	private Intent animationIntent = new Intent("com.lorrato.magiclamp.REMIDER_ANIMATION");
	private Intent stateIntent = new Intent(StringUtils.MENU_BLE_STATE);
	private Intent checkShowIntent = new Intent(StringUtils.CHECK_SHOW);
	private Intent refreshIntent = new Intent(StringUtils.FRUSH_HOMEPAGE);
	/**
	 * Set on each onReceive; checkCMD and checkCMDType use it for toasts, broadcasts and starting
	 * the service, so they need onReceive to have run first.
	 */
	private Context context;
	private BluetoothGatt gatt;



	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		// Only a field that is still null is filled, so once set, later replacements in
		// SendObjectManager are not picked up by this receiver.
		if (writeCharacteristic == null&&SendObjectManager.writeCharacteristic!=null) {
			writeCharacteristic = SendObjectManager.writeCharacteristic;
		}
		if (gatt == null&&SendObjectManager.gatt!=null) {
			gatt = SendObjectManager.gatt;
		}

		// Without both objects no frame can be written, so the incoming data is dropped after
		// logging.
		if (gatt ==null ||writeCharacteristic==null) {
			System.out.println("InterationBroadCastReceiver中的gatt或writeCharacteristic对象为空！");
		}else{
			// Device replies come in RETURN_DATA and frames to be sent come in SEND_DATA; if both
			// are present, RETURN_DATA wins.
			byte[] data = intent.getByteArrayExtra("RETURN_DATA");
			if (data == null) {
				data = intent.getByteArrayExtra("SEND_DATA");
			}

			if (data != null) {
				boolean handled = checkCMD(data);
				System.out.println("chckCMD:" + handled);
			}
		}
	}

	/**
	 * 检查数据指令类型
	 * @param data  传输的数据
	 * @return      该数据的处理是否明确
	 */
	private boolean checkCMD(final byte[] data) {
		// The checks in checkCMDType compare tokens case-insensitively against two-character hex
		// text such as AA or EE, so this split relies on that format.
		String CMDString = CommonUtil.backCMD2String(data);
		String[] CMDS = CMDString.split("-");
		boolean isCleared = true;//表示该数据的处理是否明确
		// This is not a pure lookup: for device replies checkCMDType already updates CommonUtil
		// flags, shows toasts and may send broadcasts before this switch runs.
		int cmdType = checkCMDType(CMDS);
		switch (cmdType) {
			case 1:// 校验子,设置key
				// The 12-token key frame from the device is answered with the confirmation frame
				// built in sendKey.
				sendKey(data);
				break;
			case 2:
			case 43://校验成功，正在充电
			case 44://校验成功，充电完成
				// Codes 2, 43 and 44 all mean the key was accepted; 43 and 44 also carry a
				// charging state in the same notification.
				CommonUtil.WHO_IS_SEARCHING = 0;
				CommonUtil.getSp().edit().putInt("HOMEPAGE_ISCONNECTION", 1).commit();
				CommonUtil.connectionState = true;
				Toast.makeText(context,"设备连接成功^_^", Toast.LENGTH_SHORT).show();
				context.startService(CommonUtil.stateServiceIntent);
				context.sendBroadcast(animationIntent);// 发送广播
				// 同步时间
				final byte[] syncTimeB = CommonUtil.syncTime();
				// Fed back through checkCMD, the time frame is classified as an 11-token AE 08 30
				// frame (code 39), which writes it to the device.
				checkCMD(syncTimeB);
				//2秒后检查同步时间是否成功,不成功再次同步时间
				CommonUtil.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The check is retried every 2000 ms until the 0E reply sets timeSync in
						// checkCMDType or connectionState drops; reposting this same Runnable
						// keeps the loop going.
						if (!CommonUtil.timeSync && CommonUtil.connectionState) {
							checkCMD(syncTimeB);
							CommonUtil.getHandler().postDelayed(this, 2000);
						}
					}
				},2000);

				break;

			case 3:// key错误
				CommonUtil.connectionState = false;// 连接错误
				context.sendBroadcast(animationIntent);// 发送广播
				context.sendBroadcast(stateIntent);//连接错误的广播
				break;

			case 10:// 低电量警告
				CommonUtil.lowerEnger = true;
				context.sendBroadcast(animationIntent);// 发送广播
				context.sendBroadcast(stateIntent);//状态广播
				break;

			case 11:// 一格电量
			case 12:// 两格电量
			case 13:// 三格电量
			case 14:// 满格电量
			case 41://正在充电
				// Any battery level above the warning, or charging, clears the low-battery flag
				// set by code 10.
				CommonUtil.lowerEnger = false;
				context.sendBroadcast(animationIntent);// 发送广播
				context.sendBroadcast(stateIntent);//状态广播
				break;

			// ----------------------------------以下是发送的指令--------------------------------------
			case 16:// 开启睡眠模式
			case 20:// 开启梦境控制
			case 21:// 关闭梦境控制
			case 22:// 开启改善睡眠
			case 23:// 关闭改善睡眠
			case 26://解除绑定
			case 31://开启智能唤醒模式1
			case 32://关闭智能唤醒模式1
			case 33://开启智能唤醒模式2
			case 34://关闭智能唤醒模式2
			case 39://同步时间指令
				// Outgoing commands are written unchanged; the matching state flags change only
				// when the device's AA EE 01 reply arrives.
				sendCMD(data);
				break;

			case 40:// 同步时间成功
				// timeSync was already set in checkCMDType, which also ends the retry loop started
				// for codes 2, 43 and 44.
				break;

			case 24:// 电量请求
			case 25:// 请求当前状态
				sendCMD(data);
				break;


			case 17:// 关闭睡眠模式
				sendCMD(data);
				break;





			/**写指令蓝牙模块回复的指令*/
			case 4:
				// These codes need no action here because any state change was applied in
				// checkCMDType; listing them keeps the return value true.
				break;
			case 5:
				break;
			case 6:// 梦境控制开启成功
				break;
			case 7:// 梦境控制关闭成功
				break;
			case 8:// 睡眠改善开启成功
				break;
			case 9:// 睡眠改善关闭成功
				break;
			case 18:// 睡眠模式开启成功
				break;
			case 19:// 睡眠模式关闭成功
				break;
			case 28: //关闭智能唤醒模式1成功
				break;
			case 29: //开启智能唤醒模式2成功
				break;
			case 30: //关闭智能唤醒模式2成功
				break;
			case 42: //充电完成
				break;

			//********************************蓝牙模块请求的指令**************************************
			case 15:// 收到无睡眠报告
				break;

			case 27:// 开启智能唤醒1成功
				break;

			// ****************************************以上是蓝牙模块发送的数据********************************

			default:
				// This branch includes 0 for unrecognised frames and every 9-token status result,
				// which lies between 10000 and 11111. Status frames therefore report false even
				// though their flags were applied.
				isCleared = false;
				break;
		}
		return isCleared;
	}


	/**
	 * 设置key并发送
	 * @param data  设置key的指令
	 * @return    发送
	 */
	private boolean sendKey(byte[] data){
		// Example: for a 12-byte key frame d0..d11, bytes d3 to d10 are copied to positions 3 to
		// 10 between the AE 09 02 header and the AA trailer. data must hold at least 11 bytes.
		byte[] keyCmd = new byte[12];// 发送key的数组
		keyCmd[0] = (byte) 0xAE;
		keyCmd[1] = 0x09;
		keyCmd[2] = 0x02;
		for (int i = 3; i < keyCmd.length - 1; i++) {
			keyCmd[i] = data[i];
		}

		keyCmd[keyCmd.length - 1] = (byte) 0xAA;

		System.out.println("发送的key：" + CommonUtil.backCMD2String(keyCmd));

		// 保存key到本地
		FileOutputStream fileOutputStream;
		try {
			// MODE_PRIVATE replaces any earlier content, so only the latest key frame is kept. A
			// failure here is only logged, and the key is still sent.
			fileOutputStream = CommonUtil.getContext().openFileOutput("key",
					Context.MODE_PRIVATE);
			fileOutputStream.write(keyCmd);
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sendCMD(keyCmd);
	}


	/**
	 * 检查指令类型
	 * @param CMDS  传入的指令
	 * @return  指令类型
	 */
	private int checkCMDType(String[] CMDS) {
		int result = 0;


		// Frames are told apart first by token count, then by a fixed header and trailer: AA EE
		// frames come from the device, and AE frames are commands to it.
		if (CMDS.length == 12) {
			if ("AA".equalsIgnoreCase(CMDS[0])
					&& "EE".equalsIgnoreCase(CMDS[1])
					&& "08".equalsIgnoreCase(CMDS[2])
					&& "AA".equalsIgnoreCase(CMDS[CMDS.length - 1])) {
				CommonUtil.isKey = true;
				result = 1;
			}
		} else if (CMDS.length == 5) {
			if ("AA".equalsIgnoreCase(CMDS[0])
					&& "EE".equalsIgnoreCase(CMDS[1])
					&& "01".equalsIgnoreCase(CMDS[2])
					&& "AA".equalsIgnoreCase(CMDS[4])) {
				if ("06".equalsIgnoreCase(CMDS[3])) {
					System.out.println("key确认成功");
					result = 2;
					
				} else if ("07".equalsIgnoreCase(CMDS[3])) {
					System.out.println("key确认失败");
					result = 3;
				} else if ("30".equalsIgnoreCase(CMDS[3])) {
					Toast.makeText(context,"睡眠模式开启", Toast.LENGTH_SHORT).show();
					CommonUtil.openSleepModel=true;
					result = 18;
				} else if ("31".equalsIgnoreCase(CMDS[3])) {
					// With reportState 1 the full-report flag is cleared; with 2, set by the FF
					// reply below, a toast is shown instead. Both paths then reset it to 0 and
					// refresh the home page.
					if(CommonUtil.reportState==1){
						CommonUtil.fullReport=false;
					}else if (CommonUtil.reportState==2){
						Toast.makeText(context,"睡眠模式关闭", Toast.LENGTH_SHORT).show();
					}
					CommonUtil.reportState=0;
					CommonUtil.openSleepModel=false;
					context.sendBroadcast(refreshIntent);
					result = 19;
				} else if ("56".equalsIgnoreCase(CMDS[3])) {
					Toast.makeText(context,"开启智能唤醒1", Toast.LENGTH_SHORT).show();
					result = 27;
				} else if ("57".equalsIgnoreCase(CMDS[3])) {
					Toast.makeText(context,"关闭智能唤醒1", Toast.LENGTH_SHORT).show();
					result = 28;
				} else if ("58".equalsIgnoreCase(CMDS[3])) {
					Toast.makeText(context,"开启智能唤醒2", Toast.LENGTH_SHORT).show();
					result = 29;
				} else if ("59".equalsIgnoreCase(CMDS[3])) {
					Toast.makeText(context,"关闭智能唤醒2", Toast.LENGTH_SHORT).show();
					result = 30;
				} else if ("0A".equalsIgnoreCase(CMDS[3])) {
					System.out.println("rem开启");
					Toast.makeText(context,"梦境控制开启", Toast.LENGTH_SHORT).show();
					CommonUtil.openDreamControl = true;
					result = 6;
				} else if ("0B".equalsIgnoreCase(CMDS[3])) {
					CommonUtil.openDreamControl = false;
					System.out.println("rem关闭");
					Toast.makeText(context,"梦境控制关闭", Toast.LENGTH_SHORT).show();
					result = 7;
				} else if ("0C".equalsIgnoreCase(CMDS[3])) {
					System.out.println("电刺激开启");
					Toast.makeText(context,"睡眠改善开启", Toast.LENGTH_SHORT).show();
					CommonUtil.openSleepImprove = true;
					result = 8;
				} else if ("0D".equalsIgnoreCase(CMDS[3])) {
					CommonUtil.openSleepImprove = false;
					System.out.println("电刺激关闭");
					Toast.makeText(context,"睡眠改善关闭", Toast.LENGTH_SHORT).show();
					result = 9;
				} else if ("21".equalsIgnoreCase(CMDS[3])) {
					System.out.println("警告电量");
					// BLEElectricState runs from 1 for the warning level to 5 for full, one step
					// for each reply from 21 to 25.
					CommonUtil.BLEElectricState = 1;
					result = 10;
				} else if ("22".equalsIgnoreCase(CMDS[3])) {
					System.out.println("一格电量");
					CommonUtil.BLEElectricState = 2;
					result = 11;
				} else if ("23".equalsIgnoreCase(CMDS[3])) {
					System.out.println("两格电量");
					CommonUtil.BLEElectricState = 3;
					result = 12;
				} else if ("24".equalsIgnoreCase(CMDS[3])) {
					System.out.println("三格电量");
					CommonUtil.BLEElectricState = 4;
					result = 13;
				} else if ("25".equalsIgnoreCase(CMDS[3])) {
					CommonUtil.BLEElectricState = 5;
					System.out.println("满格电量");
					result = 14;
				} else if ("FF".equalsIgnoreCase(CMDS[3])) {
					// 无数据
					System.out.println("无睡眠报告");
					CommonUtil.isRecord = false;
					// The stored report values are zeroed and the HAS_SLEEP_REPORT flag is cleared
					// in one commit.
					CommonUtil.getSp().edit().putBoolean("HAS_SLEEP_REPORT", false)
					.putFloat("DEEP_SLEEP", 0)
					.putFloat("DREAM_TIME", 0).commit();
					CommonUtil.fullReport=true;
					CommonUtil.reportState=2;
					result = 15;
				} else if ("0E".equalsIgnoreCase(CMDS[3])) {
					System.out.println("时间同步成功！");
					CommonUtil.timeSync = true;
					result = 40;
				} else if ("41".equalsIgnoreCase(CMDS[3])) {
					System.out.println("充电中");
					CommonUtil.isCharging=true;
					result = 41;
				} else if ("42".equalsIgnoreCase(CMDS[3])) {
					System.out.println("充电完成");
					CommonUtil.isCharging=false;
					//当正在充电转为充电完成时请求更新充电状态
					byte[] sendBatteryRequest={(byte) 0xAE, 0x01, 0x24, (byte) 0xAA};
					// Routed through checkCMD, this 4-token frame is classified as code 24 and
					// written to the device. That nested write happens during classification,
					// before this method returns 42.
					checkCMD(sendBatteryRequest);
					result = 42;

				}

			}
		} else if (CMDS.length == 10) {
			// Two 5-token frames arrive joined: the key-accepted reply AA EE 01 06 AA, followed by
			// a charging reply whose token 8 is 41 or 42.
			if ("AA".equalsIgnoreCase(CMDS[0])
					&& "EE".equalsIgnoreCase(CMDS[1])
					&& "01".equalsIgnoreCase(CMDS[2])
					&&"06".equalsIgnoreCase(CMDS[3])
					&& "AA".equalsIgnoreCase(CMDS[4])
					&& "AA".equalsIgnoreCase(CMDS[5])
					&& "EE".equalsIgnoreCase(CMDS[6])
					&& "01".equalsIgnoreCase(CMDS[7])
					&& "AA".equalsIgnoreCase(CMDS[9])) {
				if("41".equalsIgnoreCase(CMDS[8])){
						CommonUtil.isCharging=true;
						System.out.println("key确认成功，正在充电");
						result = 43;
				}else if("42".equalsIgnoreCase(CMDS[8])){
						CommonUtil.isCharging=false;
							System.out.println("key确认成功，充电完成");
							result = 44;
				}
			}
		}else if (CMDS.length == 4) {
			// These are outgoing AE 01 x AA commands, where x picks the command. No flags change
			// here, because the device's reply sets them.
			if ("AE".equalsIgnoreCase(CMDS[0])
					&& "01".equalsIgnoreCase(CMDS[1])
					&& "AA".equalsIgnoreCase(CMDS[3])) {
				if ("03".equalsIgnoreCase(CMDS[2])) {
					System.out.println("开启睡眠模式");
					result = 16;
				} else if ("04".equalsIgnoreCase(CMDS[2])) {
					System.out.println("关闭睡眠模式");
					result = 17;
				} else if ("13".equalsIgnoreCase(CMDS[2])) {
					System.out.println("开启梦境控制");
					result = 20;
				} else if ("14".equalsIgnoreCase(CMDS[2])) {
					System.out.println("关闭梦境控制");
					result = 21;
				} else if ("15".equalsIgnoreCase(CMDS[2])) {
					System.out.println("开启改善睡眠");
					result = 22;
				} else if ("16".equalsIgnoreCase(CMDS[2])) {
					System.out.println("关闭改善睡眠");
					result = 23;
				} else if ("24".equalsIgnoreCase(CMDS[2])) {
					System.out.println("电量请求");
					result = 24;
				} else if ("25".equalsIgnoreCase(CMDS[2])) {
					System.out.println("请求当前状态");
					result = 25;
				} else if ("26".equalsIgnoreCase(CMDS[2])) {
					System.out.println("解除绑定");
					Toast.makeText(context,"解除绑定", Toast.LENGTH_SHORT).show();
					result = 26;
				}else if ("42".equalsIgnoreCase(CMDS[2])) {
					System.out.println("关闭智能唤醒1");
					result = 32;
				}else if ("43".equalsIgnoreCase(CMDS[2])) {
					System.out.println("关闭智能唤醒2");
					result = 34;
				}
			}
		}else if(CMDS.length==11){
			// This is the time-sync frame from CommonUtil.syncTime(); the seven tokens between
			// header and trailer are not checked.
			if("AE".equalsIgnoreCase(CMDS[0])&&"08".equalsIgnoreCase(CMDS[1])&&"30".equalsIgnoreCase(CMDS[2])&&"AA".equalsIgnoreCase(CMDS[10])){
					System.out.println("同步时间");
					result = 39;
			}
		}else if(CMDS.length==7){
			if("AE".equalsIgnoreCase(CMDS[0])&&"04".equalsIgnoreCase(CMDS[1])&&"40".equalsIgnoreCase(CMDS[2])&&"AA".equalsIgnoreCase(CMDS[6])){
						System.out.println("开启智能唤醒1");
						result = 31;
				}
		}
		else if(CMDS.length==6){
			if("AE".equalsIgnoreCase(CMDS[0])&&"03".equalsIgnoreCase(CMDS[1])&&"41".equalsIgnoreCase(CMDS[2])&&"AA".equalsIgnoreCase(CMDS[5])){
				System.out.println("开启智能唤醒2");
				result = 33;
			}
		}else if(CMDS.length==9){
			if ("AA".equalsIgnoreCase(CMDS[0])
					&& "EE".equalsIgnoreCase(CMDS[1])
					&& "05".equalsIgnoreCase(CMDS[2])
					&& "AA".equalsIgnoreCase(CMDS[CMDS.length - 1])) {
				// The status report is encoded as decimal digits on top of 10000: thousands for
				// sleep mode, hundreds for smart wake 1, tens for dream control and ones for sleep
				// improvement. Example: tokens 3, 5, 6 and 7 equal to 12, 14, 00 and 16 give
				// 10000+1000+100+1 = 11101. Token 4 is never checked.
				result=10000;
				if("12".equalsIgnoreCase(CMDS[3])){
					System.out.println("蓝牙模块：睡眠状态开启");
					CommonUtil.openSleepModel=true;
					context.sendBroadcast(checkShowIntent);
					result+=1000;
				}else if("00".equalsIgnoreCase(CMDS[3])){
					// Turning sleep mode off also clears dream control and sleep improvement, but
					// the checks on tokens 6 and 7 below run afterwards and can set them again.
					CommonUtil.openSleepModel=false;
					CommonUtil.openDreamControl=false;
					CommonUtil.openSleepImprove=false;
					System.out.println("蓝牙模块：睡眠状态关闭");
				}

				if("14".equalsIgnoreCase(CMDS[5])){
					System.out.println("蓝牙模块：智能唤醒开启1");
					result+=100;
				}else if("00".equalsIgnoreCase(CMDS[5])){
					System.out.println("蓝牙模块：智能唤醒关闭1");
				}

				if("15".equalsIgnoreCase(CMDS[6])){
					System.out.println("蓝牙模块：梦境控制开启");
					CommonUtil.openDreamControl=true;
					result+=10;
				}else if ("00".equalsIgnoreCase(CMDS[6])){
					System.out.println("蓝牙模块：梦境控制关闭");
					CommonUtil.openDreamControl=false;
				}
				if("16".equalsIgnoreCase(CMDS[7])){
					System.out.println("蓝牙模块：睡眠改善开启");
					CommonUtil.openSleepImprove=true;
					result+=1;
				} else {
					if ("00".equalsIgnoreCase(CMDS[7])) {
						System.out.println("蓝牙模块：睡眠改善关闭");
						CommonUtil.openSleepImprove=false;
					}
				}
			}
		}
		// 未识别的指令
		if (result == 0) {
			System.out.println("指令有误：" + Arrays.asList(CMDS));
		}

		return result;
	}

	/**
	 * Precondition: onReceive has already filled gatt and writeCharacteristic. The return value
	 * says whether the write was started, not whether the device acknowledged it.
	 */
	public boolean sendCMD(byte[] cmd) {

		writeCharacteristic.setValue(cmd);

		return gatt.writeCharacteristic(writeCharacteristic);
	}
}
