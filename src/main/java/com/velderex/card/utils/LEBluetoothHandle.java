/*
 * Finds and connects to one Bluetooth Low Energy device by its address, then hands its
 * notification data to onDataReceived and its battery reads to onBattery. monitor waits 3000 ms
 * and calls connect, which stores the address and starts a scan. scanCallback opens a GATT
 * connection when that address appears. mGattCallback discovers services, picks the data
 * characteristic by device name or DEFAULT_UUID, enables notifications, then sets connected and
 * calls onConnect; connection failures call onDisconnect instead. discoverDevice runs a separate
 * 10-second scan that only lists nearby devices, and release stops the reconnection scan and
 * closes the GATT client.
 */
package com.velderex.card.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LEBluetoothHandle extends BluetoothHandle {
  private static final String TAG = "LEBluetoothHandle";

  /**
   * Milliseconds the discovery scan in scanLeDevice runs before it is stopped and its results are
   * reported.
   */
  private static final int SCAN_PERIOD = 10000;

  /**
   * Keyed by the exact advertised device name, so the match is case-sensitive and "BF4030" and
   * "bf4030-iphone" are separate keys; a name not listed here gives null.
   */
  private static Map<String, UUID> NOTIFY_UUID = new HashMap<String, UUID>();

  static {
    NOTIFY_UUID.put("BF4030", UUID.fromString("00002AF0-0000-1000-8000-00805F9B34FB"));
    NOTIFY_UUID.put("bf4030-iphone", UUID.fromString("00002AF0-0000-1000-8000-00805F9B34FB"));
    NOTIFY_UUID.put("bf4030-android", UUID.fromString("00002AF0-0000-1000-8000-00805F9B34FB"));
    NOTIFY_UUID.put("FSRKB-EWQ01", UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB"));
  }

  /**
   * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to
   * it asks the peripheral to send notifications.
   */
  private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805F9B34FB";

  /**
   * Chosen for any device that offers this characteristic, whatever its name.
   */
  private static UUID DEFAULT_UUID = UUID.fromString("0000FFF7-0000-1000-8000-00805F9B34FB");

  /**
   * Standard Battery Level characteristic; only reads of it, from devices whose names are listed
   * here, reach onBattery.
   */
  private static Map<String, UUID> BATTERY_UUID = new HashMap<String, UUID>();
  static {
    BATTERY_UUID.put("BF4030", UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"));
    BATTERY_UUID.put("bf4030-iphone", UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"));
    BATTERY_UUID.put("bf4030-android", UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"));
  }
  /**
   * Target set by connect and compared with every scan result in scanCallback, so it must be set
   * before that scan starts.
   */
  private String address;

  /**
   * Current GATT client; replaced on each address match and closed and cleared by release.
   */
  private BluetoothGatt mBluetoothGatt;

  /**
   * Set in onServicesDiscovered; while null, onCharacteristicChanged forwards nothing.
   */
  private UUID notifyUUID;

  public LEBluetoothHandle(Activity act) {
    super(act);
  }

  @Override
  public void monitor(final String address) {
    // Connects 3000 ms later on mHandler, unless released by then; the caller gets no result.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (inited) {
          connect(address);
        }
      }
    }, 3000);
  }

  /**
   * Only checks the device's feature flag, not whether Bluetooth is switched on.
   */
  public boolean isSupport() {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }

  @Override
  public void discoverDevice(final DiscoverListener listener) {
    scanLeDevice(listener);
  }

  /**
   * Devices are keyed by address, so repeated advertisements from one device appear once; after
   * SCAN_PERIOD the listener gets the list through mHandler, which may be empty.
   */
  private void scanLeDevice(final DiscoverListener listener) {
    final Map<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
    final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
      @Override
      public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        devices.put(device.getAddress(), device);
      }
    };
    mBluetoothAdapter.startLeScan(mLeScanCallback);
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        listener.onDiscover(new ArrayList<BluetoothDevice>(devices.values()));
      }
    }, SCAN_PERIOD);
  }

  /**
   * Returns true as soon as the scan starts; the connection itself is made later in scanCallback.
   */
  private boolean connect(final String address) {
    Log.i(TAG, "connect to " + address);
    this.address = address;
    mBluetoothAdapter.startLeScan(scanCallback);
    return true;
  }

  /**
   * Kept in a field so the same instance can be passed to stopLeScan here, in the GATT callback
   * and in release.
   */
  private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
      if (address.equals(device.getAddress())) {
        // The scan stops before connectGatt so that later advertisements do not start a second
        // connection. autoConnect is true. A client from an earlier connection is closed first.
        mBluetoothAdapter.stopLeScan(scanCallback);
        if (mBluetoothGatt != null) {
          mBluetoothGatt.disconnect();
          mBluetoothGatt.close();
        }
        mBluetoothGatt = device.connectGatt(context, true, mGattCallback);
      } else {
        Log.i(TAG, "device address " + device.getAddress());
      }
    }
  };

  private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

    // Time of the last accepted notification; starting at 0 lets the first notification pass the
    // 2000 ms gap check.
    private long lastReceivedTime = 0;

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      Log.i(TAG, "onDescriptorWriteonDescriptorWrite = " + status + ", descriptor =" + descriptor.getUuid().toString());

    };

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      Log.i(TAG, "onConnectionStateChange " + status + " " + newState);
      // A status other than GATT_SUCCESS counts as a disconnection whatever newState is.
      if (status == BluetoothGatt.GATT_SUCCESS) {
        switch (newState) {
          case BluetoothProfile.STATE_CONNECTED:
            // A false return means the discovery request could not be started, so it is handled
            // like a lost connection.
            if (gatt.discoverServices()) {
              Log.i(TAG, "connect success");
            } else {
              Log.i(TAG, "discover service failure");
              onDisconnect();
              // Only on the model "TVBOX" is the address scan restarted here, so the device is
              // reconnected once it advertises again.
              if ("TVBOX".equals(Build.MODEL)) {
                mBluetoothAdapter.startLeScan(scanCallback);
              }
            }
            break;
          case BluetoothProfile.STATE_DISCONNECTED:
            Log.i(TAG, "connect failure");
            onDisconnect();
            if ("TVBOX".equals(Build.MODEL)) {
              mBluetoothAdapter.startLeScan(scanCallback);
            }
            break;
          case BluetoothProfile.STATE_CONNECTING:
            Log.i(TAG, "connecting");
            break;
          case BluetoothProfile.STATE_DISCONNECTING:
            Log.i(TAG, "disconnecting");
            break;
          default:
            break;
        }
      } else {
        onDisconnect();
        if ("TVBOX".equals(Build.MODEL)) {
          mBluetoothAdapter.startLeScan(scanCallback);
        }
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      Log.i(TAG, "onServicesDiscovered");
      if (status == BluetoothGatt.GATT_SUCCESS) {
        Map<UUID, BluetoothGattCharacteristic> characters = collectCharacteristics(gatt);
        String deviceName = gatt.getDevice().getName();

        // For example, a device named "FSRKB-EWQ01" that offers both 0xFFF2 and 0xFFF7 ends up
        // with 0xFFF7; an unlisted name without 0xFFF7 leaves uuid null and enables nothing.
        UUID uuid = NOTIFY_UUID.get(deviceName);

        // The default characteristic takes precedence over the per-device one
        if (characters.containsKey(DEFAULT_UUID)) {
          uuid = DEFAULT_UUID;
        }

        // Connection is reported once the local notification registration succeeds; the descriptor
        // write's outcome is only logged later in onDescriptorWrite.
        if (uuid != null && characters.containsKey(uuid)) {
          BluetoothGattCharacteristic character = characters.get(uuid);
          if (setCharacteristicNotification(gatt, character, true)) {
            connected = true;
            onConnect();
          }
        }
        // Assigned whether or not enabling succeeded.
        LEBluetoothHandle.this.notifyUUID = uuid;

      } else {
        Log.w(TAG, "onServicesDiscovered received: " + status);
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic character, int status) {
      Log.i(TAG, "onCharacteristicRead");
      if (status == BluetoothGatt.GATT_SUCCESS) {
        String deviceName = gatt.getDevice().getName();
        UUID batteryUuid = BATTERY_UUID.get(deviceName);
        if (batteryUuid != null && character.getUuid().equals(batteryUuid)) {
          onBattery(character.getValue());
        }
      }
    };

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      long time = System.currentTimeMillis();
      Log.i(TAG, "--------onCharacteristicChanged-----");
      String deviceName = gatt.getDevice().getName();
      // With a notification accepted at 10000 ms, one at 11500 ms is dropped (gap 1500) and one at
      // 12001 ms passes; lastReceivedTime moves only when onDataReceived returns true.
      if (notifyUUID != null && notifyUUID.equals(characteristic.getUuid()) && (time - lastReceivedTime > 2000)) {
        boolean result = onDataReceived(deviceName, characteristic.getValue());
        if (result) {
          lastReceivedTime = time;
        }
      }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
      Log.i(TAG, "rssi = " + rssi);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      Log.i(TAG, "--------write success----- status:" + status);

    }
  };

  /**
   * When two services hold characteristics with the same UUID, the later service's one overwrites
   * the earlier; no services give an empty map.
   */
  private Map<UUID, BluetoothGattCharacteristic> collectCharacteristics(BluetoothGatt gatt) {
    Map<UUID, BluetoothGattCharacteristic> allCharacts = new HashMap<UUID, BluetoothGattCharacteristic>();
    List<BluetoothGattService> services = gatt.getServices();
    for (BluetoothGattService gattService : services) {
      List<BluetoothGattCharacteristic> characts = gattService.getCharacteristics();
      for (BluetoothGattCharacteristic charact : characts) {
        allCharacts.put(charact.getUuid(), charact);
      }
    }
    return allCharacts;
  }

  /**
   * Returns only the result of the local registration; the descriptor write, done only if the
   * device has that descriptor, completes asynchronously.
   */
  public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
    boolean result = gatt.setCharacteristicNotification(characteristic, enabled);
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
    if (descriptor != null) {
      Log.i(TAG, "write descriptor");
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      gatt.writeDescriptor(descriptor);
    }
    return result;
  }

  @Override
  public void release() {
    super.release();
    // Cleared so notifications still arriving are no longer forwarded.
    notifyUUID = null;
    // A reconnection scan still running would open a new connection later.
    mBluetoothAdapter.stopLeScan(scanCallback);
    if (mBluetoothGatt != null) {
      mBluetoothGatt.disconnect();
      mBluetoothGatt.close();
      // Cleared so a later address match does not disconnect and close a client already closed
      // here.
      mBluetoothGatt = null;
    }

  }

}
