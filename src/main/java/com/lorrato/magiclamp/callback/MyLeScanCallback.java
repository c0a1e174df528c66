/*
 * Filters BLE scan results by the flow in fromWhere. For 1 and 3, it keeps devices named "MD" in
 * CommonUtil.devicesList, strongest signal first and with no address repeated. For 2, it waits for
 * the saved bound address, then stops scanning and starts ExchangeDataService with fromWhere.
 * isScan is only stored and returned.
 */
package com.lorrato.magiclamp.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.lorrato.magiclamp.domain.BLEDevice;
import com.lorrato.magiclamp.service.ExchangeDataService;
import com.lorrato.magiclamp.utils.CommonUtil;

/**
 * 
 * 扫描时的回调方法，这里主要是看扫到的设备是否是需要连接的指定设备
 * 
 */
public class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {

	private Context context;
	private boolean isScan;
	// 1、3-扫描新设备；2、首页界面
	private int fromWhere;

	public MyLeScanCallback(Context context, boolean isScan, int fromWhere) {
		this.context = context;
		this.isScan = isScan;
		this.fromWhere = fromWhere;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// 当第一次扫描设备的时候，将扫描到的设备名为MD的设备添加到listView中去，
		// 添加的过程应该依照信号强度去做
		if ((fromWhere == 1 || fromWhere == 3)
				&& "MD".equals(device.getName())) {

			add2List(device, rssi);
		} else if (fromWhere == 2) {
			// 如果断开之后再重新就连回来，肯定是在首页界面，因为设置界面断开了访问不到这个界面
			connectOldDevice(device, rssi);
		}
	}

	/**
	 * 回调onLeScan之后，添加到集合中
	 * 
	 */
	private void add2List(BluetoothDevice device, int rssi) {
		// 如果信号为0则直接过滤掉

		if (rssi != 0 && (fromWhere == 1 || fromWhere == 3)) {
			// A reading of exactly 0 is dropped; the fromWhere test repeats the one in onLeScan,
			// so it always holds here.
			newDeviceAdd2List(device, rssi);
		}
	}

	/**
	 * 扫描到已绑定的设备时，停止掉当前的扫描，启动一个连接的service
	 */
	private void connectOldDevice(BluetoothDevice device, int rssi) {

		String address = CommonUtil.getSp().getString("DEVICE_ADDRESS",
				"");
		// DEVICE_ADDRESS is empty after an unbind, so no device matches and scanning goes on.
		if (address.equals(device.getAddress())) {
			// 停止扫描
			CommonUtil.getAdapter().stopLeScan(this);
			CommonUtil.getSp().edit()
					.putInt("HOMEPAGE_ISCONNECTION", 1)
					.commit();
			Intent intent = new Intent(context, ExchangeDataService.class);
			intent.putExtra("fromWhere", fromWhere);
			System.out.println("MyLeScanCallback：存入的fromWhere=" + fromWhere);
			context.startService(intent);
		}

	}

	/**
	 * 添加的过程应该依照信号强度去做，信号强的在最上方
	 */
	private void newDeviceAdd2List(BluetoothDevice device, int rssi) {

		// 如果集合中已经有了可以对应上的BLEDevice，则直接终止掉这次操作
		boolean alreadyListed = false;
		for (BLEDevice bled : CommonUtil.devicesList) {
			if (bled.device.getAddress().equals(device.getAddress())) {
				alreadyListed = true;
				break;
			}
		}

		if (!alreadyListed) {
			BLEDevice bd = new BLEDevice();
			bd.device = device;
			bd.rssi = rssi;

			// 创建一个中间变量来插到指定的地方
			// 将信号强度大的排在上面
			int index = 0;
			// Insertion keeps rssi in descending order: the new device goes before the first entry
			// it is at least as strong as. For example, a list of -40, -60, -80 with a new -70
			// gives index 2 and the list -40, -60, -70, -80; on a tie, the new device goes above
			// the existing entry.
			for (BLEDevice bled : CommonUtil.devicesList) {
				if (rssi >= bled.rssi) {
					break;
				}
				index++;
			}
			CommonUtil.devicesList.add(index, bd);
		}
	}

	public boolean getIsScan() {
		return isScan;
	}

}
