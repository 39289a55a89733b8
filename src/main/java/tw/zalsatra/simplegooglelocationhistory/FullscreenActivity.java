/*
 * Hosts the Google Maps timeline page in a full-screen WebView and reshapes it for a phone through
 * injected JavaScript. onCreate loads an interstitial ad, and doInit builds the UI and loads the
 * timeline URL once the ad is closed or fails to load. When a timeline page finishes, initView
 * hides page chrome and defines toggle functions. The page then reports the signed-in account
 * through JsObject.getLogin, which stores the email, a display name and the cookie string in the
 * "cookies" table of CookieDatabase. ChooseAccountActivity returns an email and cookie that
 * changeUser loads into the CookieManager before reloading. The capture button saves a JPEG of the
 * WebView and offers share, view or delete.
 */
package tw.zalsatra.simplegooglelocationhistory;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the click listener for the four footer buttons wired in doInit; all WebView, dialog
 * and database work here runs on the UI thread except the JsObject callbacks.
 */
public class FullscreenActivity extends Activity implements View.OnClickListener
{
	/**
	 * Used both as the SharedPreferences file name and as the key under which the current email is
	 * stored.
	 */
	public static final String CURRENT_USER = "currentUser";
	/**
	 * True until the first timeline page finishes, which then swaps footer2 for footer; changeUser
	 * and logoutCurrentUser set it back so the swap happens again after a reload.
	 */
	private boolean isFirst = true;
	private ProgressDialog mLoadingDialog = null;
	private ProgressDialog mProcessDialog = null;
	/**
	 * Chosen day range, 1 to 30; selectRange uses range - 1 as the checked index.
	 */
	private int range = 1;
	private WebView mWebview = null;
	private EditText mText = null;
	private ProgressBar mProgressBar = null;
	private String range_str = "";
	/**
	 * When non-null, getLogin refuses to save a page login with a different email, so an account
	 * chosen in changeUser is not overwritten by another session.
	 */
	private String mCurrentLoginMail = null;
	private String mCurrentLoginName = null;
	/**
	 * First display name reported by the page since the last reset; stored as the name unless the
	 * row was marked edited.
	 */
	private String mCurrentName = null;
	private ArrayList<CharSequence> mLanguageTitleList = new ArrayList<CharSequence>();
	private ArrayList<CharSequence> mLanguageValueList = new ArrayList<CharSequence>();
	private String mCurrentLanguage = null;
	private static final Uri TOKEN_AUTH_URL = Uri.parse("https://www.google.com/accounts/TokenAuth");

