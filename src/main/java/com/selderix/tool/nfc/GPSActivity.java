/*
 * Shows the longitude, latitude and altitude reported by a GPSReceiver that reads a serial port.
 * onCreate builds the receiver, registers a listener and opens the port, and onDestroy closes the
 * port. Each location the listener gets is copied into a Bundle and posted to a Handler, which
 * writes the three values into text views. This way the views are changed only on the handler's
 * thread and never on the thread that delivers the data.
 */
package com.selderix.tool.nfc;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velderex.card.R;
import com.velderex.card.check.GPSReceiver;
import com.velderex.card.utils.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class GPSActivity extends Activity implements Constants {

	private final static String TAG = "BluetoothActivity";
	/**
	 * Handler message codes. MESSAGE_READ carries a Bundle with longitude, latitude and altitude
	 * as doubles.
	 */
	private final static int MESSAGE_READ = 1;
	private final static int MESSAGE_CONNECT = 2;
	private MyApplication app;
	private Button connectButton;
	private Button cancelButton;
	private int idx = 0;
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private TextView longitudeText;
	private TextView latitudeText;
	private TextView altitudeText;
	
	private GPSReceiver gpsReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps);
		app = (MyApplication) this.getApplication();
		
		longitudeText = (TextView) findViewById(R.id.text_longitude);
		latitudeText = (TextView) findViewById(R.id.text_latitude);
		altitudeText = (TextView) findViewById(R.id.text_altitude);
		connectButton = (Button) findViewById(R.id.button_connect);
		cancelButton = (Button) findViewById(R.id.button_cancel);

		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
			}
		});

		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelButton.setEnabled(false);
			}
		});
		
		// The listener is registered before the port is opened.
		gpsReceiver = new GPSReceiver();
		gpsReceiver.setReceiveDataListener(receDataListener);
		gpsReceiver.initSerialPort();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// gpsReceiver is null only if onCreate stopped before building it.
		if (gpsReceiver != null) {
			gpsReceiver.closeSerialPort();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Field initializers run during construction, before onCreate, so this listener is already set
	 * when it is handed to setReceiveDataListener.
	 */
	private GPSReceiver.ReceiveDataListener receDataListener = new GPSReceiver.ReceiveDataListener() {
		
		@Override
		public void onDataReceived(Location location) {
			// The values are copied into a Message so that the handler, not the calling thread,
			// updates the views.
			Message msg = new Message();
			msg.what = MESSAGE_READ;
			Bundle data = new Bundle();
			data.putDouble("longitude", location.getLongitude());
			data.putDouble("latitude", location.getLatitude());
			data.putDouble("altitude", location.getAltitude());
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * Created during construction on the main thread, so the no-argument Handler binds to the main
	 * Looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final Bundle data = msg.getData();
			switch (msg.what) {
			case MESSAGE_READ:		//接收到数据
				double longitude = data.getDouble("longitude");
				double latitude = data.getDouble("latitude");
				double altitude = data.getDouble("altitude");
				
				// String.valueOf shows the raw double with no rounding or units.
				longitudeText.setText(String.valueOf(longitude));
				latitudeText.setText(String.valueOf(latitude));
				altitudeText.setText(String.valueOf(altitude));
				break;
			case MESSAGE_CONNECT:
				boolean connected = data.getBoolean("connected");
				break;
			}
		}
	};
}
