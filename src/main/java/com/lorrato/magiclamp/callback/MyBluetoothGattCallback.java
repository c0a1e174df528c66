/*
 * Drives one GATT connection to the device: on connect it discovers services and enables
 * notifications on the fff1 characteristic. After a short pause on a worker thread, it writes
 * either the stored 12-byte key or a bind command to the fff2 characteristic. Incoming
 * notifications are either collected into a sleep report or broadcast raw and checked for the bind
 * reply, which stores the bound address. State is shared through static fields of CommonUtil and
 * SendObjectManager, and fromWhere picks the flow: 2 reconnects with the saved key, while 1 and 3
 * bind afresh. A disconnect switches fromWhere to 2 and calls gatt.connect(), so the next
 * discovery reuses the key.
 */
package com.lorrato.magiclamp.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.lorrato.magiclamp.activity.SuccessConnectionActivity;
import com.lorrato.magiclamp.domain.SendObjectManager;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.UUID;

public class MyBluetoothGattCallback extends BluetoothGattCallback {

	private Context context;
	// 当前的连接是从哪个界面发起的
	// 2-首页自动重新连接即可
	// 1和3-再加上跳转到连接设备成功的界面，以及传递数据
	private int fromWhere;
	private BluetoothGattCharacteristic writeCharacteristic;
	private Intent dataIntent;
	/**
	 * One intent object is reused for every disconnect broadcast; it carries no extras.
	 */
	private Intent animationIntent = new Intent(
			"com.lorrato.magiclamp.REMIDER_ANIMATION");
	private Intent stateIntent;

	public MyBluetoothGattCallback(Context context, int fromWhere) {
		this.fromWhere = fromWhere;
		this.context = context;
		// The data intent is reused and its RETURN_DATA extra is overwritten on each notification,
		// which is why onCharacteristicChanged sends a copy.
		dataIntent = new Intent("com.lorrato.magiclamp.RETURN_DATA");
		stateIntent = new Intent(StringUtils.MENU_BLE_STATE);
	}