	private AccountManager mAccountManager = null;
	private static String LOCATION_URL = "https://www.google.com/maps/timeline";
	private static String LOG_TAG = "LocationHistory";
	private String mUserAgent = null;
	private int mState = 0;
	private String mSid = null;
	private String mLsid = null;
	private Account mAccount = null;
	private Uri ISSUE_AUTH_TOKEN_URL = Uri
			.parse("https://www.google.com/accounts/IssueAuthToken?service=gaia&Session=false");
	private boolean mShowAllPointsEnabled = true;
	private AlertDialog mLoginDialog = null;
	private CookieDatabase mDatabaseHelper = null;
	private CookieManager mCookieManager = null;
	private SharedPreferences mPreference = null;
	private AlertDialog mWarningDialog = null;
	private Tracker mTracker = null;
	private ViewGroup.LayoutParams mLayoutParams = null;
	private float currentScale = 0;
	private Toast mLoginToast = null;
	private boolean isBackFirstPressed = false;
	/**
	 * Written by onPageStarted on the UI thread and read by isLocationPage from JsObject calls on
	 * the WebView's JavaScript thread, hence volatile.
	 */
	private volatile String mCurrentPageUrl = null;
	/**
	 * Created during field initialisation on the main thread, so its posted runnables run there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Clears the back-press flag; posted with a 2000 ms delay by onBackPressed.
	 */
	private Runnable removeBackKeyPressed = new Runnable()
	{
		public void run()
		{
			isBackFirstPressed = false;
		}
	};
	private InterstitialAd interstitial;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The ad unit id comes from a string resource; the listener below decides when doInit
		// runs.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.admob_pubId));

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// The page is only set up once the ad was shown, closed or failed to load.
		interstitial.setAdListener(new AdListener()
		{
			// A loaded ad is shown at once; doInit then waits for onAdClosed.
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();
				displayInterstitial();
			}

			// Closing the ad is one of the two paths into doInit.
			@Override
			public void onAdClosed()
			{
				super.onAdClosed();
				doInit();
			}

			// A failed load is the other path, so the page is still set up with no ad.
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				super.onAdFailedToLoad(errorCode);
				doInit();
			}

		});
		interstitial.loadAd(adRequest);

		// The tracker created here is the one every tracker() call sends events through.
		GoogleAnalytics mAnalytics = GoogleAnalytics.getInstance(this);
		mTracker = mAnalytics.newTracker(getString(R.string.ga_trackingId));
		mTracker.enableAutoActivityTracking(true);
	}

	/**
	 * Builds the screen and WebView, then loads the timeline. It must run before any method that
	 * touches mWebview, mCookieManager, mPreference or the footer views.
	 */
	private void doInit()
	{
		mCookieManager = CookieManager.getInstance();
		mAccountManager = AccountManager.get(this);
		mPreference = getSharedPreferences(CURRENT_USER, MODE_PRIVATE);
		// CookieSyncManager.getInstance in changeUser needs this instance to exist first.
		CookieSyncManager.createInstance(this);
		setContentView(R.layout.activity_fullscreen);
		findViewById(R.id.dateButton).setOnClickListener(this);
		findViewById(R.id.captureButton).setOnClickListener(this);
		findViewById(R.id.MoreButton).setOnClickListener(this);
		findViewById(R.id.UserSwitchButton).setOnClickListener(this);
		mText = findViewById(R.id.text);
		mProgressBar = findViewById(R.id.progress);
		mProgressBar.setMax(100);
		// The listener returns false so the EditText still handles every key itself.
		mText.setOnKeyListener(new OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// The "enter" key loads the typed URL
				if (keyCode == KeyEvent.KEYCODE_ENTER)
				{
					Log.d(LOG_TAG, "get Enter");
					mWebview.loadUrl(mText.getText().toString());
				}
				return false;
			}
		});

		mWebview = findViewById(R.id.webview);
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		// App cache files go under the app's private cache directory.
		webSettings.setAppCachePath("/data/data/" + getPackageName() + "/cache");
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAppCacheEnabled(true);
		// Any touch on the map dismisses the "current login" toast; returning false lets the
		// WebView still receive the touch.
		mWebview.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (mLoginToast != null)
				{
					mLoginToast.cancel();
					mLoginToast = null;
				}
				return false;
			}
		});
		mUserAgent = mWebview.getSettings().getUserAgentString();
		mWebview.setWebViewClient(new WebViewClient()
		{
			// Every link is loaded in this same WebView, so navigation (including sign-in pages)
			// stays inside the activity.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale)
			{
				super.onScaleChanged(view, oldScale, newScale);
				currentScale = newScale;
				Log.d("devlog", "onScaleChanged, newScale: " + newScale);
			}

			// Both buttons cancel the load, so a page with a certificate error is never shown; the
			// message names the primary error, or stays generic for other codes.
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);

				String message = "SSL Certificate error.";
				switch (error.getPrimaryError())
				{
				case SslError.SSL_UNTRUSTED:
					message = "The certificate authority is not trusted.";
					break;
				case SslError.SSL_EXPIRED:
					message = "The certificate has expired.";
					break;
				case SslError.SSL_IDMISMATCH:
					message = "The certificate Hostname mismatch.";
					break;
				case SslError.SSL_NOTYETVALID:
					message = "The certificate is not yet valid.";
					break;
				}
				message += " The page will not be loaded.";

				builder.setTitle("SSL Certificate Error");
				builder.setMessage(message);
				DialogInterface.OnClickListener cancelLoad = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						handler.cancel();
					}
				};
				builder.setPositiveButton("OK", cancelLoad);
				builder.setNegativeButton("cancel", cancelLoad);
				final AlertDialog dialog = builder.create();
				dialog.show();
			}

			// Only timeline URLs and the accounts.google.com sign-in page trigger work; other
			// pages just reach super.
			@Override
			public void onPageFinished(WebView view, String url)
			{
				Log.d("devlog", "onPageFinished, url: " + url);
				if (url.startsWith(LOCATION_URL))
				{
					closeLoadingDialog();
					if (isFirst)
					{
						findViewById(R.id.footer2).setVisibility(View.GONE);
						findViewById(R.id.footer).setVisibility(View.VISIBLE);
						isFirst = false;
					}
					// initView must run before the getLogin call so the injected styles are in
					// place; the call then passes the innerHTML of the .gbps2 element as email and
					// of .gbps as name.
					initView(view);
					view.loadUrl("javascript:jsObject.getLogin(document.querySelector('.gbps2').innerHTML, document.querySelector('.gbps').innerHTML);");
					Log.d("devlog", "currentScale : " + currentScale);
					Log.d("devlog", "getScale : " + view.getScale());
				}
				else if (url.startsWith("https://accounts.google.com/ServiceLogin"))
				{
					// Reaching the sign-in page clears the stored current user; the warning dialog
					// is built only while mWarningDialog is null, and both OK and cancel reset it
					// so the next visit can show it again.
					mPreference.edit().clear().apply();
					if (mWarningDialog == null)
					{
						mWarningDialog = new AlertDialog.Builder(FullscreenActivity.this).setMessage(R.string.loginWarning)
								.setPositiveButton(android.R.string.ok, new OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										mWarningDialog = null;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										mWarningDialog = null;
									}
								}).create();
						mWarningDialog.show();
					}
					// Offers the account-switch footer when at least one account is stored.
					showSwitchMenu();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// The URL is recorded before the isFinishing check so isLocationPage always sees
				// the latest page.
				mCurrentPageUrl = url;
				if (isFinishing())
					return;
				Resources resources = getResources();
				if (url.startsWith(LOCATION_URL))
				{
					// A single loading dialog is kept; closeLoadingDialog nulls it so the next
					// timeline load can create another.
					if (mLoadingDialog == null)
					{
						mLoadingDialog = ProgressDialog.show(FullscreenActivity.this, resources.getString(R.string.loadingTitle), resources.getString(R.string.loadingMessage));
					}
				}
				else
				{
					if (url.startsWith("https://www.google.com/accounts/ServiceLogin"))
					{
						mCookieManager.removeAllCookie();
					}
					closeLoadingDialog();
				}
				super.onPageStarted(view, url, favicon);
			}

		});
		JsObject jsObject = new JsObject();

		// The name "jsObject" is what the injected scripts call, e.g. jsObject.getLogin and
		// jsObject.setAllPointsEnabled.
		mWebview.addJavascriptInterface(jsObject, "jsObject");
		mWebview.loadUrl(LOCATION_URL);
	}

	/**
	 * Methods exposed to page JavaScript; the WebView calls them on its own background thread, not
	 * the UI thread.
	 */
	public class JsObject
	{
		// Called from the page with the signed-in e-mail and display name; stores the session cookie.
		@JavascriptInterface
		public void getLogin(String email, String name)
		{
			// Ignores calls made while another page is current, so a stale call after navigating
			// away saves nothing.
			if (!isLocationPage())
			{
				Log.d("devlog", "not on location page, do not save");
				return;
			}
			setShowAllPointsEnabled(true);
			if (mCurrentLoginMail != null && !email.equals(mCurrentLoginMail))
			{
				Log.d("devlog", "wrong email, do not save");
				return;
			}
			mCurrentLoginMail = email;
			mCurrentLoginName = name;
			if (mCurrentName == null)
				mCurrentName = mCurrentLoginName;
			// Sends an analytics event telling whether the page email matches a Google account on
			// the device; with no such accounts nothing is sent.
			Account[] accounts = mAccountManager.getAccountsByType("com.google");
			if (accounts.length > 0)
			{
				boolean isPhoneUser = false;
				for (Account account : accounts)
				{
					if (account.name.equals(mCurrentLoginMail))
						isPhoneUser = true;
				}
				tracker("UserAnalyze", "IsPhoneUser", isPhoneUser ? "Yes" : "No");
			}

			SQLiteDatabase mSQLiteDatabase = getDatabaseHelper().getWritableDatabase();
			Cursor mCursor = null;
			try
			{
				ContentValues mValues = new ContentValues();
				mValues.put("email", mCurrentLoginMail);
				// Looks up an existing row for this email to decide which name to write.
				mCursor = getDatabaseHelper().getReadableDatabase().query("cookies", new String[]
				{ "name", "email", "edited" }, "email=?", new String[]
				{ email }, null, null, null);
				if (mCursor != null && mCursor.getCount() > 0 && mCursor.moveToFirst())
				{
					// A row marked edited keeps its stored name and edited flag, and that name
					// replaces mCurrentLoginName; otherwise mCurrentName is written.
					if (mCursor.getInt(mCursor.getColumnIndex("edited")) == 1)
					{
						// Keep a name the user edited before
						String historyName = mCursor.getString(mCursor.getColumnIndex("name"));
						mValues.put("name", historyName);
						mValues.put("edited", 1);
						mCurrentLoginName = historyName;
					}
					else
					{
						mValues.put("name", mCurrentName);
					}
				}
				else
				{
					mValues.put("name", mCurrentName);
				}
				// The whole cookie string for the timeline URL is stored, in the "a=1; b=2" form
				// that splitCookie later takes apart.
				mValues.put("cookie", mCookieManager.getCookie(LOCATION_URL));
				mValues.put("timestamp", System.currentTimeMillis());
				// replace inserts the row, or replaces a row that conflicts with it on a unique
				// constraint of the table.
				mSQLiteDatabase.replace("cookies", null, mValues);
				// Remembers this email as the current user in preferences.
				mPreference.edit().putString(FullscreenActivity.CURRENT_USER, mCurrentLoginMail).apply();
			}
			finally
			{
				if (mCursor != null)
				{
					mCursor.close();
				}
				// The database is closed here; the helper itself stays open until onPause.
				if (mSQLiteDatabase != null)
				{
					mSQLiteDatabase.close();
				}
			}
			// Cancels the previous toast so only one login notice is visible.
			if (mLoginToast != null)
				mLoginToast.cancel();
			mLoginToast = Toast.makeText(FullscreenActivity.this, getString(R.string.currentLogin) + "\n" + mCurrentLoginMail, Toast.LENGTH_LONG);
			mLoginToast.show();
		}

		/**
		 * Rebuilds the language lists from an HTML fragment of option tags; the lists are cleared
		 * first so repeated calls do not duplicate entries.
		 */
		@JavascriptInterface
		public void getLanguageMenu(String result)
		{
			mLanguageTitleList.clear();
			mLanguageValueList.clear();
			// Groups are value, optional selected attribute and title; e.g. <option value="en"
			// selected="selected">English</option> adds value "en" and title "English" and makes
			// "en" the current language.
			Pattern p = Pattern.compile("\\<option value=\"([^\"]+)\"\\s?(selected=\"selected\")?\\>(.*?)\\</option\\>");
			Matcher matcher = p.matcher(result);
			while (matcher.find())
			{
				if (matcher.groupCount() < 3)
					continue;
				String value = matcher.group(1);
				String isSelected = matcher.group(2);
				String title = matcher.group(3);
				mLanguageValueList.add(value);
				mLanguageTitleList.add(title);
				if (isSelected != null)
				{
					mCurrentLanguage = value;
				}
			}
		}

		/**
		 * Called from the calendar click listener in createDivStr.
		 */
		@JavascriptInterface
		public void setAllPointsEnabled()
		{
			setShowAllPointsEnabled(true);
		}

	}

	/**
	 * Reads the volatile field once so the null check and startsWith test the same value.
	 */
	private boolean isLocationPage()
	{
		String url = mCurrentPageUrl;
		return url != null && url.startsWith(LOCATION_URL);
	}

	/**
	 * Returns every stored email in query order, or an empty list when the table has no rows; only
	 * the cursor is closed.
	 */
	private ArrayList<String> getLoginedUser()
	{
		ArrayList<String> emailList = new ArrayList<String>();
		Cursor mCursor = null;
		try
		{
			SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
			mCursor = db.query("cookies", new String[]
			{ "email" }, null, null, null, null, null);
			if (mCursor != null && mCursor.getCount() > 0)
			{
				int index = mCursor.getColumnIndexOrThrow("email");
				while (mCursor.moveToNext())
				{
					String email = mCursor.getString(index);
					emailList.add(email);
				}
			}
		}
		finally
		{
			if (mCursor != null)
				mCursor.close();
		}
		return emailList;
	}

	/**
	 * JavaScript that wraps the page's calendar in a dark full-screen overlay with a close "X",
	 * defines toggleOuter to show or hide it, refills time-range-selector with options 1 to 30,
	 * restyles and moves the left panel and reports calendar clicks through
	 * jsObject.setAllPointsEnabled.
	 */
	private static String createDivStr = "if(outerDiv) { outerDiv.style.display='none';  } var outerDiv=document.createElement('div');outerDiv.style.backgroundColor='black';outerDiv.id = 'outerDiv';outerDiv.style.display='none';outerDiv.style.position='absolute';outerDiv.style.left=0;outerDiv.style.top=0;outerDiv.style.width='100%';outerDiv.style.height='100%';outerDiv.style.zIndex=100;outerDiv.style.opacity=0.8;var innerDiv = document.createElement('div');innerDiv.style.position = 'fixed';innerDiv.style.left = '0';innerDiv.style.top = 'auto';innerDiv.style.backgroundColor = 'gray';var xDiv = document.createElement('div');xDiv.innerText = 'X';xDiv.style.textAlign = 'right';xDiv.onclick = function() {outerDiv.style.display='none'; };var toggleOuter = function() { if(outerDiv.style.display == 'none') { outerDiv.style.display = 'block'; } else {outerDiv.style.display = 'none';} };var calendar = document.getElementById('calendar-div');document.body.appendChild(outerDiv);outerDiv.appendChild(innerDiv);innerDiv.appendChild(xDiv);innerDiv.appendChild(calendar);var rangeOptions = document.getElementById('time-range-selector');rangeOptions.innerHTML = '';for(var i = 1; i <=30;i++) { rangeOptions.options.add(new Option(i,i)); };var style = document.createElement('style');style.type = 'text/css';style.innerHTML = 'div#outerDiv * { font-size:26px; } div#leftDiv { height:auto !important } div#leftDiv > * > * { display:none; } p.history-day-string { background-color:rgba(255,255,255, 0.4); display:block !important } .history-no-history { color:black; background-color:rgba(255,255,255, 0.4); display:block !important } .history-playback-div { display:none;}  .checkins-gray-divider { display:none; }  ';document.getElementsByTagName('head')[0].appendChild(style);var isShowStr = '';var mapBottom = document.getElementById('non-map-bottom-div');var toggleLeftSide = function() {var headerContainer = document.getElementsByClassName('header-container')[0]; };var leftDiv = document.getElementById('leftDiv');leftDiv.style.position = 'absolute';leftDiv.style.left = 0;leftDiv.style.top = 0;leftDiv.style.zIndex = 99;calendar.addEventListener('click', function(e) { jsObject.setAllPointsEnabled(); if(e.target && e.target.classList.contains('goog-date-picker-date')) outerDiv.style.display = 'none';});var map = document.getElementById('map');map.style.borderWidth = 0;document.body.insertAdjacentElement('afterBegin', leftDiv);";
	/**
	 * Defines toggleLeftSide and toggleTransparent, which add the sty3 or sty2 style element to
	 * the head when absent and remove it when present; both rely on those variables from initView.
	 */
	private static String newInitJS = "var toggleLeftSide = function() {   if(document.getElementsByTagName('head')[0].contains(sty3)) { document.getElementsByTagName('head')[0].removeChild(sty3); } else {document.getElementsByTagName('head')[0].appendChild(sty3); }; };var toggleTransparent = function() { if(document.getElementsByTagName('head')[0].contains(sty2)) { document.getElementsByTagName('head')[0].removeChild(sty2); } else {document.getElementsByTagName('head')[0].appendChild(sty2); }; };";

	private void initView(final WebView view)
	{
		// Hides the page header, footer and selection panel and removes the map's margin, then
		// fires resize so the map fills the freed space.
		view.loadUrl("javascript:document.getElementById('header').style.display = 'none';document.getElementById('footer').style.display = 'none';document.getElementById('selection-div').parentNode.style.display = 'none';document.getElementById('map').parentNode.style.margin = '0';window.dispatchEvent(new Event('resize'))");
		float density = getResources().getDisplayMetrics().density;
		// Screen width in dp, taken from heightPixels in landscape; e.g. 1080 px at density 3
		// gives 360. It is only logged.
		int realWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? (int) (getResources().getDisplayMetrics().heightPixels / density)
				: (int) (getResources().getDisplayMetrics().widthPixels / density);
		Log.d("devlog", "realWidth : " + realWidth);

		// sty3 is appended and removed at once, so the global variable exists but has no effect
		// until toggleLeftSide adds it back.
		view.loadUrl("javascript:var sty3 = document.createElement('style'); sty3.type = 'text/css';sty3.innerHTML = ' .header-container { display:none !important } .map-page-content-wrapper { display:none !important } .runway.runway-wrapper { display:none !important } .trip-runway { display:none !important } .trip-day-runway { display:none !important } .widget-titlecard { display:none !important }  ';document.getElementsByTagName('head')[0].appendChild(sty3); document.getElementsByTagName('head')[0].removeChild(sty3);");
		// sty2 is prepared the same way for toggleTransparent.
		view.loadUrl("javascript:var sty2 = document.createElement('style'); sty2.type = 'text/css';sty2.innerHTML = '.map-page-content-wrapper { background-color:transparent } .place-history-moment-outer:hover .duration-text, .place-history-moment-outer:hover .moment-edit-control, .place-history-moment-outer .low-confidence .moment-edit-control { background-color:transparent; }  ';document.getElementsByTagName('head')[0].appendChild(sty2); document.getElementsByTagName('head')[0].removeChild(sty2);");

		// Must follow the two scripts above, because the toggle functions refer to sty3 and sty2.
		view.loadUrl("javascript:" + newInitJS);
		resizeWebview(view);
	}

	/**
	 * Forces the WebView to relayout: height 0 now, MATCH_PARENT 300 ms later, and 200 ms after
	 * that a change event on time-range-selector so the page redraws its data, about 500 ms in
	 * all.
	 */
	private void resizeWebview(final WebView view)
	{
		LayoutParams mParam = view.getLayoutParams();
		mParam.height = 0;
		view.setLayoutParams(mParam);
		view.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				LayoutParams mParam2 = view.getLayoutParams();
				mParam2.height = LayoutParams.MATCH_PARENT;
				view.setLayoutParams(mParam2);
				mWebview.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mWebview.loadUrl("javascript:var e = document.createEvent('HTMLEvents');e.initEvent('change');document.getElementById('time-range-selector').dispatchEvent(e);");
						setShowAllPointsEnabled(true);
					}
				}, 200);
			}
		}, 300);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows choices 1 to 30 with the current range checked; e.g. range 7 checks index 6.
	 */
	private void selectRange()
	{
		final ArrayList<CharSequence> rangeList = new ArrayList<CharSequence>();
		for (int i = 1; i <= 30; i++)
		{
			rangeList.add(String.valueOf(i));
		}

		CharSequence[] rangeItems = new CharSequence[rangeList.size()];
		rangeList.toArray(rangeItems);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.chooseRange);
		builder.setSingleChoiceItems(rangeItems, range - 1, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// List entries are digit strings, so parseInt cannot fail here.
				String value = rangeList.get(which).toString();
				range = Integer.parseInt(value);
				// Setting the selector value alone does not refresh the page, so a change event is
				// dispatched afterwards.
				mWebview.loadUrl("javascript:document.getElementById('time-range-selector').value="
						+ value
						+ ";var e = document.createEvent('HTMLEvents');e.initEvent('change');document.getElementById('time-range-selector').dispatchEvent(e);");
				dialog.dismiss();
				setShowAllPointsEnabled(true);
			}
		});
		builder.create().show();
	}

	/**
	 * Handles the result of gotoUserManager, request code 1000; other request or result codes are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case 1000:
			// Result 1000 clears the account and cookies, so the timeline load leads to sign-in.
			if (resultCode == 1000)
			{
				changeUser(null, null);
				return;
			}
			else if (resultCode == 1001)
			{
				if (data == null)
					return;
				String cookie = data.getStringExtra("cookie");
				String email = data.getStringExtra("email");
				changeUser(email, cookie);
				return;
			}
		}
	}
	
	/**
	 * Resets the session state and cookies, installs the given account's cookies and reloads the
	 * timeline. With a null cookie no cookie is set, so the page asks for sign-in; a non-null
	 * accountName makes getLogin reject any other account.
	 */
	private void changeUser(String accountName, String cookie) {
		mCurrentLoginMail = accountName;
		mCurrentLoginName = null;
		mCurrentName = null;
		mAccount = null;
		mState = 0;
		isFirst = true;
		mCookieManager.removeAllCookie();
		// e.g. "SID=a; HSID=b" gives two cookies, each set for the timeline URL before sync writes
		// them out.
		ArrayList<String> cookieList = splitCookie(cookie);
		if (cookie != null)
		{
			for (String item : cookieList)
			{
				mCookieManager.setCookie(LOCATION_URL, item);
			}
			CookieSyncManager.getInstance().sync();
		}
		// The footer stays hidden until the next timeline load, because isFirst is true again.
		findViewById(R.id.footer).setVisibility(View.GONE);
		mWebview.loadUrl(LOCATION_URL);
	}

	/**
	 * Shows footer2 when the table has at least one row; otherwise leaves it as it is.
	 */
	private void showSwitchMenu()
	{
		SQLiteDatabase mDatabase = getDatabaseHelper().getReadableDatabase();
		Cursor mCursor = null;
		try
		{
			mCursor = mDatabase.query("cookies", null, null, null, null, null, null);
			if (mCursor != null)
			{
				if (mCursor.getCount() > 0)
				{
					findViewById(R.id.footer2).setVisibility(View.VISIBLE);
				}
			}

		}
		finally
		{
			if (mCursor != null)
			{
				mCursor.close();
			}
		}
	}

	/**
	 * Splits a cookie header string on ";" and trims each part; null gives an empty list, while an
	 * empty string gives one empty entry.
	 */
	private ArrayList<String> splitCookie(String cookie)
	{
		ArrayList<String> returnList = new ArrayList<String>();
		if (cookie == null)
			return returnList;
		String[] cookies = cookie.split(";");
		for (String item : cookies)
		{
			item = item.trim();
			returnList.add(item);
		}
		return returnList;
	}

	/**
	 * Deletes the current account's stored row, resets the session and loads the sign-out URL.
	 */
	private void logoutCurrentUser()
	{
		SQLiteDatabase mDatabase = getDatabaseHelper().getWritableDatabase();
		// With no current email, String.valueOf gives the text "null", so only a row with that
		// literal email would be deleted.
		mDatabase.delete("cookies", "email=?", new String[]
		{ String.valueOf(mCurrentLoginMail) });
		mCurrentLoginMail = null;
		mCurrentLoginName = null;
		mCurrentName = null;
		mAccount = null;
		mState = 0;
		isFirst = true;
		mCookieManager.removeAllCookie();
		findViewById(R.id.footer).setVisibility(View.GONE);
		mWebview.loadUrl("https://www.google.com/accounts/Logout?service=friendview&continue=https://maps.google.com/locationhistory/b/0/");
	}

	/**
	 * Nulling the field lets onPageStarted create a new loading dialog on the next timeline load.
	 */
	private void closeLoadingDialog()
	{
		if (mLoadingDialog != null)
		{
			if (mLoadingDialog.isShowing())
				mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
	}

	/**
	 * Creates the helper on demand; onPause closes and nulls it, so the next call after a pause
	 * builds a new one.
	 */
	private CookieDatabase getDatabaseHelper()
	{
		if (mDatabaseHelper == null)
			mDatabaseHelper = new CookieDatabase(this);
		return mDatabaseHelper;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mDatabaseHelper == null)
			mDatabaseHelper = new CookieDatabase(this);
	}

	@Override
	protected void onPause()
	{
		if (mDatabaseHelper != null)
		{
			mDatabaseHelper.close();
			mDatabaseHelper = null;
		}
		super.onPause();
	}

	/**
	 * Shows the ad only when it has loaded; called from onAdLoaded.
	 */
	public void displayInterstitial()
	{
		Log.d("devlog", "is interstitial loaded: " + interstitial.isLoaded());
		if (interstitial.isLoaded())
		{
			interstitial.show();
		}
	}

	/**
	 * Calls toggleOuter, which exists in the page only after the createDivStr script has run
	 * there.
	 */
	private void showDate()
	{
		mWebview.loadUrl("javascript:toggleOuter();");
	}

	/**
	 * Routes the footer buttons; the date button toggles the left panel rather than the calendar.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.dateButton:
			tracker("Menu", "togglePanel", null);
			toggleLeftSide();
			break;
		case R.id.captureButton:
			tracker("Menu", "captureButton", null);
			captureAndShare();
			break;
		case R.id.MoreButton:
			showMenu(v);
			break;
		case R.id.UserSwitchButton:
			tracker("Menu", "UserSwitchButton", null);
			gotoUserManager();
			break;
		}
	}

	private void toggleTransparent()
	{
		mWebview.loadUrl("javascript:toggleTransparent();");
	}

	private void toggleLeftSide()
	{
		mWebview.loadUrl("javascript:toggleLeftSide();");
	}

	int refreshCount = 0;

	/**
	 * The first press only arms a two-second window and shows a hint; a second press within it
	 * cancels the pending reset and lets the activity close.
	 */
	@Override
	public void onBackPressed()
	{
		// A second press within two seconds leaves the activity
		if (!isBackFirstPressed)
		{
			isBackFirstPressed = true;
			mHandler.postDelayed(removeBackKeyPressed, 2000);
			Toast.makeText(this, R.string.doubleConfirmBackKey, Toast.LENGTH_SHORT).show();
			return;
		}
		else
		{
			mHandler.removeCallbacks(removeBackKeyPressed);
		}
		super.onBackPressed();
	}

	private void setShowAllPointsEnabled(boolean isEnable)
	{
		mShowAllPointsEnabled = isEnable;
	}

	/**
	 * Options menu items go through the same handler as the popup menu used on newer releases.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		handleMenuClick(item.getItemId());
		return true;
	}

	/**
	 * Sends one analytics event; label may be null, as most callers pass.
	 */
	private void tracker(String category, String action, String label)
	{
		EventBuilder mBuilder = new HitBuilders.EventBuilder();
		mBuilder.setCategory(category);
		mBuilder.setAction(action);
		mBuilder.setLabel(label);
		mTracker.send(mBuilder.build());
	}

	/**
	 * Handles items from both the popup and the options menu.
	 */
	private void handleMenuClick(int id)
	{
		switch (id)
		{
		case R.id.goToWeb:
			tracker("Menu", "goToWeb", null);
			// Opens the timeline URL in another app as a new task.
			Intent mNewIntent = new Intent(Intent.ACTION_VIEW);
			mNewIntent.setData(Uri.parse(LOCATION_URL));
			mNewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mNewIntent);
			break;
		case R.id.logout:
			tracker("Menu", "logout", null);
			logout();
			break;
		case R.id.refresh:
			tracker("Menu", "refresh", null);
			mWebview.reload();
			break;
		case R.id.userManager:
			tracker("Menu", "userManager", null);
			gotoUserManager();
			break;
		case R.id.showCurrentLogin:
			tracker("Menu", "showCurrentLogin", null);
			AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(this);
			// The analytics event has already been sent; no dialog appears until getLogin has set
			// both email and name.
			if (mCurrentLoginMail == null || mCurrentLoginName == null)
				return;
			mAlertDialogBuilder.setMessage(mCurrentLoginMail + "\n" + mCurrentLoginName);
			mAlertDialogBuilder.setPositiveButton(android.R.string.ok, null);
			mAlertDialogBuilder.create().show();
			break;
		}
	}

	/**
	 * Clears the flag, then clicks the page's first show-points link.
	 */
	private void showAllPoints()
	{
		setShowAllPointsEnabled(false);
		mWebview.loadUrl("javascript:document.getElementsByClassName('show-points-link')[0].click();");
	}

	/**
	 * Request code 1000 is the one onActivityResult handles.
	 */
	private void gotoUserManager()
	{
		Intent mIntent = new Intent();
		mIntent.setClassName(this, ChooseAccountActivity.class.getName());
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivityForResult(mIntent, 1000);
	}

	/**
	 * Releases below Honeycomb have no PopupMenu, so the options menu is used there; both paths
	 * end in handleMenuClick.
	 */
	private void showMenu(View v)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			openOptionsMenu();
		}
		else
		{
			PopupMenu popup = new PopupMenu(this, v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.menu, popup.getMenu());
			popup.setOnMenuItemClickListener(new OnMenuItemClickListener()
			{

				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					handleMenuClick(item.getItemId());
					return true;
				}
			});
			popup.show();
		}
	}

	private void toggleDistance()
	{
		mWebview.loadUrl("javascript:toggleDistance();");
	}

	/**
	 * Asks for confirmation; only OK logs out, and cancel just closes the dialog.
	 */
	private void logout()
	{
		AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(this);
		mAlertDialogBuilder.setTitle(R.string.logoutTitle);
		mAlertDialogBuilder.setMessage(R.string.logoutMessage);
		mAlertDialogBuilder.setPositiveButton(android.R.string.ok, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				logoutCurrentUser();
			}
		});
		mAlertDialogBuilder.setNegativeButton(android.R.string.cancel, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		mAlertDialogBuilder.create().show();
	}

	/**
	 * Saves the current WebView image as a JPEG in the app's files directory and offers share,
	 * view or delete. The progress dialog is shown first and the work is posted to the WebView's
	 * queue, so the dialog appears before the capture runs on the UI thread.
	 */
	@SuppressWarnings("deprecation")
	private void captureAndShare()
	{
		mProcessDialog = ProgressDialog.show(this, getResources().getString(R.string.loadingTitle), getResources().getString(R.string.loadingMessage));
		mWebview.post(new Runnable()
		{
			public void run()
			{
				// The drawing cache must be on before getDrawingCache returns the bitmap; it is
				// turned off only after compress has used it.
				mWebview.setDrawingCacheEnabled(true);
				Bitmap mBitmap = mWebview.getDrawingCache();
				// The file name comes from the local time to the second, so two captures in the
				// same second write the same file.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String date = formatter.format(new Date());
				File mDirectory = new File(FullscreenActivity.this.getFilesDir(), "LocationHistory");
				// mkdir makes one level, which is enough because getFilesDir already exists.
				if (!mDirectory.exists())
					mDirectory.mkdir();
				final File mFile = new File(mDirectory, date + ".jpg");
				OutputStream fout = null;
				boolean isWriteSuccess = false;
				try
				{
					// isWriteSuccess becomes true only after the stream is flushed and closed.
					fout = new FileOutputStream(mFile);
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
					fout.flush();
					fout.close();
					isWriteSuccess = true;
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					try
					{
						fout.close();
					}
					catch (IOException closeError)
					{
						closeError.printStackTrace();
					}
				}
				mWebview.setDrawingCacheEnabled(false);
				if (isWriteSuccess)
				{
					// Registers the new file with the media scanner.
					MediaScannerConnection.scanFile(FullscreenActivity.this, new String[]
					{ mFile.toString() }, null, null);
					mWebview.post(new Runnable()
					{
						public void run()
						{
							Toast.makeText(FullscreenActivity.this, getResources().getString(R.string.fileSaveIn) + mFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
						}
					});
					LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View mView = mInflater.inflate(R.layout.image_view, null);
					ImageView mImageView = mView.findViewById(R.id.imageBody);
					TextView mImageTitle = mView.findViewById(R.id.imageTitle);
					mImageTitle.setText(mFile.getAbsolutePath());
					mImageView.setImageBitmap(BitmapFactory.decodeFile(mFile.getAbsolutePath()));
					// The authority is the package name, so a FileProvider must be declared with
					// that authority for this call to succeed.
					final Uri mUri = FileProvider.getUriForFile(FullscreenActivity.this, getPackageName(), mFile);
					AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);
					builder.setView(mView);
					// Sends the image URI with a share text through a chooser.
					builder.setPositiveButton(R.string.iamge_share, new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							final String mShareString = getResources().getString(R.string.shareString);
							final String mShareTitle = getResources().getString(R.string.shareTitle);
							Intent mIntent = new Intent(Intent.ACTION_SEND);
							mIntent.setType("image/jpg");
							mIntent.putExtra(Intent.EXTRA_STREAM, mUri);
							mIntent.putExtra(Intent.EXTRA_TEXT, mShareString);
							startActivity(Intent.createChooser(mIntent, mShareTitle));
						}
					});
					// The read-permission flag lets the chosen viewer open the content URI.
					builder.setNeutralButton(R.string.iamge_view, new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(mUri, "image/jpg");
							startActivity(Intent.createChooser(intent, getResources().getString(R.string.chooseTitle)));
						}
					});
					// Deleting asks a second time; only OK removes the file and reports it.
					builder.setNegativeButton(R.string.iamge_delete, new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(FullscreenActivity.this);
							mAlertDialogBuilder.setTitle(R.string.delete_title);
							mAlertDialogBuilder.setMessage(R.string.delete_message);
							mAlertDialogBuilder.setPositiveButton(android.R.string.ok, new OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									mFile.delete();
									Toast.makeText(FullscreenActivity.this, mFile.getAbsolutePath() + getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
								}
							});
							mAlertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
							mAlertDialogBuilder.create().show();
						}
					});
					builder.create().show();
				}
				else
				{
					mWebview.post(new Runnable()
					{

						@Override
						public void run()
						{
							Toast.makeText(FullscreenActivity.this, getResources().getString(R.string.shareError), Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Posted last, so the progress dialog closes after the result toast posted above.
				mWebview.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mProcessDialog != null)
						{
							mProcessDialog.dismiss();
							mProcessDialog = null;
						}
					}
				});
			}
		});
	}
}
