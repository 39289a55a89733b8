/*
 * Drives FullscreenActivity under Robolectric by playing the page's part: it calls the web view
 * client's callbacks with chosen URLs and calls the JavaScript interface registered as jsObject
 * directly. Accounts land in CookieDatabase and the current e-mail in shared preferences, and the
 * tests read both back through stored and currentUser. The static helpers loadTimeline, signIn,
 * stored and clickDialog are also used by ChooseAccountActivityTest. getLogin stored nothing when
 * no page had loaded, so signIn loads the timeline before reporting the account.
 */
package tw.zalsatra.simplegooglelocationhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The main screen, started from the launcher; the test plays the page's part. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

	/**
	 * The URL launch loads first; the callbacks and cookies in these tests use it.
	 */
	static final String TIMELINE = "https://www.google.com/maps/timeline";
	private FullscreenActivity activity;
	private WebView web;
	private WebViewClient client;
	/**
	 * The object registered with the web view as jsObject; calling its methods stands in for the
	 * page's script.
	 */
	private FullscreenActivity.JsObject page;

	@Before
	public void launch() throws Exception {
		activity = (FullscreenActivity) Launcher.launch();
		web = activity.findViewById(R.id.webview);
		client = shadowOf(web).getWebViewClient();
		page = (FullscreenActivity.JsObject) shadowOf(web).getJavascriptInterface("jsObject");
	}

	/** The timeline starts loading and finishes, as the page reports it to the web view's client. */
	static void loadTimeline(WebView web) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Order matters: started shows the loading dialog, and finished then dismisses it and
		// shows the footer.
		client.onPageStarted(web, TIMELINE, null);
		client.onPageFinished(web, TIMELINE);
	}

	private void loadTimeline() {
		loadTimeline(web);
	}

	/** The timeline loads with the account's session cookie and the page reports who is signed in. */
	static void signIn(FullscreenActivity activity, String email, String name) {
		WebView web = activity.findViewById(R.id.webview);
		// Set before the load so the account stores SID=<email> as its cookie.
		CookieManager.getInstance().setCookie(TIMELINE, "SID=" + email);
		// Loading first matters, since getLogin stored nothing when no page had loaded.
		loadTimeline(web);
		((FullscreenActivity.JsObject) shadowOf(web).getJavascriptInterface("jsObject")).getLogin(email, name);
	}

	private void signIn(String email, String name) {
		signIn(activity, email, name);
	}

	/** One column of the stored account, or null when it is not stored. */
	static String stored(Context context, String email, String column) {
		CookieDatabase database = new CookieDatabase(context);
		try (Cursor cursor = database.getReadableDatabase().query(CookieDatabase.COOKIES,
				new String[] { column }, "email=?", new String[] { email }, null, null, null)) {
			// Integer columns come back as text, so edited reads "1"; no matching row gives null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			// Closes the helper on every call so no connection stays open between checks.
			database.close();
		}
	}

	private String stored(String email, String column) {
		return stored(activity, email, column);
	}

	private String currentUser() {
		// Mode 0 is private; the preferences file and its key are both named currentUser.
		return activity.getSharedPreferences("currentUser", 0).getString("currentUser", null);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs what the click posted, such as dialogs or toasts, before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickDialog(AlertDialog dialog, int button) {
		// Relies on the dialog already being shown, as getButton returns null before it is
		// created; the idle lets the button's handler finish.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void chooseMenuItem(int id) {
		click(R.id.MoreButton);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener with the item found by id instead of tapping the popup's
		// view.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLoadsTimelineWithLoadingDialog() {
		assertEquals(TIMELINE, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		client.onPageStarted(web, TIMELINE, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void timelineFinishedShowsFooterAndAsksForLogin() {
		client.onPageStarted(web, TIMELINE, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		client.onPageFinished(web, TIMELINE);
		assertFalse(loading.isShowing());
		assertEquals(View.VISIBLE, visibility(R.id.footer));
		assertEquals(View.GONE, visibility(R.id.footer2));
		// Once finished, the activity asks the page who is signed in by loading a javascript: URL
		// that calls back into jsObject.getLogin.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:jsObject.getLogin("));
	}

	@Test
	public void getLoginStoresAccountAndCurrentUser() {
		signIn("a@example.com", "Alice");
		assertEquals("Alice", stored("a@example.com", "name"));
		assertEquals("SID=a@example.com", stored("a@example.com", "cookie"));
		assertTrue(Long.parseLong(stored("a@example.com", "timestamp")) > 0);
		assertEquals("a@example.com", currentUser());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\na@example.com"));
	}

	@Test
	public void getLoginRefusesOtherPagesAndAccountsAndKeepsEditedName() {
		page.getLogin("a@example.com", "Alice");
		// No page has loaded yet, so this report is ignored.
		assertNull(stored("a@example.com", "name"));

		signIn("a@example.com", "Alice");
		CookieDatabase database = new CookieDatabase(activity);
		// Fakes a rename: a changed name with edited set to 1.
		database.getWritableDatabase().execSQL("update cookies set name='Ally', edited=1");
		database.close();
		page.getLogin("a@example.com", "Alice");
		// Because edited is 1, the page's name Alice does not overwrite Ally.
		assertEquals("Ally", stored("a@example.com", "name"));
		assertEquals("1", stored("a@example.com", "edited"));

		page.getLogin("b@example.com", "Bob");
		assertNull(stored("b@example.com", "name"));
		// A different e-mail while Alice is current is neither stored nor made current.
		assertEquals("a@example.com", currentUser());
	}

	@Test
	public void languageMenuReadsOptionsAndSelectedOne() throws Exception {
		page.getLanguageMenu("<select><option value=\"en\">English</option>"
				+ "<option value=\"zh-TW\" selected=\"selected\">Chinese</option></select>");
		// Option values and titles are kept in page order, and the selected option's value becomes
		// current.
		assertEquals(Arrays.asList("en", "zh-TW"), field("mLanguageValueList"));
		assertEquals(Arrays.asList("English", "Chinese"), field("mLanguageTitleList"));
		assertEquals("zh-TW", field("mCurrentLanguage"));
	}

	private Object field(String name) throws Exception {
		// Reads a private field by name, so renaming that field breaks this test only at run time.
		Field field = FullscreenActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	@Test
	public void signInPageForgetsUserWarnsOnceAndOffersSwitch() {
		String signInPage = "https://accounts.google.com/ServiceLogin?continue=" + TIMELINE;
		// With no one signed in, footer2 stays hidden, and the dialog shown is answered with its
		// positive button.
		client.onPageFinished(web, signInPage);
		assertEquals(View.GONE, visibility(R.id.footer2));
		clickDialog(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		signIn("a@example.com", "Alice");
		// Starting a sign-in page under google.com/accounts clears every cookie.
		client.onPageStarted(web, "https://www.google.com/accounts/ServiceLogin?service=x", null);
		assertFalse(CookieManager.getInstance().hasCookies());
		client.onPageFinished(web, signInPage);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.loginWarning), shadowOf(warning).getMessage());
		client.onPageFinished(web, signInPage);
		// A second finished sign-in page shows no new warning.
		assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(currentUser());
		// The current user is forgotten and footer2 appears, offering a switch.
		assertEquals(View.VISIBLE, visibility(R.id.footer2));
	}

	@Test
	public void sslErrorIsNamedAndNeverProceeds() {
		final StringBuilder answers = new StringBuilder();
		// Records each answer so the test can see that proceed is never called.
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				answers.append("proceed ");
			}

			@Override
			public void cancel() {
				answers.append("cancel ");
			}
		};
		SslCertificate certificate = new SslCertificate("example.com", "CA", new Date(), new Date());
		client.onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, certificate, TIMELINE));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The certificate has expired. The page will not be loaded.", shadowOf(dialog).getMessage());
		// The positive button here and the negative button below both end in cancel.
		clickDialog(dialog, DialogInterface.BUTTON_POSITIVE);
		client.onReceivedSslError(web, handler, new SslError(SslError.SSL_IDMISMATCH, certificate, TIMELINE));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("The certificate Hostname mismatch."));
		clickDialog(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Two errors give two cancels and no proceed.
		assertEquals("cancel cancel ", answers.toString());
	}

	@Test
	public void footerButtonsTogglePanelOpenMenuAndChooser() {
		loadTimeline();
		click(R.id.dateButton);
		// The date button runs the page's toggleLeftSide through a javascript: URL.
		assertEquals("javascript:toggleLeftSide();", shadowOf(web).getLastLoadedUrl());
		click(R.id.MoreButton);
		assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
		click(R.id.UserSwitchButton);
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ChooseAccountActivity.class.getName(), chooser.intent.getComponent().getClassName());
		// The chooser is started for a result with request code 1000.
		assertEquals(1000, chooser.requestCode);
	}

	@Test
	public void menuOpensWebRefreshesManagesUsersAndShowsLogin() {
		loadTimeline();
		chooseMenuItem(R.id.goToWeb);
		// This local hides the web field; this.web below is the view.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse(TIMELINE), web.getData());

		chooseMenuItem(R.id.refresh);
		assertEquals(1, shadowOf(this.web).getReloadInvocations());

		chooseMenuItem(R.id.userManager);
		assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		Dialog before = ShadowDialog.getLatestDialog();
		chooseMenuItem(R.id.showCurrentLogin);
		// With no login reported yet, nothing is shown.
		assertSame(before, ShadowDialog.getLatestDialog());
		// Accepted because loadTimeline ran above.
		page.getLogin("a@example.com", "Alice");
		chooseMenuItem(R.id.showCurrentLogin);
		// The message is the e-mail, a newline, then the name.
		assertEquals("a@example.com\nAlice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void logoutAsksThenForgetsAccount() {
		signIn("a@example.com", "Alice");
		chooseMenuItem(R.id.logout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		clickDialog(confirm, DialogInterface.BUTTON_NEGATIVE);
		// The negative button keeps the account.
		assertEquals("Alice", stored("a@example.com", "name"));

		chooseMenuItem(R.id.logout);
		clickDialog(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(stored("a@example.com", "name"));
		assertFalse(CookieManager.getInstance().hasCookies());
		assertEquals(View.GONE, visibility(R.id.footer));
		// Logging out also loads the sign-out URL.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.google.com/accounts/Logout"));
	}

	/** On a device the web view's provider takes its frame from the screen; here the test gives it. */
	private void giveWebViewItsFrame() {
		web.new PrivateAccess().super_setFrame(0, 0, 320, 400);
	}

	@Test
	public void captureSavesJpegThenSharesViewsAndDeletes() {
		loadTimeline();
		giveWebViewItsFrame();
		click(R.id.captureButton);
		File[] files = new File(activity.getFilesDir(), "LocationHistory").listFiles();
		assertEquals(1, files.length);
		File image = files[0];
		// Eight digits, an underscore, six digits, then .jpg.
		assertTrue(image.getName().matches("\\d{8}_\\d{6}\\.jpg"));
		assertEquals(activity.getString(R.string.fileSaveIn) + image.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(image.getAbsolutePath(), ((TextView) dialog.findViewById(R.id.imageTitle)).getText().toString());

		clickDialog(dialog, DialogInterface.BUTTON_POSITIVE);
		// The started intent is a chooser; the send intent it offers sits in EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// A content URI under the app's package authority with path LocationHistory/<name>, not a
		// file path.
		assertEquals("content://tw.zalsatra.simplegooglelocationhistory/LocationHistory/" + image.getName(),
				send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals(activity.getString(R.string.shareString), send.getStringExtra(Intent.EXTRA_TEXT));

		clickDialog(dialog, DialogInterface.BUTTON_NEUTRAL);
		Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(send.getParcelableExtra(Intent.EXTRA_STREAM), view.getData());
		// The read grant lets the viewing app open the content URI.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		clickDialog(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Delete asks first; the confirmation's positive button removes the file.
		clickDialog(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(image.exists());
		assertEquals(image.getAbsolutePath() + activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captureThatCannotBeWrittenSaysSo() throws Exception {
		loadTimeline();
		giveWebViewItsFrame();
		// A plain file takes the directory's name, so saving the image into it fails.
		assertTrue(new File(activity.getFilesDir(), "LocationHistory").createNewFile());
		click(R.id.captureButton);
		assertEquals(activity.getString(R.string.shareError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void enterInUrlFieldLoadsTypedUrl() {
		EditText text = activity.findViewById(R.id.text);
		text.setText("https://example.com/");
		// A single Enter key-down loads the field's text as typed.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.doubleConfirmBackKey), ShadowToast.getTextOfLatestToast());
		// Waiting the full two seconds makes the next press count as a first press again, so it
		// does not finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// A press right after that one leaves.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void chooserResultsStartNewSignInOrSwitchAccount() {
		signIn("a@example.com", "Alice");
		click(R.id.UserSwitchButton);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, 1000, null);
		// Result 1000 clears cookies, hides the footer and reloads the timeline for a new sign-in.
		assertFalse(CookieManager.getInstance().hasCookies());
		assertEquals(View.GONE, visibility(R.id.footer));
		assertEquals(TIMELINE, shadowOf(web).getLastLoadedUrl());

		Intent result = new Intent().putExtra("cookie", "SID=b; HSID=c").putExtra("email", "b@example.com");
		shadowOf(activity).receiveResult(chooser, 1001, result);
		// Result 1001 sets the returned cookie string for the timeline before reloading it.
		assertEquals("SID=b; HSID=c", CookieManager.getInstance().getCookie(TIMELINE));
		assertEquals(TIMELINE, shadowOf(web).getLastLoadedUrl());
	}
}
