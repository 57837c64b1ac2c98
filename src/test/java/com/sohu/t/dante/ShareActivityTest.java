/*
 * Opens ShareActivity on media files written by ShareTestUtil for a fresh StubServer user. It
 * checks what a send puts through the maintain upload queue: text, the chosen app accounts,
 * location and, for video, the review poll. Other tests cover refusals that queue nothing, the
 * 140-character limit, an account added from the screen, and speech inserted at the cursor. setUp
 * signs in before each test, and tearDown stops the app's background threads so no task outlives
 * its test.
 */
package com.sohu.t.dante;

import static com.sohu.t.dante.ShareTestUtil.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.t.dante.camera.CameraActivity;
import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.MaintainStatusData.FileType;
import com.sohu.t.dante.http.MaintainStatusData.UploadState;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.http.HttpHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The share screen: text, accounts, location, voice, send -> the upload queue and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	@Before
	public void setUp() throws Exception {
		login();
	}

	@After
	public void tearDown() {
		exitApp();
	}

	/**
	 * Account icons arrive asynchronously, so this waits until the row holds icons children: one
	 * per bound account plus the add button.
	 */
	private ShareActivity open(File f, FileType type, int icons) {
		ShareActivity a = Robolectric.buildActivity(ShareActivity.class, shareIntent(f, type, true)).setup().get();
		LinearLayout row = a.findViewById(R.id.icon_lyt);
		waitUntil(() -> row.getChildCount() == icons);
		return a;
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void photoWithTextIsUploadedToBothAccountsThenTheSourceIsDeleted() throws Exception {
		// Both app ids are bound before the screen opens, so both accounts show and the upload's
		// appids reads "1,2".
		bind("1");
		bind("2");
		File f = photo("DCIM/share1.png", 200);
		byte[] bytes = Files.readAllBytes(f.toPath());
		ShareActivity a = open(f, FileType.TYPE_IMAGE, 3); // two account icons and the add button
		((EditText) a.findViewById(R.id.send_text)).setText("hello 你好");
		a.findViewById(R.id.send_btn).performClick();
		// Sending returns to the camera screen at once, and the upload carries on in the queue.
		assertEquals(CameraActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		// shareIntent passed delete=true, so once the queue drains the server has the bytes and
		// the source file is gone.
		waitUntil(() -> queue().isEmpty());
		JSONObject up = uploads().getJSONObject(0);
		assertEquals("hello 你好", up.getString("status"));
		assertEquals("1,2", up.getString("appids"));
		assertArrayEquals(bytes, serverFile(up));
		assertFalse(f.exists());
	}

	@Test
	public void videoIsUploadedThenReviewedUntilTheStandInPassesIt() throws Exception {
		bind("1");
		File f = video("DCIM/clip.mp4", 30000);
		ShareActivity a = open(f, FileType.TYPE_VIDEO, 2);
		a.findViewById(R.id.send_btn).performClick();
		// After uploading, a video stays at the head of the queue in STATE_EXAMINE, and its file
		// is kept, until it is reviewed.
		waitUntil(() -> head().getStatusData().state == UploadState.STATE_EXAMINE);
		String videoId = head().getStatusData().videoId;
		assertEquals(videoId, uploads().getJSONObject(0).getString("videoId"));
		assertTrue(f.exists());

		// Marking the video reviewed at the server lets the next poll take the task off the queue.
		com.sohu.t.stubs.server.StubServer.setReviewRemote(videoId, "1");
		com.sohu.t.dante.async.ExamineVideoTask.interruptWorkThread(); // the next poll, without the minute's wait
		waitUntil(() -> queue().isEmpty());
	}

	@Test
	public void anAccountBoundFromHereSlidesInOnceItsIconIsFetched() throws Exception {
		bind("1");
		ShareActivity a = open(photo("DCIM/share6.png", 20), FileType.TYPE_IMAGE, 2);
		LinearLayout row = a.findViewById(R.id.icon_lyt);
		row.getChildAt(1).performClick(); // the add button
		Intent accounts = shadowOf(a).getNextStartedActivityForResult().intent;
		bind("2");
		AccountManager.getInstance().getAccountList().elementAt(1).status = "0"; // as its WebActivity marks it
		Http.setProxy(new HttpHost("localhost", 1)); // its icon is not fetched yet
		// The first result comes back while the icon cannot be fetched and ends only in a toast.
		// The second, sent after the proxy is cleared, adds the icon.
		shadowOf(a).receiveResult(accounts, Activity.RESULT_OK, null);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		// Advances the main looper's clock by a second so that delayed posts run before the retry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Http.setProxy(null);
		shadowOf(a).receiveResult(accounts, Activity.RESULT_OK, null);
		waitUntil(() -> row.getChildCount() == 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Once the row has three children and a second has passed, the child at index 1 is
		// visible.
		assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());
	}

	@Test
	public void moreThan140CharactersAreCutWithAWarning() throws Exception {
		bind("1");
		ShareActivity a = open(photo("DCIM/share2.png", 20), FileType.TYPE_IMAGE, 2);
		EditText text = a.findViewById(R.id.send_text);
		// A 141-character string is cut to 140 with the text_limit toast, and txt_count shows 0
		// characters left.
		text.setText(new String(new char[141]).replace('\0', 'x'));
		assertEquals(140, text.length());
		assertEquals(str(R.string.text_limit), ShadowToast.getTextOfLatestToast());
		assertEquals("0", ((TextView) a.findViewById(R.id.txt_count)).getText().toString());
		assertTrue(queue().isEmpty());
	}

	@Test
	public void sendingWithoutAnAccountOrNetworkIsRefusedAndNothingQueued() throws Exception {
		bind("1");
		ShareActivity a = open(photo("DCIM/share3.png", 20), FileType.TYPE_IMAGE, 2);
		LinearLayout row = a.findViewById(R.id.icon_lyt);
		row.getChildAt(0).performClick(); // deselects the only account
		a.findViewById(R.id.send_btn).performClick();
		assertEquals(str(R.string.no_account_select), ShadowToast.getTextOfLatestToast());

		row.getChildAt(0).performClick();
		// With the account selected again, only the network flag is cleared, so the
		// net_error_share refusal is what stops this send.
		Config.isNetEnable = false;
		a.findViewById(R.id.send_btn).performClick();
		assertEquals(str(R.string.net_error_share), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertTrue(queue().isEmpty());
	}

	@Test
	public void aLocationFixTravelsWithTheUploadAndLocationOffIsReported() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// While location is disabled, the location button shows the loc_disable alert instead of
		// locating.
		shadowOf(lm).setLocationEnabled(false);
		bind("1");
		ShareActivity a = open(photo("DCIM/share4.png", 20), FileType.TYPE_IMAGE, 2);
		a.findViewById(R.id.btn_location).performClick();
		TextView msg = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals(str(R.string.loc_disable), msg.getText().toString());

		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		a.findViewById(R.id.btn_location).performClick();
		assertTrue(a.findViewById(R.id.locating).isShown());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		// The simulated fix reaches the screen's listener, and the button turns selected once the
		// fix is taken.
		shadowOf(lm).simulateLocation(fix);
		waitUntil(() -> a.findViewById(R.id.btn_location).isSelected());

		a.findViewById(R.id.send_btn).performClick();
		waitUntil(() -> queue().isEmpty());
		JSONObject up = uploads().getJSONObject(0);
		// The coordinates reach the server as strings equal to the fix's values.
		assertEquals("39.9", up.getString("lat"));
		assertEquals("116.4", up.getString("long"));
	}

	@Test
	public void spokenTextGoesInAtTheCursorWithin140() throws Exception {
		bind("1");
		ShareActivity a = open(photo("DCIM/share5.png", 20), FileType.TYPE_IMAGE, 2);
		EditText text = a.findViewById(R.id.send_text);
		text.setText("ab cd");
		// The cursor sits after "ab", so the spoken words go in there and the cursor ends after
		// them, at 2+2=4.
		text.setSelection(2);
		speak(a, "语音");
		assertEquals("ab语音 cd", text.getText().toString());
		assertEquals(4, text.getSelectionStart());

		// 138 characters leave room for 2. Of the 4 spoken characters only the first two go in at
		// position 0, and the text_limit toast is shown.
		text.setText(new String(new char[138]).replace('\0', 'x'));
		text.setSelection(0);
		speak(a, "一二三四");
		assertEquals("一二" + new String(new char[138]).replace('\0', 'x'), text.getText().toString());
		assertEquals(str(R.string.text_limit), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the speech dialog, types words into its edit field as the recognised text and confirms
	 * with button1. The dialog must then be closed.
	 */
	private static void speak(ShareActivity a, String words) {
		a.findViewById(R.id.btn_speak).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((EditText) d.findViewById(android.R.id.edit)).setText(words);
		d.findViewById(android.R.id.button1).performClick();
		assertFalse(d.isShowing());
	}
}
