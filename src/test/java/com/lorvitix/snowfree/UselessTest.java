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
		idle(1000);
	}

	private View ad() {
		return activity.layout.getChildAt(activity.layout.getChildCount() - 1);
	}

	private boolean adRule(int verb) {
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
		idle(500);
		assertEquals(0, activity.cbValue);
		assertTrue(adRule(RelativeLayout.ALIGN_PARENT_TOP));

		controller.pause();
		command(3);
		idle(2000);
		assertEquals(3, activity.cbValue);
		assertTrue(adRule(RelativeLayout.ALIGN_PARENT_TOP));
	}
}
