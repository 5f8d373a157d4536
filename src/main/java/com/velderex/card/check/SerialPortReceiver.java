/*
 * Base for devices read over a serial port. initSerialPort opens the port and stream and starts a
 * ReadThread, which reads up to 512 bytes at a time and passes each non-empty chunk to
 * onDataReceived on that thread. Chunks follow whatever bytes were available, not frame
 * boundaries. closeSerialPort stops the loop and releases the port and stream, and the object can
 * be opened again afterwards.
 */
package com.velderex.card.check;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

public abstract class SerialPortReceiver {

    private static final String TAG = "SerialPortReceiver";

    private SerialPort mSerialPort;
    private InputStream mInputStream;
    /**
     * Volatile so a running read thread sees the stop flag and a newer thread.
     */
    private volatile ReadThread mReadThread;
    private volatile boolean stoped;

    private String serialPath;
    private int baudrate;

    public SerialPortReceiver(String serialPath, int baudrate){
        this.serialPath = serialPath;
        this.baudrate = baudrate;
    }

    public void initSerialPort(){
        try {
            // An already open port and stream are reused. If opening fails the error is logged and
            // no thread starts.
            if (mSerialPort == null) mSerialPort = new SerialPort(new File(serialPath), baudrate, 0);
            if (mInputStream == null) mInputStream = mSerialPort.getInputStream();
            // Cleared before the thread starts; after a previous close the new loop would
            // otherwise exit at once.
            stoped = false;
            mReadThread = new ReadThread();
            mReadThread.start();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }
    }

    /**
     * stoped is set before the stream closes so the read loop exits, until initSerialPort clears
     * it; closing also unblocks a pending read, which ends the thread through its exception path.
     */
    public void closeSerialPort(){
        stoped = true;
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream = null;
        }
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
        Log.i(TAG, "close success");
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            // A thread left from before a reopen stops too: only the newest one reads.
            while(!stoped && mReadThread == this) {
                try {
                    byte[] buffer = new byte[512];
                    // Blocks until bytes arrive; a result of -1 or 0 is skipped by the size check.
                    int size = mInputStream.read(buffer);
                    if (size > 0) {
                        onDataReceived(buffer, size);
                    }
                } catch (Exception e) {
                    // Any exception from read or from onDataReceived ends this thread; reading
                    // resumes only after initSerialPort.
                    e.printStackTrace();
                    return;
                }
            }
            Log.i(TAG, "sport closed");
        }
    }

    protected abstract void onDataReceived(byte[] buffer, int size);
}
