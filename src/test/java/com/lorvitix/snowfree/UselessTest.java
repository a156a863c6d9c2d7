/*
 * Tests the activity under Robolectric by playing the native engine's part. A test writes a
 * command code into cbValue and advances the main looper's clock, so the activity's periodic tick
 * picks the code up and acts on it. The assertions then check the view tree, the ad's layout
 * rules, the camera state, the saved photos, the GL surface size, key handling and the background
 * task.
 */
package com.lorvitix.snowfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class UselessTest {
	private ActivityController<Useless> controller;
	private Useless activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(Useless.class).setup();
		activity = controller.get();
	}

	/** Lets the main looper run for the given time, as the command loop's ticks need. */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Plays the engine: sets a command code and lets the next tick handle it. */
	private void command(int code) {
		activity.cbValue = code;
		// One second is enough for at least one tick to run; the launch test shows that 500 ms
		// already clears a code.
		idle(1000);
	}

	private View ad() {
		// The ad is taken to be the last child of the layout, after the preview and the GL
		// overlay.
		return activity.layout.getChildAt(activity.layout.getChildCount() - 1);
	}

	private boolean adRule(int verb) {
		// getRules() is indexed by verb, and RelativeLayout.TRUE (-1) marks a rule that is set; a
		// rule that is not set reads 0.
		return ((RelativeLayout.LayoutParams) ad().getLayoutParams()).getRules()[verb] == RelativeLayout.TRUE;
	}

	/** The layout holds preview, GL overlay and ad, in that order, with the ad at the bottom centre. */
	private void assertPreviewOverlayAd() {
		assertEquals(3, activity.layout.getChildCount());
		assertSame(activity.mPreview, activity.layout.getChildAt(0));
		assertSame(activity.mGLView, activity.layout.getChildAt(1));
		assertTrue(ad() instanceof AdView);
		assertTrue(adRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertTrue(adRule(RelativeLayout.CENTER_HORIZONTAL));
	}

	@Test
	public void launchLaysOutTheViewsAndPollsCommandsOnlyWhileResumed() {
		assertPreviewOverlayAd();
		assertSame(activity.layout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

		activity.cbValue = 4;
		// The tick runs within half a second while the activity is resumed, and a handled code is
		// reset to 0.
		idle(500);
		assertEquals(0, activity.cbValue);
		assertTrue(adRule(RelativeLayout.ALIGN_PARENT_TOP));

		controller.pause();
		// Once the activity is paused, no tick runs: the code stays at 3 and the ad stays at the
		// top.
		command(3);
		assertEquals(3, activity.cbValue);
		assertTrue(adRule(RelativeLayout.ALIGN_PARENT_TOP));
	}

	@Test
	public void showAdAndCommandsThreeAndFourPlaceTheBanner() {
		activity.showAd(false);
		// idle(0) runs only the tasks already due on the main looper, so the visibility is checked
		// after queued work has run.
		idle(0);
		assertEquals(View.GONE, ad().getVisibility());
		activity.showAd(true);
		idle(0);
		assertEquals(View.VISIBLE, ad().getVisibility());

		command(4);
		assertTrue(adRule(RelativeLayout.ALIGN_PARENT_TOP));
		assertFalse(adRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		command(3);
		assertTrue(adRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertFalse(adRule(RelativeLayout.ALIGN_PARENT_TOP));
	}

	@Test
	public void cameraStartsStopsAndSwitchesOnCommand() {
		command(6);
		assertTrue(activity.cameraOn);
		assertNotNull(activity.mPreview.mCamera);
		assertFalse(activity.mPreview.frontCamera);
		assertPreviewOverlayAd();

		CameraLayer preview = activity.mPreview;
		command(7);
		assertEquals(-1, activity.layout.indexOfChild(preview));
		assertNull(activity.mPreview);
		assertFalse(activity.cameraOn);

		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Registers two cameras, so the loop in CameraLayer.openCamera finds the front-facing one
		// at index 1.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		command(11);
		assertTrue(activity.mPreview.frontCamera);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(activity.cameraOn);
		// A second switch goes back to the rear camera, which is opened as id 0.
		command(11);
		assertFalse(activity.mPreview.frontCamera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void photoIsTakenOnlyWithAGlImageAndSavedOverIt() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// 640x480 at 12 bits per pixel, the size of one NV21 preview frame.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		command(8);
		// Delivers the frame as if the camera had sent it; with no glImage set, no photo is built.
		shadowOf(activity.mPreview.mCamera).invokePreviewCallback(frame);
		assertNull(activity.photo);

		activity.glImage = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		command(8);
		shadowOf(activity.mPreview.mCamera).invokePreviewCallback(frame);
		Bitmap photo = activity.photo;
		assertNotNull(photo);
		int width = photo.getWidth();
		int height = photo.getHeight();
		// Gives the save time to finish; afterwards the activity is expected to hold neither photo
		// nor glImage.
		idle(1000);
		File[] saved = pictures.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("SnowStorm_\\d{8}_\\d{6}\\.jpg"));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), bounds);
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker, confirming the file is a JPEG whatever its
		// name says.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertEquals(width, bounds.outWidth);
		assertEquals(height, bounds.outHeight);
		assertNull(activity.photo);
		assertNull(activity.glImage);
	}

	@Test
	public void lowResolutionHalvesTheGlSurface() {
		int[] fixedSize = new int[2];
		// Records the size passed to setFixedSize, so the test can see what switchToLowRes asks of
		// the GL surface.
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public void setFixedSize(int width, int height) {
				fixedSize[0] = width;
				fixedSize[1] = height;
			}
		};
		activity.mGLView = new DemoGLSurfaceView(activity) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
		// Gives the view a 480x640 size, which switchToLowRes halves to 240x320.
		activity.mGLView.layout(0, 0, 480, 640);
		command(9);
		assertArrayEquals(new int[] {240, 320}, fixedSize);
	}

	@Test
	public void menuKeyGoesToTheEngineAndOtherKeysToTheActivity() {
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertFalse(activity.isFinishing());
		// Activity's default onKeyUp handles back only for a tracked, uncancelled event, which is
		// why FLAG_TRACKING is set; handling it finishes the activity.
		KeyEvent back = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING);
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unknownCommandIsDroppedAndCleared() {
		CameraLayer preview = activity.mPreview;
		// 5 is not a known command: it is cleared, and the preview, camera state and layout stay
		// as they were.
		command(5);
		assertEquals(0, activity.cbValue);
		assertSame(preview, activity.mPreview);
		assertFalse(activity.cameraOn);
		assertPreviewOverlayAd();
	}

	@Test
	public void progressTaskReturnsTrue() throws Exception {
		// get() waits for the task to finish and returns its result.
		assertTrue(activity.new ProgressTask().execute(activity).get());
	}
}
