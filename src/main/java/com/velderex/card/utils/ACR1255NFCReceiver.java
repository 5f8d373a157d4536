/*
 * Connects to one ACR1255U-J1 Bluetooth card reader, identified by its address, and reports each
 * card it reads to the inherited listener. init starts a BLE scan, and a scan hit for the address
 * starts a GATT connection while mConnectState is DISCONNECTED. Once connected,
 * BluetoothReaderManager detects the reader, callbacks are registered on it, and the reader is
 * authenticated and then told to start auto-polling. A card-present status starts ReadTask, which
 * sends APDUs through executeCommand. The reader's response listener hands each reply back through
 * receivedQueue. mBluetoothReader, mBluetoothGatt and mConnectState are shared between Bluetooth
 * callbacks and background tasks, and disconnect ends the whole cycle.
 */
package com.velderex.card.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.acs.bluetooth.Acr1255uj1Reader;
import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.acs.bluetooth.BluetoothReaderManager;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ACR1255NFCReceiver extends NFCReceiver {


    private static final String TAG = "ACR1255NFCReceiver";

    /**
     * Built from the text with the platform default charset and handed unchanged to
     * BluetoothReader.authenticate by authenticate().
     */
    private static final byte[] DEFAULT_1255_MASTER_KEY = "ACR1255U-J1 Auth".getBytes();

    private static final byte[] DEFAULT_1255_ESCAPE_COMMAND = {
            (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x18, (byte) 0x00
    };

    /**
     * Sent as escape commands by startPolling, after authentication succeeds; AUTO_POLLING_STOP
     * differs only in its last byte and is sent by stopPolling.
     */
    private static final byte[] AUTO_POLLING_START = {
            (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x40, (byte) 0x01
    };

    private static final byte[] AUTO_POLLING_STOP = {
            (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x40, (byte) 0x00
    };

    /**
     * Three-byte command heads that getCommand extends with a position byte, a length byte and the
     * data.
     */
    private static byte[] PASSWORD_PREFIX = {
            (byte) 0xFF, (byte) 0x82, (byte) 0x00
    };

    private static byte[] AUTH_PREFIX = {
            (byte) 0xFF, (byte) 0x86, (byte) 0x00
    };

    private static byte[] READ_PREFIX = {
            (byte) 0xFF, (byte) 0xB0, (byte) 0x00
    };

    private static byte[] WRITE_PREFIX = {
            (byte) 0xFF, (byte) 0xD6, (byte) 0x00
    };

    /**
     * Six data bytes for the password command built in ReadTask, giving an 11-byte command (3
     * prefix + position + length + 6).
     */
    private static byte[] DEFAULT_PASSWORD = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };

    /**
     * Used as the Context for getSystemService and connectGatt.
     */
    private Activity act;
    /**
     * Compared with String.equals against each scanned device address, so case must match what
     * getAddress returns.
     */
    private String address;

    protected BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothReader mBluetoothReader;
    private BluetoothReaderGattCallback mGattCallback;

    private BluetoothReaderManager mBluetoothReaderManager;

    /**
     * Gates reconnection: onLeScan only calls connect while this is DISCONNECTED, so setting it to
     * CONNECTING or CONNECTED makes further scan hits be ignored.
     */
    private int mConnectState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Hands response APDUs from the reader's callback thread to the background task waiting in
     * executeCommand; each command clears it first.
     */
    private BlockingQueue<byte[]> receivedQueue = new LinkedBlockingQueue<>();

    /**
     * Only stores the arguments and asks the adapter to turn on if it is off; no scan or
     * connection starts until init.
     */
    public ACR1255NFCReceiver(Activity act, String address) {
        Log.i(TAG, "create");
        this.act = act;
        this.address = address;

        /* Initializes Bluetooth adapter. */
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * The scan keeps running after a connection is made; it is stopped only by disconnect, so a
     * later scan hit can reconnect after a drop.
     */
    @Override
    public void init() {
        Log.i(TAG, "init");
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * Each call builds a new GATT callback and reader manager, then opens the connection; the
     * manager is assigned before connectReader runs, so the connection callback finds it set.
     */
    private void connect(String address) {
        mGattCallback = new BluetoothReaderGattCallback();
        mGattCallback
                .setOnConnectionStateChangeListener(new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {

                    @Override
                    public void onConnectionStateChange(
                            final BluetoothGatt gatt, final int state, final int newState) {
                        Log.i(TAG, "device state " + state + " " + newState);
                        // On success, CONNECTED starts reader detection and DISCONNECTED drops the
                        // reader and GATT and tells the listener; any other new state is just
                        // stored.
                        if (state == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                if (mBluetoothReaderManager != null) {
                                    mBluetoothReaderManager.detectReader(gatt,
                                            mGattCallback);
                                }
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                mBluetoothReader = null;
                                if (mBluetoothGatt != null) {
                                    mBluetoothGatt.disconnect();
                                    mBluetoothGatt.close();
                                    mBluetoothGatt = null;
                                }
                                if (listener != null) {
                                    listener.disconnect();
                                }
                            }
                            // Storing newState here is what lets onLeScan connect again once the
                            // state returns to DISCONNECTED.
                            mConnectState = newState;
                        } else {
                            /* A failed GATT operation always counts as disconnected. */
                            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                mBluetoothReader = null;
                                if (mBluetoothGatt != null) {
                                    mBluetoothGatt.disconnect();
                                    mBluetoothGatt.close();
                                    mBluetoothGatt = null;
                                }
                                if (listener != null) {
                                    listener.disconnect();
                                }
                            }
                            // Forcing DISCONNECTED on any non-success status lets the next scan
                            // hit retry the connection, even if newState said otherwise.
                            mConnectState = BluetoothProfile.STATE_DISCONNECTED;
                        }
                    }
                });

        // Detection results arrive through this listener after detectReader is called from the
        // CONNECTED branch above.
        mBluetoothReaderManager = new BluetoothReaderManager();
        mBluetoothReaderManager
                .setOnReaderDetectionListener(new BluetoothReaderManager.OnReaderDetectionListener() {
                    @Override
                    public void onReaderDetection(BluetoothReader reader) {
                        // The order matters: mBluetoothReader must be set before setReaderListener
                        // and activateReader, which both work on the field rather than the
                        // parameter.
                        if (reader instanceof Acr1255uj1Reader) {
                            Log.v(TAG, "On Acr1255uj1Reader Detected.");
                            mBluetoothReader = reader;
                            setReaderListener(reader);
                            activateReader(reader);
                            // Runs in the background with a one-second delay; polling starts only
                            // later, from onAuthenticationComplete.
                            new AuthenticateTask().execute();

                            // connected() is reported as soon as the reader is detected, before
                            // authentication has finished.
                            if (listener != null) {
                                listener.connected();
                            }
                        } else {
                            /* Only ACR1255U-J1 readers are supported. */
                            Log.v(TAG, "Disconnect reader!!!");
                            // Closing the GATT and setting DISCONNECTED lets the still-running
                            // scan try this address again.
                            disconnectReader();
                            mConnectState = BluetoothProfile.STATE_DISCONNECTED;
                        }

                    }
                });

        connectReader(address);
    }

    /**
     * Blocks the calling thread for up to 400 ms, so it is only run from background tasks. It
     * needs a detected reader in mBluetoothReader. It returns null if there is no reader (a
     * disconnect clears it), the transmit fails, no response arrives in time, or the wait is
     * interrupted.
     */
    private byte[] executeCommand(byte[] command) {
        // Clearing first drops any reply left over from an earlier command, so the poll below can
        // only return a reply that came after this transmit.
        receivedQueue.clear();
        // Reads the field once into a local, because a disconnect callback on another thread can
        // set it to null between the check and the call.
        BluetoothReader reader = mBluetoothReader;
        boolean result = reader != null && reader.transmitApdu(command);
        if (!result) {
            return null;
        }
        try {
            // Waits at most 400 ms; poll returns null on timeout, and that null is what the
            // callers in ReadTask treat as failure.
            return receivedQueue.poll(400, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set listener to the selected reader.
     */
    private void setReaderListener(BluetoothReader reader) {

        // Registers every reader callback on mBluetoothReader; the battery listeners are added
        // only when it is an Acr1255uj1Reader.
        if (mBluetoothReader instanceof Acr1255uj1Reader) {
            ((Acr1255uj1Reader) mBluetoothReader).setOnBatteryLevelChangeListener(
                    new Acr1255uj1Reader.OnBatteryLevelChangeListener() {

                        @Override
                        public void onBatteryLevelChange(BluetoothReader bluetoothReader, final int batteryLevel) {
                            Log.i(TAG, "mBatteryLevelListener data: " + batteryLevel);
                        }
                    });
        }


        mBluetoothReader
                .setOnCardStatusChangeListener
                        (new BluetoothReader.OnCardStatusChangeListener() {

                            @Override
                            public void onCardStatusChange(
                                    BluetoothReader bluetoothReader, final int cardStatus) {
                                Log.i(TAG, "mCardStatusListener sta: " + cardStatus);
                                // Called for its side effect: a status of 2 starts a ReadTask, and
                                // the returned text is discarded.
                                getCardStatusString(cardStatus);
                            }
                        });

        mBluetoothReader
                .setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener() {

                    @Override
                    public void onAuthenticationComplete(
                            BluetoothReader bluetoothReader, final int errorCode) {
                        Log.i(TAG, "onAuthenticationComplete " + errorCode);
                        // Only error code 0 starts polling; on any other code the reader is left
                        // without polling and nothing retries.
                        if (errorCode == 0) {
                            new StartPollingTask().execute();
                        }
                    }
                });

        mBluetoothReader.setOnAtrAvailableListener(new BluetoothReader.OnAtrAvailableListener() {

            @Override
            public void onAtrAvailable(BluetoothReader bluetoothReader,
                                       final byte[] atr, final int errorCode) {
                Log.i(TAG, "onAtrAvailable " + errorCode);
            }
        });

        mBluetoothReader
                .setOnCardPowerOffCompleteListener(new BluetoothReader.OnCardPowerOffCompleteListener() {

                    @Override
                    public void onCardPowerOffComplete(
                            BluetoothReader bluetoothReader, final int result) {
                        Log.i(TAG, "onCardPowerOffComplete " + getErrorString(result));
                    }
                });
        // This is the only producer for receivedQueue, so executeCommand depends on this listener
        // being registered before any command is sent.
        mBluetoothReader
                .setOnResponseApduAvailableListener(new BluetoothReader.OnResponseApduAvailableListener() {

                    @Override
                    public void onResponseApduAvailable(
                            BluetoothReader bluetoothReader, final byte[] apdu,
                            final int errorCode) {
                        Log.i(TAG, "onResponseApduAvailable " + getResponseString(apdu, errorCode));
                        /* The queue takes no null; a missing response ends in the poll timeout. */
                        if (apdu != null) {
                            receivedQueue.add(apdu);
                        }
                    }
                });

        mBluetoothReader
                .setOnEscapeResponseAvailableListener(new BluetoothReader.OnEscapeResponseAvailableListener() {

                    @Override
                    public void onEscapeResponseAvailable(
                            BluetoothReader bluetoothReader,
                            final byte[] response, final int errorCode) {
                        Log.i(TAG, "onEscapeResponseAvailable " + getResponseString(response, errorCode));
                    }
                });

        mBluetoothReader
                .setOnDeviceInfoAvailableListener(new BluetoothReader.OnDeviceInfoAvailableListener() {

                    @Override
                    public void onDeviceInfoAvailable(
                            BluetoothReader bluetoothReader, int infoId,
                            Object o, int status) {
                        if (status != 0) {
                            return;
                        }
                        switch (infoId) {
                            default:
                                break;
                        }
                    }
                });

        if (mBluetoothReader instanceof Acr1255uj1Reader) {
            ((Acr1255uj1Reader) mBluetoothReader).setOnBatteryLevelAvailableListener(
                    new Acr1255uj1Reader.OnBatteryLevelAvailableListener() {

                        @Override
                        public void onBatteryLevelAvailable(BluetoothReader bluetoothReader, final int batteryLevel, int status) {
                            Log.i(TAG, "mBatteryLevelListener data: " + batteryLevel);
                        }
                    });
        }

        // Reaches getCardStatusString too, so a status of 2 reported here also starts a read.
        mBluetoothReader
                .setOnCardStatusAvailableListener(new BluetoothReader.OnCardStatusAvailableListener() {

                    @Override
                    public void onCardStatusAvailable(
                            BluetoothReader bluetoothReader, final int cardStatus,
                            final int errorCode) {
                        if (errorCode != 0) {
                            Log.i(TAG, getErrorString(errorCode));
                            return;
                        }
                        Log.i(TAG, getCardStatusString(cardStatus));
                    }
                });

        mBluetoothReader
                .setOnEnableNotificationCompleteListener(new BluetoothReader.OnEnableNotificationCompleteListener() {

                    @Override
                    public void onEnableNotificationComplete(
                            BluetoothReader reader, final int result) {
                    }
                });

    }


    /**
     * Starts the authentication of the reader with the default master key.
     *
     * @return 0 if the authentication was started, otherwise -1
     */
    private int authenticate() {
        // Returns -1 without sending anything when no reader has been detected yet or after a
        // disconnect cleared it.
        if (mBluetoothReader == null) {
            Log.i(TAG, "card reader not ready");
            return -1;
        }
        // A true result means only that the request was sent; the outcome arrives later in
        // onAuthenticationComplete.
        if (mBluetoothReader.authenticate(DEFAULT_1255_MASTER_KEY)) {
            Log.i(TAG, "Authenticating...");
            return 0;
        } else {
            // Authentication was not started.
            Log.i(TAG, "reader is not ready");
        }
        return -1;
    }

    private int startPolling() {
        if (mBluetoothReader == null) {
            Log.i(TAG, "card reader not ready");
            return -1;
        }
        // A true result means the escape command was handed to the reader; its reply is only
        // logged by the escape response listener.
        if (mBluetoothReader.transmitEscapeCommand(AUTO_POLLING_START)) {
            Log.i(TAG, "startPolling success");
            return 0;
        } else {
            Log.i(TAG, "startPolling failure");
        }
        return -1;
    }

    private int stopPolling() {
        if (mBluetoothReader == null) {
            Log.i(TAG, "card reader not ready");
            return -1;
        }
        if (mBluetoothReader.transmitEscapeCommand(AUTO_POLLING_STOP)) {
            Log.i(TAG, "startPolling success");
            return 0;
        } else {
            Log.i(TAG, "startPolling failure");
        }
        return -1;
    }

    /**
     * Activate the detected reader.
     */
    private void activateReader(BluetoothReader reader) {
        if (reader == null) {
            return;
        }

        // Notifications are enabled only for the ACR1255U-J1 type; the caller has already checked
        // this, so the check here always passes from that path.
        if (mBluetoothReader instanceof Acr1255uj1Reader) {
            mBluetoothReader.enableNotification(true);
        }
    }

    /**
     * Connect to the detected reader.
     *
     * @return true if the GATT connection was started
     */
    private boolean connectReader(String address) {
        // Any failure before connectGatt returns false and leaves no GATT open.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.w(TAG, "Unable to initialize BluetoothManager.");
            mConnectState = BluetoothProfile.STATE_DISCONNECTED;
            return false;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.");
            mConnectState = BluetoothProfile.STATE_DISCONNECTED;
            return false;
        }

        // Closes a previous GATT first, so only one connection is held in mBluetoothGatt at a
        // time.
        if (mBluetoothGatt != null) {
            Log.i(TAG, "Clear old GATT connection");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }

        // Set before connectGatt so that scan results arriving meanwhile do not start a second
        // connection.
        mConnectState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect is false, so Android makes a direct connection attempt; state changes are
        // delivered to mGattCallback.
        mBluetoothGatt = device.connectGatt(act, false, mGattCallback);

        return true;
    }

    /**
     * Disconnect the connection to the connected reader.
     */
    private void disconnectReader() {
        // With no GATT open there is nothing to close; the state is still reset so a later scan
        // hit can reconnect.
        if (mBluetoothGatt == null) {
            mConnectState = BluetoothProfile.STATE_DISCONNECTED;
            return;
        }

        // DISCONNECTING is visible only while the GATT is closed in this method, since the state
        // becomes DISCONNECTED before it returns.
        mConnectState = BluetoothProfile.STATE_DISCONNECTING;
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;

        mConnectState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Runs for every advertisement seen during the scan, including repeated ones from the same
     * device.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            String deviceAddress = device.getAddress();
            // Both conditions are needed: without the state check each repeated advertisement from
            // the reader would start a new connection.
            if (deviceAddress.equals(address) && mConnectState == BluetoothProfile.STATE_DISCONNECTED) {
                connect(deviceAddress);
            }
        }
    };

    /**
     * Stops the BLE scan and disconnects from the connected reader.
     */
    @Override
    public void disconnect() {
        // Stopping the scan first keeps onLeScan from reconnecting once disconnectReader resets
        // the state to DISCONNECTED.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        disconnectReader();
    }

    /**
     * Maps reader card status codes to text: 1 absent, 2 present, 3 powered, 255 power saving, and
     * anything else unknown.
     */
    private String getCardStatusString(final int cardStatus) {
        /* A present card is read in the background. */
        if (cardStatus == 1) {
            return "Absent.";
        } else if (cardStatus == 2) {
            new ReadTask().execute();
            return "Present.";
        } else if (cardStatus == 3) {
            return "Powered.";
        } else if (cardStatus == 255) {
            return "Power saving mode.";
        }

        return "The card status is unknown.";
    }

    /**
     * Returns an empty string for 0; codes 1 to 8 and 1000 to 1007 have fixed texts, except 1003
     * and 1004, which fall through to Unknown error.
     */
    private String getErrorString(final int errorCode) {
        if (errorCode == 0) {
            return "";
        } else if (errorCode == 1) {
            return "The checksum is invalid.";
        } else if (errorCode == 2) {
            return "The data length is invalid.";
        } else if (errorCode == 3) {
            return "The command is invalid.";
        } else if (errorCode == 4) {
            return "The command ID is unknown.";
        } else if (errorCode == 5) {
            return "The card operation failed.";
        } else if (errorCode == 6) {
            return "Authentication is required.";
        } else if (errorCode == 7) {
            return "The battery is low.";
        } else if (errorCode == 1000) {
            return "Error characteristic is not found.";
        } else if (errorCode == 1001) {
            return "Write command to reader is failed.";
        } else if (errorCode == 1002) {
            return "Timeout.";
        } else if (errorCode == 8) {
            return "Authentication is failed.";
        } else if (errorCode == 1005) {
            return "Undefined error.";
        } else if (errorCode == 1006) {
            return "Received data error.";
        } else if (errorCode == 1007) {
            return "The command failed.";
        }

        return "Unknown error.";
    }

    /**
     * Returns the response of an APDU or escape command as hex text, or the
     * error text if the command failed.
     *
     * @param response  Response of calling the APDU and escape commands
     * @param errorCode error code reported with the response
     */
    private String getResponseString(final byte[] response, final int errorCode) {
        // A successful empty or null response gives an empty string rather than the error text.
        if (errorCode == 0) {
            if (response == null || response.length <= 0) {
                return "";
            }
            return VelderexUtils.convertByteToHex(response);
        }
        return getErrorString(errorCode);
    }

    /**
     * Lays out prefix, position byte, length byte, then the data; for example a three-byte prefix
     * with six data bytes gives 3 + 2 + 6 = 11 bytes.
     */
    private byte[] getCommand(byte[] cmdPrefix, int pos, byte[] data) {
        ByteBuffer bf = ByteBuffer.allocate(cmdPrefix.length + 2 + data.length);
        bf.put(cmdPrefix);
        // The cast keeps only the low eight bits, so positions above 255 wrap, e.g. 300 becomes
        // 44.
        bf.put((byte) pos);
        // The length byte also wraps for data longer than 255 bytes, while the buffer still holds
        // all of the data.
        bf.put((byte) data.length);
        bf.put(data);
        return bf.array();
    }

    /**
     * Waits one second, then sends the start-polling escape command; it is started from
     * onAuthenticationComplete.
     */
    private class StartPollingTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
                return startPolling();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * Same one-second delay as StartPollingTask, then sends AUTO_POLLING_STOP through stopPolling.
     */
    private class StopPollingTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
                return stopPolling();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * Started once per reader detection; the one-second sleep runs on the AsyncTask background
     * thread, not the UI thread.
     */
    private class AuthenticateTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The -1 or 0 from authenticate becomes the task result, which onPostExecute
                // ignores.
                Thread.sleep(1000);
                return authenticate();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * Sends three APDUs in order, password, then auth, then read; each waits for its reply in
     * executeCommand, and a missing reply ends the task with -1 before the next is sent.
     */
    private class ReadTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Yields FF 82 00, position 00, length 06 and the six DEFAULT_PASSWORD bytes.
            byte[] password_cmd = getCommand(PASSWORD_PREFIX, 0x00, DEFAULT_PASSWORD);
            // Yields AUTH_PREFIX, position 00, length 05 and the five given bytes, 10 bytes in
            // all.
            byte[] auth_cmd = getCommand(AUTH_PREFIX, 0x00, new byte[] {0x01, 0x00, 0x00, 0x60, 0x00});
            // Written out by hand: READ_PREFIX followed by 00 and 10, with no data bytes, unlike
            // the commands built by getCommand.
            byte[] read_cmd = new byte[] { (byte) 0xFF, (byte) 0xB0, 0x00, 0x00, 0x10 };

            // Only the presence of a reply is checked, not its contents, before going on to the
            // next command.
            if (executeCommand(password_cmd) == null) {
                return -1;
            }

            if (executeCommand(auth_cmd) == null) {
                return -1;
            }

            byte[] response = executeCommand(read_cmd);
            if (response == null) {
                return -1;
            }

            if (listener != null) {
                // The raw read reply, including any trailing bytes the reader adds, is passed to
                // the static convertCardNo, and its int result goes to the listener.
                int cardNo = ACR1255NFCReceiver.convertCardNo(response);
                listener.received(cardNo);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

}
