/*
 * Pairs a BluetoothDevice with an int rssi value in one serializable holder.
 */
package com.lorrato.magiclamp.domain;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class BLEDevice implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public BluetoothDevice device;
	public int rssi;
}
