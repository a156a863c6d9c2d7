package com.lorvitix.snowfree;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL view. Its config keeps an alpha channel, so the translucent overlay lets the camera
 * preview show through, and its renderer hands every GL event to the native engine.
 */
public class DemoGLSurfaceView extends GLSurfaceView {

	public DemoGLSurfaceView(Context context) {
		super(context);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(new DemoRenderer());
	}

	/** Renders at half the view's width and height; the surface is scaled up to the view. */
	public void switchToLowRes() {
		getHolder().setFixedSize(getWidth() / 2, getHeight() / 2);
	}

	private static native void nativeInit();
	private static native void nativeResize(int w, int h);
	private static native void nativeRender();

	static class DemoRenderer implements GLSurfaceView.Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			nativeInit();
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			nativeResize(w, h);
		}

		public void onDrawFrame(GL10 gl) {
			nativeRender();
		}
	}
}