	/**
	 * 设备和手机连接或断开连接时回调的方法
	 */
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		// 连接成功，去发现services
		if (newState == BluetoothProfile.STATE_CONNECTED) {

			CommonUtil.showTag(6);
			System.out.println("MyBluetoothGattCallback:已连接");
			// Clearing reconnect marks the link as back up; the disconnect branch below sets it
			// again.
			CommonUtil.reconnect = false;
			// 先关闭掉自动连接的服务，如果前者关闭不掉，这里重复关闭肯定没有影响
			CommonUtil.stopAutoConnectService(context);
			// Service discovery completes asynchronously in onServicesDiscovered, where all
			// further setup happens.
			gatt.discoverServices();
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

			CommonUtil.showTag(7);
			System.out.println("断开连接");
			// 当由链接状态变为断开状态时，将fromWhere设置为2（返回首页进行连接）
			fromWhere = 2;
			CommonUtil.connectionState = false;

			CommonUtil.reconnect = true;
			// 断开连接之后，需要停止灯环的动画效果
			context.sendBroadcast(animationIntent);

			// 停止状态服务并通知连接状态改变，然后尝试重新连接
			 context.stopService(CommonUtil.stateServiceIntent);
			 context.sendBroadcast(stateIntent);
			 System.out.println("等待重新连接");

			// connect() on the existing BluetoothGatt asks the stack to reconnect the same device.
			// Its boolean only says whether the request was accepted; success arrives later as
			// STATE_CONNECTED in this method.
			boolean connect = gatt.connect();
			CommonUtil.showTag(connect);
		}
	}

	@Override
	public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
		// 先获取到私有指令的service
		BluetoothGattService gattService = gatt
				.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
		// 获取写入指令用到的characteristic
		writeCharacteristic = gattService
				.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));

		// 无论正常断开，还是其他什么原因，只要滞空了，统统赋值
		if (SendObjectManager.writeCharacteristic == null
				&& writeCharacteristic != null) {
			// The shared characteristic is set only when it is empty, so a value already published
			// is kept. disConnect nulls it, so the next discovery fills it again.
			SendObjectManager.writeCharacteristic = writeCharacteristic;
		}

		// 5秒后如果仍没有连接上，主动断开
		CommonUtil.getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Unless CommonUtil.connectionState has become true within 5000 ms of discovery,
				// disConnect drops the whole binding, not just this link.
				if (!CommonUtil.connectionState) {
					disConnect();
				}

			}
		}, 5000L);

		// 获取服务和特征之后，用来接收数据
		BluetoothGattCharacteristic readCharacteristic = gattService
				.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));

		// 注册监听的特征值，方面返回特征值
		boolean notifying = gatt.setCharacteristicNotification(readCharacteristic,
				true);
		System.out.println("监听特征:" + notifying);
		// 这里有个坑，需要注意，监听服务也需要特征值读取uuid的配置参数，要不然不会触发监听
		UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		BluetoothGattDescriptor descriptor = readCharacteristic
				.getDescriptor(descriptorUuid);
		// ENABLE_NOTIFICATION_VALUE is the standard two-byte value 01 00 for the client
		// characteristic configuration descriptor.
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// 配置写入
		boolean descriptorWritten = gatt.writeDescriptor(descriptor);
		System.out.println("监听描述:" + descriptorWritten);

		if (notifying) {
			CommonUtil.showTag(8);
		}
		if (descriptorWritten) {
			CommonUtil.showTag(9);
		}

		// 并且将它的key发送给绑定的ble
		// 开启子线程用来发送key
		new Thread() {
			public void run() {
				System.out.println("睡眠500ms");
				// The pause gives the descriptor write time to finish, because a BluetoothGatt
				// accepts one pending operation at a time and returns false for a write started
				// before the previous one completes.
				SystemClock.sleep(300L);
				System.out.println("MyBluetoothGattCallback界面获取到的fromWhere：" + fromWhere);
				if (fromWhere == 2) {
					try {
						System.out.println("MyBluetoothGattCallback:获取key");
						FileInputStream input = CommonUtil.getContext()
								.openFileInput("key");
						// The buffer is fixed at 12 bytes, so a shorter file leaves trailing zeros
						// in what is sent and a longer one is cut to 12.
						byte[] buf = new byte[12];
						input.read(buf);
						input.close();
						String keyHex = CommonUtil.backCMD2String(buf);
						System.out.println("首页取到的key："
								+ keyHex);
						// 将读取来的key写入到writeCharacteristic中
						writeCharacteristic.setValue(buf);
						CommonUtil.showTag(11);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("MyBluetoothGattCallback:获取key失败");
						// Returning here skips the write below, so a missing or unreadable key
						// file leaves the reconnected link without a key.
						return;
					}
				} else if (fromWhere == 1 || fromWhere == 3) {
					// 写入0xae 0x01 0x01 0xaa
					byte[] bindCmd = new byte[] { (byte) 0xae, 0x01,
							0x01, (byte) 0xaa };
					// 将指令写入到writeCharacteristic中
					writeCharacteristic.setValue(bindCmd);
					CommonUtil.showTag(10);
				}

				// For a fromWhere other than 1, 2 or 3, no value is set above, so the
				// characteristic is written with whatever value it already holds.
				boolean written = gatt.writeCharacteristic(writeCharacteristic);
				System.out.println("写入key：" + written);
				if (written) {
					CommonUtil.showTag(12);
				}
			};
		}.start();
	}

	/**
	 * 当ble连接成功，但是没有服务被监听到，则断开连接
	 */
	protected void disConnect() {

		// Unbinds completely: besides closing the link, it erases DEVICE_ADDRESS, the key file and
		// ISBOUND. After that, MyLeScanCallback.connectOldDevice compares scanned addresses with
		// an empty string and reconnects to nothing until a new bind.
		SharedPreferences sp = CommonUtil.getSp();

		// 先成员状态改变
		CommonUtil.disconnectCMD();

		// 清空掉所有和绑定设备有关的属性
		sp.edit().putString("DEVICE_ADDRESS", "").commit();
		File keyFile = CommonUtil.getContext().getFileStreamPath(
				"key");
		if (SendObjectManager.gatt != null) {
			SendObjectManager.gatt.close();
		}
		// gatt is nulled whether or not it was open, so later users of SendObjectManager.gatt must
		// check for null.
		SendObjectManager.gatt = null;
		SendObjectManager.writeCharacteristic = null;
		if (keyFile.exists()) {
			boolean deleted = keyFile.delete();
			System.out.println("key文件删除：" + deleted);
		}
		CommonUtil.connectionState = false;
		CommonUtil.openDreamControl = false;
		CommonUtil.openSleepImprove = false;
		CommonUtil.openRouse = false;
		// 本地的绑定关系也改为unbound
		sp.edit().putBoolean("ISBOUND", false).commit();

		CommonUtil.isKey = false;

	}

	// 收到消息的回调
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {

		// 获取收到的返回结果
		byte[] value = characteristic.getValue();
		// The parsing below treats the text as two-digit hex tokens separated by "-"; for example,
		// AA-EE-01-06-AA becomes five tokens.
		String bcmdString = CommonUtil.backCMD2String(value);
		String[] split = bcmdString.split("-");
		System.out.println("split=" + Arrays.asList(split));

		// 如果resceiverSleepReport为true说明是要接收睡眠报告
		if (CommonUtil.receiverSleepReport) {

			// 如果按到了aa则将sleepReport打印出来
			for (int i = 0; i < split.length; i++) {
				
				// While a report is being received, an "AA" token ends it, "00" tokens are
				// skipped, and every other token is read as the hex byte it is.
				if ("AA".equalsIgnoreCase(split[i])) {
					
					// 首先接收状态改为false
					CommonUtil.receiverSleepReport = false;

					// 然后报告状态改为一份
					CommonUtil.reportState = 2;

					// 如果reportLength等于tempSleepReport.size()则说明报告是一份完整的，不需要补0
					System.out.println(CommonUtil.reportLength + "------"
							+ CommonUtil.tempSleepReport.size());
					// fullReport records whether the count of collected tokens matches the length
					// announced in the header. Because "00" tokens are skipped, each one in the
					// data lowers the count.
					if (CommonUtil.reportLength == CommonUtil.tempSleepReport
							.size()) {
						CommonUtil.fullReport = true;
					} else {
						CommonUtil.fullReport = false;
					}

					// 创建出实际的睡眠报告
					CommonUtil.sleepReport = new int[CommonUtil.tempSleepReport
							.size()];

					// 给新建的睡眠报告赋值
					for (int j = 0; j < CommonUtil.tempSleepReport.size(); j++) {
						CommonUtil.sleepReport[j] = CommonUtil.tempSleepReport
								.get(j);
					}
					
					CommonUtil.write2Mnt(CommonUtil.tempSleepReport);

					System.out.println("MyBluetoothGattCallback:睡眠报告总长度："
							+ CommonUtil.sleepReport.length);

					// In this multi-packet path, fewer than 480 collected entries set isRecord
					// false and 480 or more set it true.
					if (CommonUtil.sleepReport.length < 480) {
						CommonUtil.isRecord = false;
					} else {
						CommonUtil.isRecord = true;
					}
					
					// 打印出来看一下
					for (int k : CommonUtil.sleepReport) {
						System.out.print(k + ",");
					}
					System.out.println();

					// createSleepReport and saveSleepReport both receive the array just copied out
					// of tempSleepReport.
					CommonUtil.createSleepReport(CommonUtil.sleepReport);

					// 同时报告保存本地
					CommonUtil.saveSleepReport(CommonUtil.sleepReport);
				} else if (!"00".equalsIgnoreCase(split[i])) {

					int stage = Integer.parseInt(split[i], 16);
					
					CommonUtil.tempSleepReport.add(stage);
				}
			}

			// While a report is being received, every notification returns here, so continuation
			// packets are neither broadcast as RETURN_DATA nor checked for the bind reply or a new
			// header.
			return;
		}
		
		// 直接反馈数据，不做处理,用text来展示
		dataIntent.putExtra("RETURN_DATA", value);
		// Outside report reception, every notification's raw bytes are broadcast in a fresh copy
		// of dataIntent.
		context.sendBroadcast(new Intent(dataIntent));

		// 处理反馈回来的绑定消息：第一个和第五个为AA，第二个为EE
		if (((split.length == 10) || (split.length == 5))
				&& "AA".equalsIgnoreCase(split[0])
				&& "EE".equalsIgnoreCase(split[1])
				&& "01".equalsIgnoreCase(split[2])
				&& "06".equalsIgnoreCase(split[3])
				&& "AA".equalsIgnoreCase(split[4])) {
			System.out.println("匹配成功，要跳转了");

			if (fromWhere == 1 || fromWhere == 3) {
				Intent successIntent = new Intent(context,
						SuccessConnectionActivity.class);
				// 设置在新的任务中开启该Activity
				successIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				successIntent.putExtra("fromWhere", fromWhere);
				context.startActivity(successIntent);

				// Copying TEMP_ADDRESS to DEVICE_ADDRESS and setting ISBOUND is what lets
				// MyLeScanCallback.connectOldDevice recognise this device on later scans.
				String deviceAddress = CommonUtil.getSp().getString(
						"TEMP_ADDRESS", "");
				System.out.println("MyBluetoothGattCallback存入的设备地址：" + deviceAddress);
				CommonUtil.getSp().edit()
						.putString("DEVICE_ADDRESS", deviceAddress)
						.commit();
				CommonUtil.getSp().edit().putBoolean("ISBOUND", true)
						.commit();

			}
		}

		// Below, a header is recognised only while reportState is 1: either 6 to 18 tokens
		// starting AA EE 00, or more than 18 tokens starting AA EE whatever the third token.
		System.out
				.println("MyBluetoothGattCallback:CommonUtil.reportState=" + CommonUtil.reportState);

		// 如果处于查询睡眠报告的状态，并且split的第一个为AA，第二个为EE，则是睡眠报告，将睡眠报告接收flag改为true
		if (CommonUtil.reportState == 1
				&& (split.length >= 6
						&& split.length <= 18
						&& "AA".equalsIgnoreCase(split[0]) && "EE"
							.equalsIgnoreCase(split[1]) && "00"
							.equalsIgnoreCase(split[2])//和延时指令做一下区分
				|| split.length > 18
						&& "AA".equalsIgnoreCase(split[0]) && "EE"
							.equalsIgnoreCase(split[1]))) {

			// 首先设置reportLength为0，为下面取值做准备
			CommonUtil.reportLength = 0;
			// 获取到总的报告长度
			CommonUtil.reportLength = CommonUtil.getReportLength(
					split[2], split[3]);

			// reportLength comes from tokens 2 and 3, and data starts at token 4. For
			// AA-EE-00-05-01-02-00-03-AA, the values 1, 2 and 3 are collected, 00 is skipped, and
			// the AA completes the report within this one packet.
			System.out
					.println("睡眠报告计划总长度=" + CommonUtil.reportLength);

			// 当收到睡眠报告的头时，存入一个标志位，说明睡眠报告存在，则报告保存之后刷新之后要
			// 自动取出刚才的报告
			CommonUtil.getSp()
					.edit()
					.putBoolean("HAS_SLEEP_REPORT", true)
					.commit();

			// Setting the flag before the loop means that if this packet holds no AA, the
			// following notifications go to the collecting branch at the top; an AA in this packet
			// clears it again.
			CommonUtil.receiverSleepReport = true;
			// 并且每次收到睡眠报告都要将tempSleepReport清空
			CommonUtil.tempSleepReport.clear();

			// 并且接着执行下面的步骤，直接把所有的数据放入到SleepReport中
			// 从下标为4的byte开始判断
			for (int i = 4; i < split.length; i++) {

				// 如果按到了aa则将sleepReport打印出来
				if ("AA".equalsIgnoreCase(split[i])) {

					// 首先接收状态改为false
					CommonUtil.receiverSleepReport = false;
					// 然后报告状态改为一份
					CommonUtil.reportState = 2;

					// 如果reportLength等于tempSleepReport.size()则说明报告是一份完整的，不需要补0
					System.out.println("只有一条睡眠报告："
							+ CommonUtil.reportLength + "------"
							+ CommonUtil.tempSleepReport.size());

					if (CommonUtil.reportLength == CommonUtil.tempSleepReport
							.size()) {
						CommonUtil.fullReport = true;
					} else {
						CommonUtil.fullReport = false;
					}

					// 创建出实际的睡眠报告
					CommonUtil.sleepReport = new int[CommonUtil.tempSleepReport
							.size()];

					// 给新建的睡眠报告赋值
					for (int j = 0; j < CommonUtil.tempSleepReport.size(); j++) {
						CommonUtil.sleepReport[j] = CommonUtil.tempSleepReport
								.get(j);
					}
					
					CommonUtil.write2Mnt(CommonUtil.tempSleepReport);
					
					// In the single-packet case, isRecord is always false, whatever the report
					// length.
					CommonUtil.isRecord = false;

					System.out.println("睡眠报告总长度："
							+ CommonUtil.sleepReport.length);

					// 打印出来看一下
					for (int k : CommonUtil.sleepReport) {
						System.out.print(k + ",");
					}
					System.out.println();

					// 存入
					CommonUtil.createSleepReport(CommonUtil.sleepReport);

					// 同时报告保存本地
					CommonUtil.saveSleepReport(CommonUtil.sleepReport);
				} else if (!"00".equalsIgnoreCase(split[i])) {

					int stage = Integer.parseInt(split[i], 16);

					CommonUtil.tempSleepReport.add(stage);
				}
			}
		}

	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		// Only logs; status is not checked, so a failed write is logged the same way.
		System.out.println("指令发送成功");
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		System.out.println("读取成功回调");
	}
}
