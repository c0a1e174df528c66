/*
 * Holds a Bluetooth GATT connection and its write characteristic in static fields, so every class
 * shares one pair.
 */
package com.lorrato.magiclamp.domain;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.Serializable;

public class SendObjectManager implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public static BluetoothGattCharacteristic writeCharacteristic;//用来写向蓝牙设备的特征
	public static BluetoothGatt gatt;
}
