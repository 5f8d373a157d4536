/*
 * Captures one photo with the front camera and hands it back to the launching activity. onCreate
 * reads userId, lastIdx and cardNo from the intent extras and gives a SurfaceView to CameraHandle
 * for the live image. A click on the photo button asks CameraHandle for a picture, and its
 * callback swaps the surface for a still image with retry, save and cancel buttons. Save stores
 * the picture through CameraHandle, starts an upload through the application with the three
 * extras, and finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED. The camera is
 * released in onDestroy.
 */
package com.selderix.tool.nfc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.card.R;
import com.velderex.card.utils.CameraHandle;
import com.velderex.card.utils.Constants;

import java.util.Date;

public class CameraActivity extends Activity implements Constants {

	private final static String TAG = "CameraActivity";
	private MyApplication app;
	private SurfaceView surfaceView;
	private CameraHandle cameraHandle;
	/**
	 * userId, lastIdx and cardNo are set once in onCreate and passed unchanged to the upload in
	 * the save handler.
	 */
	private int userId;
	private int lastIdx;
	private int cardNo;
	private Button photoButton;
	private Button vedioButton;
	private Button retryButton;
	private Button saveButton;
	private Button cancelButton;
	private Date pictureTime;
	private TextView timeTextView;
	private ImageView previewView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_camera);

		app = (MyApplication) this.getApplication();
		// The caller must supply extras; getInt gives 0 for any of the three keys that is absent.
		Bundle cameraBundle = this.getIntent().getExtras();
		userId = cameraBundle.getInt("userId");
		lastIdx = cameraBundle.getInt("lastIdx");
		cardNo = cameraBundle.getInt("cardNo");

		surfaceView = (SurfaceView) this.findViewById(R.id.camera_surfaceview);
		// Front-facing camera, with the rotation taken from the application's properties.
		cameraHandle = new CameraHandle(this, app.getProps().getCameraRotate(), Camera.CameraInfo.CAMERA_FACING_FRONT);
		cameraHandle.initCamera(surfaceView);

		// initViews must run first, because initListener attaches listeners to the button fields
		// that initViews fills.
		initViews();
		initListener();
	}

	/**
	 * Re-enables retry, save and cancel, so a save button left disabled by an earlier failed save
	 * works again for the new picture.
	 */
	protected void showPreview(Bitmap bitmap) {
		surfaceView.setVisibility(View.GONE);
		previewView.setImageBitmap(bitmap);
		previewView.setVisibility(View.VISIBLE);

		photoButton.setEnabled(false);
		vedioButton.setEnabled(false);

		photoButton.setVisibility(View.GONE);
		vedioButton.setVisibility(View.GONE);
		retryButton.setEnabled(true);
		saveButton.setEnabled(true);
		saveButton.setVisibility(View.VISIBLE);
		cancelButton.setEnabled(true);
		cancelButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Undoes showPreview: the live preview and the take buttons are back, and save and cancel are
	 * hidden. Showing the surface again reopens the camera in surfaceCreated.
	 */
	protected void hidePreview() {
		surfaceView.setVisibility(View.VISIBLE);
		previewView.setVisibility(View.GONE);

		photoButton.setEnabled(true);
		vedioButton.setEnabled(true);

		photoButton.setVisibility(View.VISIBLE);
		vedioButton.setVisibility(View.VISIBLE);
		retryButton.setEnabled(false);
		saveButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}

	private void initListener() {

		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hidePreview();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Disabled first so a second tap cannot save and upload the same picture twice.
				// After a failure it stays disabled until showPreview runs again.
				saveButton.setEnabled(false);
				String fileName = cameraHandle.savePicture();
				if (fileName == null) {
					Toast.makeText(CameraActivity.this, "文件保存失败", Toast.LENGTH_LONG).show();
				} else {
					// This local shadows the field of the same name. The value from CameraHandle
					// goes both to the upload and to the result intent.
					Date pictureTime = cameraHandle.getPictureTime();
					// 启动背后上传文件
					app.syncUploadFile(userId, cardNo, lastIdx, pictureTime, fileName);
					Toast.makeText(CameraActivity.this, "文件保存成功", Toast.LENGTH_LONG).show();
					Intent retIntent = new Intent();
					retIntent.putExtra("fileName", fileName);
					// Date is Serializable, so the caller reads this extra back with
					// getSerializableExtra.
					retIntent.putExtra("pictureTime", pictureTime);
					CameraActivity.this.setResult(RESULT_OK, retIntent);
					CameraActivity.this.finish();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Disabled so repeated taps do not set the result and call finish again while the
				// activity closes.
				cancelButton.setEnabled(false);
				Intent retIntent = new Intent();
				CameraActivity.this.setResult(RESULT_CANCELED, retIntent);
				CameraActivity.this.finish();
			}
		});

		// One listener serves both take buttons. It switches on the view id, and only camera_photo
		// has a case, so a vedioButton click ends in default.
		ButtonOnClickListener onClickListener = new ButtonOnClickListener();
		photoButton.setOnClickListener(onClickListener);
		vedioButton.setOnClickListener(onClickListener);
	}

	private void initViews() {
		previewView = (ImageView) this.findViewById(R.id.image_preview);
		timeTextView = (TextView) this.findViewById(R.id.camera_time);
		timeTextView.setVisibility(View.GONE);
		photoButton = (Button) this.findViewById(R.id.camera_photo);
		vedioButton = (Button) this.findViewById(R.id.camera_vedio);
		retryButton = (Button) this.findViewById(R.id.camera_retry);
		saveButton = (Button) this.findViewById(R.id.camera_save);
		cancelButton = (Button) this.findViewById(R.id.camera_cancel);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// cameraHandle is null only if onCreate stopped before constructing it.
		if (cameraHandle != null) {
			cameraHandle.release();
		}
	}

	// 自定义监听者的内部类
	class ButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.camera_photo:
				// Both onPreview overloads end in showPreview. The path variant decodes the file
				// into a Bitmap first.
				cameraHandle.takePicture(new CameraHandle.PreviewCallback() {

					@Override
					public void onPreview(Bitmap bitmap, Date time) {
						showPreview(bitmap);
					}

					@Override
					public void onPreview(String fileName, Date time) {
						// decodeFile returns null for a file it cannot decode, and showPreview
						// then shows no image.
						Bitmap bitmap = BitmapFactory.decodeFile(fileName);
						showPreview(bitmap);
					}
				}, false);
				break;
			default:
				break;
			}
		}
	}
}
