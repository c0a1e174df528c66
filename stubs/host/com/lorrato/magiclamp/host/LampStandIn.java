// Stand-in for the "MD" Bluetooth LE sleep lamp, built on Robolectric's Bluetooth shadows. It is found by a scan
// under the name "MD" at its own address and RSSI, accepts the GATT connection (service fff0: write fff2, notify
// fff1 with descriptor 2902) and answers every frame of the lamp's protocol from its own state.
//
// How a test drives it:
//   LampStandIn lamp = LampStandIn.install("AA:BB:CC:DD:EE:01", -50);  // before the app scans or connects
//   ... the app starts a scan (startLeScan) ...; lamp.advertise();       // onLeScan to every scan callback
//   ... ExchangeDataService connects (Robolectric.buildService(...).create().startCommand(0, 1)) ...
//   lamp.await("AE-08-30");                                              // bound: the app synced the time
// Everything the lamp does (reporting the connection, answering a frame) is posted to the main looper, which
// Robolectric keeps paused: idle it (shadowOf(getMainLooper()).idle()) to let the lamp answer. The app writes some
// frames from its own threads; await(prefix) waits for such a frame and idles the looper meanwhile.
// A test may set or read the public fields at any time; setNight gives the stages reported when sleep mode ends.
package com.lorrato.magiclamp.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.lorrato.magiclamp.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class LampStandIn {
	public final String address;
	public final int rssi;
	/** Switches: silent answers nothing; rejectKey refuses every key; battery 1..5; charging 0, 0x41 (charging)
	 *  or 0x42 (charged: told once, in the next key or battery answer, then 0). */
	public boolean silent, rejectKey;
	public int battery = 5, charging;
	/** State: key (8 bytes, made at bind, null when unbound), last synced time "20yy-MM-dd HH:mm:ss",
	 *  wake1 {week bits, hour, minute} and wake2 {hour, minute} (null when off). */
	public byte[] key;
	public String time;
	public boolean sleepMode, dream, improve;
	public int[] wake1, wake2;
	/** Every frame the app wrote, as "AE-01-24-AA". */
	public final List<String> frames = new CopyOnWriteArrayList<String>();
	private int[] night;
	private final BluetoothGattCharacteristic notify;
	private final Handler main = new Handler(Looper.getMainLooper());

	private LampStandIn(String address, int rssi) {
		this.address = address;
		this.rssi = rssi;
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		notify = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		BluetoothDevice device = CommonUtil.getAdapter().getRemoteDevice(address);
		shadowOf(device).setName("MD");
		shadowOf(device).setGattConnectionInterceptor(gatt -> accept(gatt, service));
	}

	/** Puts a lamp at this address; it is connectable from now on. Several lamps may be installed. */
	public static LampStandIn install(String address, int rssi) {
		return new LampStandIn(address, rssi);
	}

	/** The stages (1..5) of the night reported when sleep mode ends next; null: no report. */
	public void setNight(int[] stages) {
		night = stages;
	}

	/** Delivers onLeScan(this lamp) to every LE scan running on the app's adapter, waiting up to 2 s for the
	 *  app's scan thread to start one; returns how many scans saw it. */
	public int advertise() {
		BluetoothAdapter adapter = CommonUtil.getAdapter();
		for (int i = 0; i < 200 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
			pause();
		}
		List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks());
		byte[] record = { 2, 1, 6, 3, 9, 'M', 'D' };
		for (BluetoothAdapter.LeScanCallback scan : scans) {
			scan.onLeScan(adapter.getRemoteDevice(address), rssi, record);
		}
		return scans.size();
	}

	/** On the main thread: idles the main looper until a written frame starts with prefix (up to 2 s of real
	 *  time), then once more so its answer is handled. */
	public boolean await(String prefix) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String f : frames) {
				if (f.startsWith(prefix)) {
					shadowOf(Looper.getMainLooper()).idle();
					return true;
				}
			}
			pause();
		}
		return false;
	}

	private static void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A new BluetoothGatt to this lamp: offers the service, watches the writes and reports the connection. */
	private void accept(final BluetoothGatt gatt, BluetoothGattService service) {
		final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(notify);
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				final byte[] v = c.getValue().clone();
				main.post(() -> answer(gatt, app, v));
				frames.add(CommonUtil.backCMD2String(v));
				app.onCharacteristicWrite(g, c, status);
			}
		});
		main.post(() -> shadowOf(gatt).notifyConnection(address));
	}

	private void answer(BluetoothGatt gatt, BluetoothGattCallback app, byte[] v) {
		String f = CommonUtil.backCMD2String(v);
		if (silent || shadowOf(gatt).isClosed()) {
			return;
		}
		List<byte[]> out = new ArrayList<byte[]>();
		if (f.equals("AE-01-01-AA")) {
			key = new byte[8];
			new Random().nextBytes(key);
			byte[] r = { (byte) 0xAA, (byte) 0xEE, 8, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xAA };
			System.arraycopy(key, 0, r, 3, 8);
			out.add(r);
		} else if (f.startsWith("AE-09-02-") && v.length == 12) {
			boolean ok = !rejectKey && key != null && Arrays.equals(key, Arrays.copyOfRange(v, 3, 11));
			int c = ok ? charged() : 0;
			out.add(c == 0 ? frame(ok ? 0x06 : 0x07)
					: new byte[] { (byte) 0xAA, (byte) 0xEE, 1, 6, (byte) 0xAA, (byte) 0xAA, (byte) 0xEE, 1, (byte) c, (byte) 0xAA });
		} else if (f.startsWith("AE-08-30-") && v.length == 11) {
			time = String.format("20%02x-%02x-%02x %02x:%02x:%02x", v[3], v[4], v[5], v[7], v[8], v[9]);
			out.add(frame(0x0E));
		} else if (f.startsWith("AE-04-40-") && v.length == 7) {
			wake1 = new int[] { v[3] & 0xFF, bcd(v[4]), bcd(v[5]) };
			out.add(frame(0x56));
		} else if (f.startsWith("AE-03-41-") && v.length == 6) {
			wake2 = new int[] { bcd(v[3]), bcd(v[4]) };
			out.add(frame(0x58));
		} else if (f.equals("AE-01-04-AA")) {
			sleepMode = false;
			if (night == null) {
				out.add(frame(0xFF));
			} else {
				// AA EE hi lo stages.. AA, cut into notifications of at most 20 bytes
				byte[] all = new byte[night.length + 5];
				all[0] = (byte) 0xAA;
				all[1] = (byte) 0xEE;
				all[2] = (byte) (night.length >> 8);
				all[3] = (byte) night.length;
				for (int i = 0; i < night.length; i++) {
					all[4 + i] = (byte) night[i];
				}
				all[all.length - 1] = (byte) 0xAA;
				for (int i = 0; i < all.length; i += 20) {
					out.add(Arrays.copyOfRange(all, i, Math.min(all.length, i + 20)));
				}
				night = null;
			}
			out.add(frame(0x31));
		} else if (f.equals("AE-01-03-AA")) {
			sleepMode = true;
			out.add(frame(0x30));
		} else if (f.equals("AE-01-13-AA") || f.equals("AE-01-14-AA")) {
			dream = v[2] == 0x13;
			out.add(frame(dream ? 0x0A : 0x0B));
		} else if (f.equals("AE-01-15-AA") || f.equals("AE-01-16-AA")) {
			improve = v[2] == 0x15;
			out.add(frame(improve ? 0x0C : 0x0D));
		} else if (f.equals("AE-01-24-AA")) {
			int c = charged();
			out.add(frame(c != 0 ? c : 0x20 + battery));
		} else if (f.equals("AE-01-25-AA")) {
			out.add(new byte[] { (byte) 0xAA, (byte) 0xEE, 5, (byte) (sleepMode ? 0x12 : 0), 0,
					(byte) (wake1 != null ? 0x14 : 0), (byte) (dream ? 0x15 : 0), (byte) (improve ? 0x16 : 0), (byte) 0xAA });
		} else if (f.equals("AE-01-42-AA")) {
			wake1 = null;
			out.add(frame(0x57));
		} else if (f.equals("AE-01-43-AA")) {
			wake2 = null;
			out.add(frame(0x59));
		} else if (f.equals("AE-01-26-AA")) {
			key = null;
		} else if (f.equals("AE-01-51-AA")) {
			shadowOf(gatt).notifyDisconnection(address);
		}
		for (byte[] b : out) {
			notify.setValue(b);
			app.onCharacteristicChanged(gatt, notify);
		}
	}

	/** The charging byte to tell (0: none); "charged" is told once. */
	private int charged() {
		int c = charging;
		if (c == 0x42) {
			charging = 0;
		}
		return c;
	}

	private static byte[] frame(int code) {
		return new byte[] { (byte) 0xAA, (byte) 0xEE, 1, (byte) code, (byte) 0xAA };
	}

	private static int bcd(byte b) {
		return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
	}
}
