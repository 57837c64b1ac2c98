/*
 * Drives sign-in, account binding and logout through real activities under Robolectric. It talks
 * to StubServer, which is started once for the class with one registered account, and each test
 * starts logged out with no cached accounts. The helpers cover three entry paths: login types into
 * LoginActivity, signIn sets Config's credentials directly, and accounts opens AccountActivity
 * once its list has loaded. Background work is awaited with ShareTestUtil.waitUntil. Results are
 * read from toasts, started intents, dialogs and Config.
 */
package com.sohu.t.dante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.camera.NoSearchActivity;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.stubs.server.StubServer;

import org.apache.http.HttpHost;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in, the third-party accounts list, bind and unbind, log out, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The default login endpoint; it is put in any intent that does not already carry LOGIN_URL.
	 */
	private static final String LOGIN_URL = "http://api.example/account/verify_credentials.json";

	@BeforeClass
	public static void server() throws Exception {
		StubServer.ensureStarted();
		StubServer.addAccountRemote("alice", "secret");
	}

	@Before
	public void loggedOut() {
		// Login state and the account list are static and outlive a test, so both are cleared
		// before each one.
		Config.logout();
		AccountManager.clear();
	}

	/**
	 * Builds LoginActivity with the weibo login type from the given intent or a new one, fills
	 * both fields and clicks login. The request finishes on a background task, so callers wait for
	 * its result.
	 */
	private LoginActivity login(LoginActivity.LoginAction action, Intent extra, String passport, String password) throws Exception {
		Intent intent = extra == null ? new Intent() : extra;
		// setClass needs a Context, so a throwaway Activity supplies one.
		intent.setClass(Robolectric.buildActivity(Activity.class).get(), LoginActivity.class);
		intent.putExtra(LoginActivity.LOGIN_TYPE, LoginActivity.LoginType.LOGIN_TYPE_WEIBO);
		intent.putExtra(LoginActivity.LOGIN_ACTION, action);
		// An intent started from the menu may already carry its own LOGIN_URL; that value is kept.
		if (!intent.hasExtra(LoginActivity.LOGIN_URL)) {
			intent.putExtra(LoginActivity.LOGIN_URL, LOGIN_URL);
		}
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.passport)).setText(passport);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
		return activity;
	}

	private static void signIn() {
		Config.passportWeibo = "alice";
		Config.passwordWeibo = "secret";
		// Sets the credentials in Config directly and resets authorization, which skips the login
		// screen.
		Config.resetAuthorization();
	}

	@Test
	public void rightPairLogsInAndIsKeptAcrossARestart() throws Exception {
		LoginActivity activity = login(LoginActivity.LoginAction.LOGIN_ACTION_FINISH, null, "alice", "secret");
		// The activity finishes only after the login succeeds, so waiting for isFinishing waits
		// for the server's answer.
		ShareTestUtil.waitUntil(activity::isFinishing);
		assertEquals(activity.getString(R.string.login_seccess), ShadowToast.getTextOfLatestToast());
		assertTrue(Config.isLogin());
		assertEquals("alice", Config.passportWeibo);
		// A weibo login also fills the album passport with the same value.
		assertEquals("alice", Config.passportXiangce);
		// Blanking the in-memory fields before init shows that the login is read back from
		// storage.
		Config.passportWeibo = Config.passwordWeibo = "";
		Config.init();
		assertTrue(Config.isLogin());
	}

	@Test
	public void signInFromTheMenuSendsTheCredentialsOverHttps() throws Exception {
		NoSearchActivity menu = Robolectric.buildActivity(NoSearchActivity.class).setup().get();
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		// The intent the menu started is reused, so the LOGIN_URL it carries is the one that gets
		// used.
		LoginActivity activity = login(LoginActivity.LoginAction.LOGIN_ACTION_FINISH, shadowOf(menu).getNextStartedActivity(), "alice", "secret");
		ShareTestUtil.waitUntil(activity::isFinishing);
		assertTrue(Config.isLogin());
		// The server's admin call reports the scheme used on a path; both the credential check and
		// the follow-up call must have used https.
		assertEquals("https", StubServer.admin("scheme?path=/account/verify_credentials.json"));
		assertEquals("https", StubServer.admin("scheme?path=/checkUser/updateRela.json"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginActivity activity = login(LoginActivity.LoginAction.LOGIN_ACTION_FINISH, null, "alice", "wrong");
		// A failed login does not finish the activity, so the test waits for the toast instead.
		ShareTestUtil.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("帐号或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(Config.isLogin());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emptyFieldsAreRefusedBeforeSending() throws Exception {
		LoginActivity activity = login(LoginActivity.LoginAction.LOGIN_ACTION_FINISH, null, "", "secret");
		assertEquals(activity.getString(R.string.passport_tishi), ShadowToast.getTextOfLatestToast());
		activity = login(LoginActivity.LoginAction.LOGIN_ACTION_FINISH, null, "alice", "");
		assertEquals(activity.getString(R.string.password_tishi), ShadowToast.getTextOfLatestToast());
		// No HTTP task may have been queued, because the empty-field checks stop the login before
		// any request.
		assertTrue(TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_SIMPLE).isEmpty());
	}

	@Test
	public void signInToShareOpensTheShareScreen() throws Exception {
		Intent intent = new Intent();
		intent.setData(Uri.parse("file:///sdcard/a.jpg"));
		intent.putExtra(LoginActivity.LOGIN_CONTENT_TYPE, MaintainStatusData.FileType.TYPE_IMAGE);
		LoginActivity activity = login(LoginActivity.LoginAction.LOGIN_ACTION_SHARE, intent, "alice", "secret");
		ShareTestUtil.waitUntil(activity::isFinishing);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// A share login must open ShareActivity with the same data and upload type.
		assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Uri.parse("file:///sdcard/a.jpg"), next.getData());
		assertEquals(MaintainStatusData.FileType.TYPE_IMAGE, next.getSerializableExtra("share_upload_type"));
	}

	@Test
	public void bindingAnAlbumAccountKeepsItsPassportAsTyped() throws Exception {
		// a user of its own, as the server keeps what is bound
		StubServer.addAccountRemote("carol", "pw3");
		StubServer.addAccountRemote("bob@album.example", "pw2");
		Config.passportWeibo = "carol";
		Config.passwordWeibo = "pw3";
		Config.resetAuthorization();
		Intent intent = new Intent(Robolectric.buildActivity(Activity.class).get(), LoginActivity.class);
		intent.putExtra(LoginActivity.LOGIN_TYPE, LoginActivity.LoginType.LOGIN_TYPE_XIANGCE);
		intent.putExtra(LoginActivity.LOGIN_ACTION, LoginActivity.LoginAction.LOGIN_ACTION_FINISH);
		intent.putExtra(LoginActivity.LOGIN_URL, LOGIN_URL);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.passport)).setText("bob@album.example");
		((EditText) activity.findViewById(R.id.password)).setText("pw2");
		activity.findViewById(R.id.btn_login).performClick();
		// After binding, the album passport must hold the typed value unchanged.
		ShareTestUtil.waitUntil(activity::isFinishing);
		assertEquals(activity.getString(R.string.binding_seccess), ShadowToast.getTextOfLatestToast());
		assertEquals("bob@album.example", Config.passportXiangce);
	}

	private AccountActivity accounts() throws Exception {
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// isRefreshed turns true when the list fetch is done; idling the main looper then runs the
		// UI updates that were posted.
		ShareTestUtil.waitUntil(() -> AccountManager.getInstance().isRefreshed);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String state(AccountActivity activity, int row) {
		ListView list = (ListView) activity.findViewById(R.id.account_list);
		// A null convertView makes getView build a fresh row from the adapter's current data.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.account_state)).getText().toString();
	}

	@Test
	public void bindThroughTheWebPageThenUnbind() throws Exception {
		signIn();
		AccountActivity activity = accounts();
		ListView list = (ListView) activity.findViewById(R.id.account_list);
		// Three accounts come from the server, and row 0 starts unbound.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.btn_binding), state(activity, 0));

		// bind: the row opens the service's page; the page ends at the callback URL
		shadowOf(list).performItemClick(0);
		// Clicking an unbound row starts WebActivity for a result, with the service's page as its
		// data.
		Intent web = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		WebView view = (WebView) page.findViewById(R.id.webview);
		// The callback URL must carry the same appId the page was opened with.
		String appId = Uri.parse(web.getDataString()).getQueryParameter("appId");
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://service.example/thirdparty/callback?appId=" + appId + "&nick=alice_wb");
		ShareTestUtil.waitUntil(page::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		// The two activities are built separately, so the page's result is handed to
		// AccountActivity by hand.
		shadowOf(activity).receiveResult(web, Activity.RESULT_OK, shadowOf(page).getResultIntent());
		assertEquals("alice_wb", state(activity, 0));

		// unbind: confirm, then cancelOauth
		shadowOf(list).performItemClick(0);
		// Clicking a bound row asks for confirmation first; the positive button starts the unbind.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Unbinding runs in the background, so the test waits until row 0 is no longer in the
		// binding list.
		ShareTestUtil.waitUntil(() -> !AccountManager.getInstance().isInBindingList(0));
		assertEquals(activity.getString(R.string.btn_binding), state(activity, 0));
	}

	@Test
	public void bindingPageClosedWhileWaitingTakesItsDialogAlong() throws Exception {
		signIn();
		AccountActivity activity = accounts();
		shadowOf((ListView) activity.findViewById(R.id.account_list)).performItemClick(1);
		Intent web = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, web).setup();
		WebView view = (WebView) page.get().findViewById(R.id.webview);
		// Loading the callback URL starts the bind request and shows a waiting dialog.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://service.example/thirdparty/callback?appId=2&nick=alice_qq");
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		// Destroying the page must dismiss its dialog, while the bind it started still completes.
		page.pause().stop().destroy(); // e.g. rotated
		assertFalse(waiting.isShowing());
		ShareTestUtil.waitUntil(() -> AccountManager.getInstance().isInBindingList(1));
	}

	@Test
	public void accountsListWithoutNetworkSaysSo() throws Exception {
		signIn();
		// HTTP is routed through localhost port 1, so the account list fetch fails.
		Http.setProxy(new HttpHost("localhost", 1));
		Robolectric.buildActivity(AccountActivity.class).setup();
		// A ProgressDialog is also an AlertDialog, so the wait passes over it and stops at the
		// error dialog.
		ShareTestUtil.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("加载失败，请检查网络设置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed fetch leaves isRefreshed false.
		assertFalse(AccountManager.getInstance().isRefreshed);
	}

	@Test
	public void logoutForgetsTheAccountAndTheQueue() throws Exception {
		signIn();
		// The config is saved first, so logout has a stored login to clear.
		DB.saveConfig();
		MaintainStatusData queued = new MaintainStatusData();
		queued.taskName = "queued";
		queued.uploadType = MaintainStatusData.FileType.TYPE_IMAGE;
		// One queued upload task, to show that logout drops pending maintain tasks.
		TaskManager.postMaintainTask(queued);
		assertEquals(1, TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN).size());
		Config.logout();
		assertFalse(Config.isLogin());
		assertTrue(TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN).isEmpty());
		// init reads the stored config back, and it must no longer hold a login.
		Config.init();
		assertFalse(Config.isLogin());
	}
}
