package com.lorvitix.snowfree;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** The live camera preview, from the back camera or, where asked and present, the front one. */
public class CameraLayer extends SurfaceView implements SurfaceHolder.Callback {
	public Camera mCamera;
	public boolean frontCamera;

	public CameraLayer(Context context, boolean front) {
		super(context);
		frontCamera = front;
		getHolder().addCallback(this);
		openCamera();
	}

	/** Leaves mCamera null where a front camera is asked for and there is none. */
	private void openCamera() {
		if (!frontCamera) {
			mCamera = Camera.open();
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mCamera = Camera.open(i);
				return;
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null)
			openCamera();
		if (mCamera == null)
			return;
		// The app is portrait, the camera's picture landscape.
		mCamera.setDisplayOrientation(90);
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.w("CameraLayer", "No preview display", e);
		}
		mCamera.startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera == null)
			return;
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}
}
