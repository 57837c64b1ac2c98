/*
 * Drives SettingActivity's update check against StubServer, with each test setting the version
 * file through setVersionRemote. checkUpdate() taps the update button and waits until the progress
 * dialog closes. updateDialog() then tells an offer dialog apart from that progress dialog. Each
 * outcome is read from the latest alert dialog or toast.
 */
package com.sohu.t.dante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sohu.t.dante.http.Http;
import com.sohu.t.stubs.server.StubServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.http.HttpHost;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Settings -> check for update, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	@BeforeClass
	public static void server() {
		StubServer.ensureStarted();
	}

	/** The server other tests share offers the app's own version again. */
	@AfterClass
	public static void offerTheAppsVersion() throws Exception {
		StubServer.setVersionRemote("1.0", "http://service.example/download/paike.apk", "");
	}

	private SettingActivity checkUpdate() throws Exception {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		activity.findViewById(R.id.btn_update).performClick();
		// Polls up to 750 times at 20 ms, about 15 seconds, idling the main looper each round so a
		// result posted back to the main thread can dismiss the dialog. The assertion after the
		// loop fails if the dialog is still open.
		for (int i = 0; i < 750 && activity.progressDialog.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(activity.progressDialog.isShowing());
		return activity;
	}

	private static AlertDialog updateDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is a subclass of AlertDialog and is recorded too. So when it is the
		// latest dialog, no offer was shown and null is returned.
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	@Test
	public void newerVersionOnTheServerIsOffered() throws Exception {
		StubServer.setVersionRemote("99.1", "http://service.example/download/paike.apk", "faster upload");
		SettingActivity activity = checkUpdate();
		AlertDialog dialog = updateDialog();
		// The message is new_version formatted with the server's version, then a newline, then the
		// server's description. No toast may appear.
		assertEquals(activity.getString(R.string.new_version, "99.1") + "\nfaster upload", shadowOf(dialog).getMessage().toString());
		assertNull(ShadowToast.getLatestToast());
		// StubServer's admin query reports the scheme the version file was fetched with, which
		// must be https.
		assertEquals("https", StubServer.admin("scheme?path=/paike/version.json"));
	}

	@Test
	public void sameVersionTellsThereIsNone() throws Exception {
		// Offering exactly Config.getVersion() counts as no update: no dialog, only the
		// no_new_version toast.
		StubServer.setVersionRemote(Config.getVersion(), "http://service.example/download/paike.apk", "");
		SettingActivity activity = checkUpdate();
		assertNull(updateDialog());
		assertEquals(activity.getString(R.string.no_new_version), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableWithoutNetworkSaysDisconnected() throws Exception {
		StubServer.setVersionRemote("99.1", "http://service.example/download/paike.apk", "");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are reported disconnected, so the app sees no network at all.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
		}
		// nothing answers without a network: requests go to a port nobody listens on
		int port;
		// Port 0 asks for a free loopback port. The socket closes at the end of the try block,
		// leaving that port with no listener, so connections to it are refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		// Routing Http's requests through the dead port makes the fetch fail. The check must then
		// end in the dis_connected toast and no dialog.
		Http.setProxy(new HttpHost("localhost", port));
		SettingActivity activity = checkUpdate();
		assertNull(updateDialog());
		assertEquals(activity.getString(R.string.dis_connected), ShadowToast.getTextOfLatestToast());
	}
}
