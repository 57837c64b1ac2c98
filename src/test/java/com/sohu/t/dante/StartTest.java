/*
 * Checks the launch flow under Robolectric. On the first run the splash screen hands over to
 * NotiveGuideActivity and then to the camera, and on later runs it goes straight to the camera.
 * The splash starts nothing while the user is away from it. splash() drives one launch and returns
 * the intent it started. The first test reloads the shared Config state with Config.init() to act
 * as a second start.
 */
package com.sohu.t.dante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sohu.t.dante.camera.CameraActivity;
import com.sohu.t.dante.camera.StartActivity;
import com.sohu.t.dante.xj.NotiveGuideActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Builds StartActivity from the package's launch intent and runs it through setup. The first
	 * idle runs only work that is already due, so the null check proves nothing starts at once.
	 * idleFor then moves the looper clock 1500 ms to fire the delayed hand-off, after which the
	 * activity must be finishing. getNextStartedActivity also removes the intent it returns.
	 */
	private Intent splash() {
		Context app = RuntimeEnvironment.getApplication();
		Activity start = Robolectric.buildActivity(StartActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(start).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(start.isFinishing());
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void firstStartShowsGuideThenCameraAndLaterStartsGoStraightToCamera() {
		assertTrue(App.getInstance().isInited());
		Intent next = splash();
		assertEquals(NotiveGuideActivity.class.getName(), next.getComponent().getClassName());
		// help_camera reads true when absent, so false here means the first launch has already
		// stored the guide as seen, before the guide is even used.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE)
				.getBoolean("help_camera", true));

		Activity guide = Robolectric.buildActivity(NotiveGuideActivity.class, next).setup().get();
		// Three taps on the first three backgrounds must bring view_bg6 on screen. Its tap starts
		// CameraActivity and finishes the guide.
		guide.findViewById(R.id.view_bg1).performClick();
		guide.findViewById(R.id.view_bg2).performClick();
		guide.findViewById(R.id.view_bg3).performClick();
		assertTrue(guide.findViewById(R.id.view_bg6).isShown());
		guide.findViewById(R.id.view_bg6).performClick();
		assertEquals(CameraActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// the app is started again: the flag is read back from the preferences
		Config.isFirstUseCamera = true;
		// The static flag was set back to true just above, so a camera hand-off after init can
		// only come from the false value stored by the first run.
		Config.init();
		assertEquals(CameraActivity.class.getName(), splash().getComponent().getClassName());
	}

	@Test
	public void leavingTheSplashOpensNothingUntilTheUserComesBack() {
		Context app = RuntimeEnvironment.getApplication();
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		// Pausing and stopping before the 1500 ms delay runs out must stop the hand-off. After
		// restart and resume, a fresh 1500 ms wait is what starts the next screen.
		start.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(shadowOf(start.get()).getNextStartedActivity());
		start.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNotNull(shadowOf(start.get()).getNextStartedActivity());
		assertTrue(start.get().isFinishing());
	}
}
