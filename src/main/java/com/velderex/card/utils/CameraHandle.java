/*
 * Opens an Android camera once a SurfaceView's surface exists, shows its preview, and takes still
 * pictures. Each picture is either written straight to a JPEG file or decoded into a rotated
 * Bitmap that is kept for later saving. initCamera(SurfaceView) must run first: it sets the save
 * folder and registers the surface callback that opens the camera, while surfaceDestroyed or
 * release frees it. takePicture stamps pictureTime, whose milliseconds plus ".jpg" name the file,
 * and results go back through PreviewCallback. The rotate value, counted in quarter turns, drives
 * the preview orientation, the JPEG rotation and the Bitmap rotation.
 */
package com.velderex.card.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.selderix.tool.nfc.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CameraHandle {
    private static final String TAG = "CameraHandle";
    
    private static final int JPEG_QUALITY = 50; // 照片质量
    
    // 相机
    private Camera camera;
    /**
     * Set just before startPreview so that surfaceDestroyed knows to stop the preview before
     * releasing the camera.
     */
    private boolean isPreview = false; //是否在预览中
    
    // 存储路径
    private File mPicturePath; //存储文件夹
    
    private int rotate; // 相机旋转，单位为90度
    private Date pictureTime; // 拍照时间
    /**
     * Only the Bitmap path in previewPicture sets this field. A capture with saveFile true leaves
     * the previous Bitmap in place, and savePicture writes whatever is held here.
     */
    private Bitmap picture;

    /**
     * The path overload runs after a direct file save and receives a null path if the write
     * failed. The Bitmap overload runs after the JPEG has been decoded.
     */
    public interface PreviewCallback {
        public void onPreview(String filePath, Date pictureTime);
        public void onPreview(Bitmap picture, Date pictureTime);
    }
    
    private MyApplication app = null;
    /**
     * -1 means no facing was given; initCamera then tries camera 0 and falls back to camera 1.
     */
    private int facing = -1;
    
    public CameraHandle(Activity act, int rotate) {
    	app = (MyApplication) act.getApplication();
    	this.rotate = rotate;
    }

    public CameraHandle(Activity act, int rotate, int facing) {
        app = (MyApplication) act.getApplication();
        this.rotate = rotate;
        this.facing = facing;
    }
    
    private void initPath() {
    	mPicturePath = app.getSavePath("photo");
    }

    /**
     * Returns the last camera index whose facing matches, or -1 when none does.
     */
    private int getCameraId(int facing)
    {
        int mNumberOfCameras;
        int cameraId = -1;

        mNumberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i  < mNumberOfCameras; i++)
        {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
            {
                cameraId = i;
            }
        }
        return cameraId;
    }

    /**
     * Any exception from Camera.open is printed and turned into null, so the result must be
     * checked.
     */
    private Camera openCamera(int cameraId)
    {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            camera = null;
        }

        return camera;
    }

    /**
     * If no camera opens, the camera field keeps its old value. The field is assigned only after
     * setParameters has succeeded.
     */
    private void initCamera() {
        Camera newCamera;
        if (facing == -1)
        {
            Log.i(TAG, "open camera 0");
            newCamera = openCamera(0);
            if (newCamera == null)
            {
                Log.i(TAG, "open camera 1");
                newCamera = Camera.open(1);
            }
        }
        else
        {
            newCamera = openCamera(getCameraId(facing));
        }

        if (newCamera != null)
        {
            Camera.Parameters parameters = newCamera.getParameters();

            // For rotate 1 the preview turns 90 degrees and the JPEG rotation is set to 270. For
            // rotate 0 neither is set.
            if (rotate != 0) {
                newCamera.setDisplayOrientation(90 * rotate);
                parameters.setRotation(360 - 90 * rotate);
            }

            initPictureSize(parameters);

            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.set("jpeg-quality", JPEG_QUALITY);

            // A camera that refuses the parameters is released, so it is not left locked.
            try {
                newCamera.setParameters(parameters);
            } catch (RuntimeException e) {
                newCamera.release();
                throw e;
            }
            camera = newCamera;
        }
    }

    /**
     * 初始化相机
     * @param surfaceView
     */
    public void initCamera(SurfaceView surfaceView) {
    	// mPicturePath is assigned only here, so savePicture and saveJPEG rely on this method
    	// having run.
    	initPath();
    	
        SurfaceHolder cameraSurfaceHolder = surfaceView.getHolder();
        cameraSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The camera is opened on each surface creation, using the current rotate and
                    // facing. Exceptions from opening or configuring it are printed and not
                    // rethrown.
                    initCamera();
                    camera.setPreviewDisplay(holder);
                    isPreview = true;
                    camera.startPreview();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // After this release, takePicture does nothing because it checks camera for null.
                if (camera != null) {
                    if (isPreview) {
                        camera.stopPreview();
                        isPreview = false;
                    }
                    camera.release();
                    camera = null;
                }
            }
        });
    }

    private void initPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
        int targetSize = app.getProps().getCameraSize();
        // 取第一个宽高都不超过目标尺寸的分辨率
        int width = targetSize;
        int height = targetSize;
        // Example with a target of 800 and sizes 1920x1080, 1280x720 and 800x600 listed in that
        // order: 800x600 is chosen. If no size fits, target by target is requested. With one or no
        // listed size, nothing is set.
        if (sizeList.size() > 1) {
            Iterator<Camera.Size> itor = sizeList.iterator();
            while (itor.hasNext()) {
                Camera.Size cur = itor.next();
                if (cur.width <= targetSize && cur.height <= targetSize) {
                    width = cur.width;
                    height = cur.height;
                    break;
                }
            }
            parameters.setPictureSize(width, height);
        }
    }

    /**
     * 预览照片
     */
    private void previewPicture(byte[] data, PreviewCallback preview, Date pictureTime) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The decoded JPEG is turned by 90 * rotate degrees, for example 180 degrees for rotate 2,
        // before it is stored and passed to the callback.
        if (rotate != 0) {
            Matrix m = new Matrix();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            m.setRotate(90 * rotate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        }
        this.picture = bitmap;
        if (preview != null)
            preview.onPreview(bitmap, pictureTime);
    }
    
    /**
     * Recompresses the held Bitmap at quality 100, not the camera's 50, into the photo folder.
     * Returns the absolute path, or null when no Bitmap is held or the write throws.
     */
    public String savePicture() {
    	String savePath = null;
    	if (picture != null) {
	    	String pictureFileName = pictureTime.getTime() + ".jpg";
	    	File pictureFile = new File(mPicturePath, pictureFileName);
	    	
	    	try {
	    		FileOutputStream fos = new FileOutputStream(pictureFile);
	    		picture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		        fos.close();
		        Log.e(TAG, "=====照片保存完成=====" + pictureFileName);
		        savePath = pictureFile.getAbsolutePath();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
    	}
    	return savePath;
    }

    /**
     * 拍照
     * @param preview [in]预览接口
     * @param saveFile 是否直接保存为文件
     */
    public void takePicture(
            final PreviewCallback preview,
            boolean saveFile) {
    	if (camera != null) {

    		// Stamped before capture starts; the callbacks read this field only when they later
    		// run.
    		pictureTime = new Date();
            if (saveFile) {
                // In the four-argument form the fourth callback receives the JPEG. Its bytes are
                // written exactly as delivered, without the Bitmap rotation that previewPicture
                // applies, and preview restarts after the save.
                camera.takePicture(null , null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        saveJPEG(data, preview, pictureTime);
                        camera.startPreview();
                    }
                });
            } else {
                // In the three-argument form, the third callback receives the JPEG. Preview is
                // restarted before the callback, which may hide the surface and so free the camera.
                camera.takePicture(null , null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        camera.startPreview();
                        previewPicture(data, preview, pictureTime);
                    }
                });
            }
    	}
    }
    
    /*
     * 保存图片到文件
     */
    private void saveJPEG(byte[] data, PreviewCallback preview, Date pictureTime) {
    	// Two captures in the same millisecond map to the same name, and the later one overwrites
    	// the file.
    	String pictureFileName = pictureTime.getTime() + ".jpg";
    	File pictureFile = new File(mPicturePath, pictureFileName);
    	
    	// Null when the write fails; the callback is told either way.
    	String imagePath = null;
    	try {
    		// The inner finally closes the stream even when the write throws; the outer catch then
    		// leaves imagePath null.
    		FileOutputStream fos = new FileOutputStream(pictureFile);
	        try {
	        	fos.write(data);
	        } finally {
	        	fos.close();
	        }
	        imagePath = pictureFile.getAbsolutePath();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        if (preview != null) {
        	preview.onPreview(imagePath, pictureTime);
		}
    }

    /**
     * 拍照预览
     * @param timeTextView 未使用
     * @param preview 预览接口
     */
    public void cameraPhoto(TextView timeTextView, final PreviewCallback preview) {
    	takePicture(preview, false);
    }
    
    private String format(int num){
    	String str = String.valueOf(num);
    	if(str.length()==1){
    		str = "0" + str;
    	}
    	return str;
    }

    /**
     * 获取拍摄的Bitmap图片
     */
    public Bitmap getPicture() {
    	return picture;
    }

    /**
     * 获取拍照的时间
     */
	public Date getPictureTime() {
		return pictureTime;
	}

    public void release()
    {
        // Does nothing once the camera has been released, because camera is nulled afterwards.
        // Unlike surfaceDestroyed, it stops the preview without checking isPreview.
        if (camera != null)
        {
            isPreview = false;
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
