/*
 * Runs the camera screen and a pad's automatic check-in photo under Robolectric, against one
 * CloudServer started for the class from stubs/cloud/data.json. JpegCamera replaces
 * Camera.takePicture so each capture yields real JPEG bytes and, like hardware, fails unless a
 * preview runs. A test swipes a card through tag, fires the surface callbacks with showSurface so
 * the app opens the camera, then captures and saves. After that, uploaded waits for the record's
 * photo to be sent and reads the parameters the server kept.
 */
package com.selderix.tool.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import cloud.CloudServer;
import com.velderex.card.R;
import com.velderex.card.db.RecordDao;
import com.velderex.card.obj.CardRecord;
import com.velderex.card.utils.CameraHandle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen and the automatic photo of a check-in, both uploaded to the cloud. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {

	/**
	 * Shared by both tests and read by uploaded; opened before the first test and closed after the
	 * last.
	 */
	private static CloudServer cloud;

	/**
	 * The camera hardware: every capture gives a 64x48 JPEG (Robolectric's camera gives no bytes); as a
	 * device's, it captures only while previewing, and the capture stops the preview.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject
		private Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Passes a null postview callback, so both takePicture forms share the preview check.
			takePicture(s, raw, null, jpeg);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback post,
				Camera.PictureCallback jpeg) {
			// Mirrors a device: a capture before the preview starts, or before the app restarts it
			// after a capture, fails the test.
			if (!isPreviewing()) {
				throw new RuntimeException("takePicture failed");
			}
			// After this, a second capture works only if the app starts the preview again.
			stopPreview();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// A blank 64x48 image; with rotation 0 the saved file keeps these sizes, as
				// cameraScreenPhotoGoesOnLastRecordAndToCloud checks.
				ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			// Only the JPEG callback is called; the shutter and raw callbacks are never invoked.
			jpeg.onPictureTaken(out.toByteArray(), real);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		cloud = CloudServer.start(new File("stubs/cloud/data.json"));
	}

	@AfterClass
	public static void stop() {
		cloud.stop();
	}

	/** The built-in NFC reader's tag intent for a card number (little-endian, hundred-thousands in byte 2). */
	static Intent tag(int cardNo) {
		// Bytes 0 and 1 hold cardNo % 100000 little-endian and byte 2 the rest, so 100001 gives
		// {1, 0, 1, 0}.
		byte[] id = { (byte) (cardNo % 100000), (byte) (cardNo % 100000 >> 8), (byte) (cardNo / 100000), 0 };
		Tag tag = Tag.createMockTag(id, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/** The surface appears on the screen: the device creates it. */
	static void showSurface(Activity a) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.camera_surfaceview))
				.getFakeSurfaceHolder();
		// Robolectric never creates the surface, so each callback the app registered is told it
		// was; this is needed again whenever the surface view is shown anew, as after retry.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
	}

	/** Waits until the record's photo is sent (the cloud answered), then gives the parameters the cloud kept. */
	static String uploaded(RecordDao dao, int idx) throws Exception {
		// Polls for up to 10000 ms until the record's image-sent flag is 1.
		Start.await(() -> dao.getRecord(idx).getImageSendFlag() == 1, 10000);
		// The server stores the request's parameters beside the uploaded photo, in a file named
		// after the photo plus .txt.
		File txt = new File(cloud.uploadDir(), new File(dao.getRecord(idx).getImage()).getName() + ".txt");
		return new String(Files.readAllBytes(txt.toPath()), "UTF-8");
	}

	@Test
	public void cameraScreenPhotoGoesOnLastRecordAndToCloud() throws Exception {
		// Back at id 0 and front at id 1, so the assertion after showSurface shows the front
		// camera was picked, not simply the first id.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);

		MainActivity main = Start.main(10001);
		main.app.getProps().setCameraRotate(0);
		// Card 100001 is user 1001's in the data file; the check-in becomes record 0.
		main.onNewIntent(tag(100001));
		RecordDao dao = main.app.getRecordDao();
		CardRecord record = dao.getRecord(0);
		assertEquals(1001, record.getUserId());

		main.findViewById(R.id.button_camera).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		showSurface(cam);
		assertEquals("front camera", 1, ShadowCamera.getLastOpenedCameraId());
		// two captures in a row without saving: the preview is back for the second
		CameraHandle handle = ReflectionHelpers.getField(cam, "cameraHandle");
		handle.cameraPhoto(null, null);
		handle.cameraPhoto(null, null);

		cam.findViewById(R.id.camera_photo).performClick();
		assertEquals(View.VISIBLE, cam.findViewById(R.id.image_preview).getVisibility());
		cam.findViewById(R.id.camera_retry).performClick();
		assertEquals("live view back", View.VISIBLE, cam.findViewById(R.id.camera_surfaceview).getVisibility());
		assertEquals(View.GONE, cam.findViewById(R.id.image_preview).getVisibility());
		assertTrue(cam.findViewById(R.id.camera_photo).isEnabled());
		showSurface(cam);
		cam.findViewById(R.id.camera_photo).performClick();
		assertEquals(View.VISIBLE, cam.findViewById(R.id.image_preview).getVisibility());
		cam.findViewById(R.id.camera_save).performClick();
		assertEquals("文件保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(cam.isFinishing());
		Intent result = shadowOf(cam).getResultIntent();
		String file = result.getStringExtra("fileName");
		Bitmap saved = BitmapFactory.decodeFile(file);
		assertEquals("unrotated", 64, saved.getWidth());
		assertEquals(48, saved.getHeight());

		// Feeds the camera screen's result into main as its activity result, which puts the path
		// on the record.
		shadowOf(main).receiveResult(started.intent, shadowOf(cam).getResultCode(), result);
		assertEquals(file, dao.getRecord(record.getIdx()).getImage());
		View flag = main.findViewById(R.id.image_picture_flag);
		assertEquals(View.VISIBLE, flag.getVisibility());
		flag.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertNotNull(((ImageView) popup.getContentView().findViewById(R.id.image_photo)).getDrawable());

		String params = uploaded(dao, record.getIdx());
		assertTrue(params, params.contains("userId=1001") && params.contains("cardNumber=100001")
				&& params.contains("serialNumber=10001")
				&& params.contains("recordNumber=" + record.getIdx()));
		// Equal lengths show the whole photo reached the server.
		assertEquals(new File(file).length(), new File(cloud.uploadDir(), new File(file).getName()).length());
	}

	@Test
	public void padCheckInTakesPhotoStoredAndUploaded() throws Exception {
		// This model string makes the app a pad, which shows the camera view on the main screen
		// and photographs each check-in by itself.
		ShadowBuild.setModel("P80h");
		MainActivity main = Start.main(10001);
		assertEquals(View.VISIBLE, main.findViewById(R.id.camera_surfaceview).getVisibility());
		showSurface(main);
		main.onNewIntent(tag(100001));
		CardRecord record = main.app.getRecordDao().getRecord(0);
		String file = record.getImage();
		assertNotNull("photo on the record", file);
		String params = uploaded(main.app.getRecordDao(), record.getIdx());
		assertTrue(params, params.contains("cardNumber=100001") && params.contains("recordNumber=" + record.getIdx()));
	}
}
