/*
 * Lets the user pick, rename or delete a stored account and hands the choice back to the calling
 * activity through setResult. onCreate reads the current user's email from shared preferences and
 * queries every row of the cookies table into one cursor. AccountAdapter shows that cursor between
 * a header naming the current user and a footer button. Each row's more button opens a context
 * menu; its listener stores the button in clickedView, which the delete and rename handlers then
 * read. The banner ad is torn down in onPause and rebuilt in onResume, so it exists only while the
 * activity is in the foreground.
 */
package tw.zalsatra.simplegooglelocationhistory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

@SuppressWarnings("deprecation")
public class ChooseAccountActivity extends Activity{
	private static final String LOG_TAG = "ChooseAccountActivity";
	private ListView mListView = null;
	/**
	 * Shared by the adapter and the item click handler; replaced after a delete or rename so list
	 * positions keep matching the rows of the current query.
	 */
	private Cursor mCursor = null;
	private CookieDatabase mDatabaseHelper = null;
	private AccountAdapter mAdapter = null;
	private LayoutInflater mLayoutInflater = null;
	private TextView mCurrentTextView = null;
	/**
	 * Email of the logged-in account, or null when none is stored; compared with each row's email
	 * to check its radio button and to decide whether a click or delete affects the current user.
	 */
	private String mCurrentUser = null;
	private Tracker mTracker = null;
	private AdView mAdView = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
		mTracker.enableAutoActivityTracking(true);
		
		setContentView(R.layout.choose_account_layout);

		// The preference file and the key inside it use the same name.
		SharedPreferences sp = getSharedPreferences(FullscreenActivity.CURRENT_USER, MODE_PRIVATE);
		mCurrentUser = sp.getString(FullscreenActivity.CURRENT_USER, null);
		
		mListView = findViewById(R.id.accountListView);
		mCurrentTextView = new TextView(this);
		{
			// Converts 5 dp to pixels for the screen density, e.g. 10 px at density 2.0.
			int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
			mCurrentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			mCurrentTextView.setPadding(0, padding, 0, padding);
		}
		
