/*
 * Stand-in for android_serialport_api.SerialPort (a JNI library over a serial device): opens the
 * device file for reading and writing with plain Java I/O, so a FIFO or a pty can play the
 * device. The baud rate and flags are ignored (no termios setup); the device must already be
 * configured. RandomAccessFile "rw" is used because it opens a FIFO without waiting for the other
 * end, which FileInputStream would.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

	private final RandomAccessFile mFile;
	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

	/** Throws IOException (FileNotFoundException) when the device can't be opened read-write. */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.exists()) {
			throw new FileNotFoundException(device.getPath());
		}
		mFile = new RandomAccessFile(device, "rw");
		mFileInputStream = new FileInputStream(mFile.getFD());
		mFileOutputStream = new FileOutputStream(mFile.getFD());
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
