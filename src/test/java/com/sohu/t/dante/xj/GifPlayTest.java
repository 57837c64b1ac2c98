/*
 * Opens the GIF play screen on a GIF file URI under Robolectric, with ShadowImagePageWebView
 * standing in for the web view's shadow, and waits until the screen has loaded an HTML page into
 * its web view. The tests then read that page, tap next to reach the share screen, feed a file
 * that is not a GIF, and send keys to check when the screen closes.
 */
package com.sohu.t.dante.xj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.sohu.t.api.GifWebView;
import com.sohu.t.dante.R;
import com.sohu.t.dante.ShareActivity;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.stubs.ShadowImagePageWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Playing a GIF file in the web view, and what follows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowImagePageWebView.class)
public class GifPlayTest {

	/**
	 * Starts the screen with the file as intent data and polls for up to 20 s, idling the main
	 * looper every 20 ms, until loadDataWithBaseURL has been called; a final idle runs what that
	 * load posted. It returns even if nothing loaded, leaving the asserts to fail.
	 */
	private DanteGifPlayActivity play(File file) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DanteGifPlayActivity.class)
				.setData(Uri.fromFile(file));
		DanteGifPlayActivity activity = Robolectric.buildActivity(DanteGifPlayActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf((GifWebView) activity.findViewById(R.id.imageViewGif));
		long end = System.currentTimeMillis() + 20000;
		while (web.getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void playShowsTheGifPageAndNextSharesItKeepingTheFile() throws Exception {
		// The space in the name checks that the page holds the URI as Uri.fromFile encodes it,
		// then HTML-escaped.
		File gif = new File(Files.createTempDirectory("gifplay").toFile(), "a b.gif");
		ImageIO.write(new BufferedImage(1200, 40, BufferedImage.TYPE_INT_RGB), "gif", gif); // wider than the screen
		DanteGifPlayActivity activity = play(gif);

		GifWebView web = (GifWebView) activity.findViewById(R.id.imageViewGif);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The page must hold an img tag whose src attribute is exactly that escaped URI.
		assertTrue(page, page.contains("<img ") && page.contains(" src=\"" + TextUtils.htmlEncode(Uri.fromFile(gif).toString()) + "\""));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.btn_next_step_gifPlay).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
		// Next passes on the same URI; isdelete is read with a default of true, so false here
		// proves it was set to false.
		assertEquals(Uri.fromFile(gif), next.getData());
		assertFalse(next.getBooleanExtra("isdelete", true));
		assertEquals(MaintainStatusData.FileType.TYPE_IMAGE, next.getSerializableExtra("share_upload_type"));
		// Going on to share also closes the play screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFileThatCannotLoadClosesTheScreenWithItsToast() throws Exception {
		File broken = new File(Files.createTempDirectory("gifplay").toFile(), "broken.gif");
		// Text under a .gif name makes the load fail.
		Files.write(broken.toPath(), "not a picture".getBytes("US-ASCII"));
		DanteGifPlayActivity activity = play(broken);

		// A failed load finishes the screen and shows the fixed toast text.
		assertTrue(activity.isFinishing());
		assertEquals("加载失败!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aKeyOtherThanBackKeepsTheScreen() throws Exception {
		File gif = new File(Files.createTempDirectory("gifplay").toFile(), "a.gif");
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "gif", gif);
		DanteGifPlayActivity activity = play(gif);
		// Volume up is passed over and the screen stays; only the back key finishes it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