		adParent = findViewById(R.id.adViewFrame);
		final AdView adview = findViewById(R.id.adView);
		mAdView = adview;
		// Kept so createAdView can add a replacement banner with the same layout after onPause
		// removed this one.
		mLayoutParams = mAdView.getLayoutParams();
		// Hides the banner when a load fails.
		adview.setAdListener(new AdListener()
		{
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adview.setVisibility(View.GONE);
			}
		});
 		AdRequest adRequest = new AdRequest.Builder().build();
		adview.loadAd(adRequest);
		
		if(mCurrentUser == null){
			mCurrentTextView.setText(getString(R.string.currentLogin) + "\n" + getString(R.string.notLogin));
		}else{
			mCurrentTextView.setText(getString(R.string.currentLogin) + "\n" + mCurrentUser);
		}
		
		// The header takes list position 0, which shifts every cursor row down by one in item
		// clicks.
		mListView.addHeaderView(mCurrentTextView);

		mDatabaseHelper = new CookieDatabase(this);
		mCursor = getAccountsCursor();
		// Indices are read once; later cursors come from the same query over all columns, so they
		// stay valid after a delete or rename.
		cursor_index_Name  = mCursor.getColumnIndexOrThrow(CookieDatabase.COLUMNS.NAME);
		cursor_index_Email = mCursor.getColumnIndexOrThrow(CookieDatabase.COLUMNS.EMAIL);
		cursor_index_Cookie = mCursor.getColumnIndexOrThrow(CookieDatabase.COLUMNS.COOKIE);
		
		Button b = new Button(this);

		b.setText(R.string.newUser);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ends with result code 1000 and no intent, the same code the delete handler sets
				// when the current account is removed.
				setResult(1000, null );
				finish();
			}
		});
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		mListView.addFooterView(b);

		mAdapter  = new AccountAdapter(this, mCursor);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the header view
				if(position == 0 )return;
				// List position 1 maps to cursor row 0.
				mCursor.moveToPosition(position - 1);
				String cookie = mCursor.getString(cursor_index_Cookie);
				String email = mCursor.getString(cursor_index_Email);
				// Choosing the account that is already active just closes the screen, with no
				// result set here and no analytics event.
				if(email.equals(mCurrentUser)){
					finish();
					return;
				}
				mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("UserAnalyze")
					.setAction("changeUser").build());
				Intent i = new Intent();
				i.putExtra("cookie", cookie);
				i.putExtra("email", email);
				// The caller gets the chosen account's cookie and email under these extra keys,
				// with result code 1001.
				setResult(1001, i);
				finish();
			}
		});
		
		mLayoutInflater = getLayoutInflater();
	}
	
	private Cursor getAccountsCursor(){
		// Returns null only when no helper exists; onCreate creates the helper first, so the
		// cursor it gets here is never null.
		return mDatabaseHelper != null 
				? 
						mDatabaseHelper.getReadableDatabase().query(CookieDatabase.COOKIES, null, null, null, null, null, null) 
				: 
					null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is closed before the helper, which closes the database it opened.
		if(mCursor != null){
			mCursor.close();
		}
		if(mDatabaseHelper != null){
			mDatabaseHelper.close();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.accountmenu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int id = item.getItemId();
		View v = item.getActionView();
		
		// Both handlers find the row through clickedView, set by moreClickListener before the menu
		// opened, not through the view passed here.
		switch (id) {
		case R.id.menu_deleteUser:
			deleteClickListener.onClick(v);
			return true;
		case R.id.menu_renameUser:
			renameClickListener.onClick(v);
			return true;
		default:
			break;

		}

		return false;
	}


	
	
	private View.OnClickListener moreClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Remembered so the delete and rename handlers know which row's menu was opened; the
			// button's tag holds that row's Holder.
			clickedView = v;
			openContextMenu(v);
		}
	};
	
	private View.OnClickListener deleteClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			// clickedView is the more button, whose tag bindView set to the row's Holder.
			Holder holder = (Holder) clickedView.getTag();
			
			if(holder == null) return;

			final String email = holder.email.getText().toString();
			
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ChooseAccountActivity.this);
			alertBuilder.setTitle(R.string.delete_title);
			alertBuilder.setMessage(getString(R.string.delete_account_message, email));

			alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Removing the logged-in account leaves result code 1000 pending; the activity
					// stays open and reports it when it later finishes, unless a later setResult
					// replaces it.
					if(email.equals(mCurrentUser)){
						setResult(1000, null );
					}
					
					
					// The unique index on email means this removes at most one row.
					mDatabaseHelper.getWritableDatabase().delete(CookieDatabase.COOKIES, CookieDatabase.COLUMNS.EMAIL + "=?", new String[]{email});
					
					mCursor.close();
					
					// Re-queries so the list reflects the deletion; changeCursor then moves the
					// adapter to the new cursor.
					mCursor = getAccountsCursor();
					
					mAdapter.changeCursor(mCursor);
					
					mAdapter.notifyDataSetChanged();
				}
			});

			alertBuilder.setNegativeButton(android.R.string.cancel, null);
			alertBuilder.create().show();
		}
	};
	
	private View.OnClickListener renameClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			final Holder holder = (Holder) clickedView.getTag();
			
			if(holder == null) return;

			final EditText edit = new EditText(ChooseAccountActivity.this);

			edit.setText(holder.text.getText());

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ChooseAccountActivity.this);

			alertBuilder.setTitle(R.string.AccountRename);
			alertBuilder.setMessage(R.string.AccountRenameMessage);

			alertBuilder.setView(edit);

			alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The email shown in the row is the key; the typed name is stored as entered,
					// even when empty.
					updateName(edit.getText().toString(), holder.email.getText());

					// changeCursor closes the cursor it replaces.
					mCursor = getAccountsCursor();
					mAdapter.changeCursor(mCursor);
				}
			});

			alertBuilder.setNegativeButton(android.R.string.cancel, null);

			alertBuilder.show();
		}
	};
	
	private void updateName(CharSequence name, CharSequence email){
		// Name and email are bound as parameters, and the row's edited flag is set to 1.
		mDatabaseHelper.getWritableDatabase().execSQL("update " + CookieDatabase.COOKIES + " set " +
				CookieDatabase.COLUMNS.NAME + " =? , " + CookieDatabase.COLUMNS.EDITED + " = 1 " +
				" where " + CookieDatabase.COLUMNS.EMAIL + " =?; ", new Object[]{name, email});
	}
	
	/**
	 * Caches a row's child views; the same instance is the tag of both the row view and its more
	 * button.
	 */
	private class Holder{
		RadioButton radioButton = null;
		TextView text = null;
		TextView email = null;
		Button moreButton = null;
	}
	private View clickedView = null;
	private int cursor_index_Name;
	private int cursor_index_Email;
	private int cursor_index_Cookie;
	private class AccountAdapter extends CursorAdapter{

		public AccountAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			// Recycled rows already carry a Holder; fresh rows from newView get one here.
			Holder holder = (Holder) view.getTag();
			
			if(holder==null){
				holder = applyHolder(view);
			}
			
			String name = cursor.getString(cursor_index_Name);
			String email= cursor.getString(cursor_index_Email);
			holder.text.setText(name);
			holder.email.setText(email);
			// Only the row whose email matches the current user is checked; the else branch clears
			// the check left on recycled rows.
			if(email.equals(mCurrentUser)){
				holder.radioButton.setChecked(true);
			}else{
				holder.radioButton.setChecked(false);
			}
			
			holder.moreButton.setTag(holder);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mLayoutInflater.inflate(R.layout.account_item, null); 
		}
		
		private Holder applyHolder(View v){
			Holder holder = new Holder();
			holder.radioButton = v.findViewById(R.id.radioButton);
			holder.text = v.findViewById(R.id.accountNameText);
			holder.email = v.findViewById(R.id.accountMailText);
			holder.moreButton = v.findViewById(R.id.moreButton);
			holder.moreButton.setOnClickListener(moreClickListener);
			// Registering lets openContextMenu in moreClickListener show the account menu for this
			// button.
			registerForContextMenu(holder.moreButton);
			v.setTag(holder);
			return holder;
		}
	
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Does nothing on the first resume, since onCreate already set mAdView from the layout;
		// after a pause it builds a new banner.
		createAdView();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		removeAdView();
	}


	/**
	 * Taken from the layout's banner in onCreate and reused for every replacement.
	 */
	private ViewGroup.LayoutParams mLayoutParams = null;
	private ViewGroup adParent = null;
	
	private void createAdView(){
		if(mAdView!=null)return;
		final AdView adview = new AdView(this);
		mAdView = adview;
		adview.setAdUnitId(getString(R.string.admob_pubId));
		adview.setAdSize(AdSize.SMART_BANNER);
		adview.setId(R.id.adView);
		adview.setAdListener(new AdListener()
		{
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adview.setVisibility(View.GONE);
			}
		});
		
		adParent.addView(adview, mLayoutParams);

		AdRequest adRequest = new AdRequest.Builder().build();
		adview.loadAd(adRequest);
	}
	
	private void removeAdView(){
		if(mAdView!=null){
			// Destroys and detaches the banner and clears mAdView so the next onResume creates a
			// fresh one.
			mAdView.destroy();
			adParent.removeView(mAdView);
			mAdView = null;
		}
	}
	
}
