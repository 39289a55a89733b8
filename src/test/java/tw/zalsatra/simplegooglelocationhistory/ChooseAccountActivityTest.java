/*
 * Stores two accounts through the main screen's sign-in path, Bob first and then Alice as current,
 * and opens ChooseAccountActivity with the same intent the main screen's switch button starts. The
 * tests read and tap the list's rows and drive each row's menu and its dialogs. They then check
 * the result code and extras the chooser finishes with, the stored rows, and the banner frame
 * across pause and resume.
 */
package tw.zalsatra.simplegooglelocationhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.zalsatra.simplegooglelocationhistory.FullscreenActivityTest.clickDialog;
import static tw.zalsatra.simplegooglelocationhistory.FullscreenActivityTest.signIn;
import static tw.zalsatra.simplegooglelocationhistory.FullscreenActivityTest.stored;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account chooser, opened from the main screen with two accounts that the main screen stored. */
@RunWith(RobolectricTestRunner.class)
public class ChooseAccountActivityTest {

	private FullscreenActivity main;
	private ActivityController<ChooseAccountActivity> controller;
	private ChooseAccountActivity chooser;
	private ListView list;

	@Before
	public void storeTwoAccountsAndOpenChooser() throws Exception {
		main = (FullscreenActivity) Launcher.launch();
		signIn(main, "b@example.com", "Bob");
		// Answering main with the chooser's new-user code 1000 clears its cookies and reloads the
		// timeline, so the next signIn stores a second account instead of updating Bob's.
		shadowOf(main).receiveResult(requestFromSwitchButton(), 1000, null);
		signIn(main, "a@example.com", "Alice");
		openChooser();
	}

	/**
	 * Clicks the switch button and takes the intent main started for a result, so the chooser gets
	 * the same extras it gets on a device.
	 */
	private Intent requestFromSwitchButton() {
		main.findViewById(R.id.UserSwitchButton).performClick();
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	private void openChooser() {
		// setup runs create, start and resume; a second call replaces controller, chooser and
		// list, so the helpers act on the newest chooser.
		controller = Robolectric.buildActivity(ChooseAccountActivity.class, requestFromSwitchButton()).setup();
		chooser = controller.get();
		list = chooser.findViewById(R.id.accountListView);
		// Runs work posted to the main looper, such as the ad stub's no-ad answer, before the test
		// reads the views.
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's rows: the header, one row per stored account, then the new-user button. */
	private View row(int position) {
		// getChildAt counts visible children, so the adapter position is shifted by the first
		// visible one; with all four rows on screen that offset is 0.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private void tapRow(int position) {
		// Passes the row's view, position and id as a real tap would, so the chooser's item
		// listener gets what it reads on a device.
		list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
	}

	/** Opens the row's context menu with its more button and picks the item. */
	private void chooseFromRowMenu(int position, int itemId) {
		row(position).findViewById(R.id.moreButton).performClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		// Every entry with the wanted id is clicked; if none matches, nothing is clicked and the
		// later assertions fail.
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
				items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
			}
		}
		idle();
	}

	@Test
	public void showsCurrentLoginAccountsAndNewUserButton() {
		assertEquals(chooser.getString(R.string.currentLogin) + "\na@example.com", ((TextView) row(0)).getText().toString());
		// Four rows: header, Bob, Alice and the new-user button.
		assertEquals(4, list.getCount());
		assertEquals("Bob", text(1, R.id.accountNameText));
		assertEquals("b@example.com", text(1, R.id.accountMailText));
		assertFalse(((RadioButton) row(1).findViewById(R.id.radioButton)).isChecked());
		assertEquals("a@example.com", text(2, R.id.accountMailText));
		// Only the current account, Alice, has its radio button checked.
		assertTrue(((RadioButton) row(2).findViewById(R.id.radioButton)).isChecked());
		// The banner is hidden once the ad stub reports that no ad loaded.
		assertEquals(View.GONE, chooser.findViewById(R.id.adView).getVisibility());

		row(3).performClick();
		// The new-user row finishes with 1000, the code main treats as a new sign-in.
		assertEquals(1000, shadowOf(chooser).getResultCode());
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void tappingAccountSwitchesToItOrClosesOnCurrentOne() {
		tapRow(2);
		assertTrue(chooser.isFinishing());
		// Tapping the current account finishes cancelled and hands nothing back.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());

		openChooser();
		tapRow(1);
		assertTrue(chooser.isFinishing());
		assertEquals(1001, shadowOf(chooser).getResultCode());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals("b@example.com", result.getStringExtra("email"));
		// The cookie is the one signIn set for Bob, handed back so main can restore his session.
		assertEquals("SID=b@example.com", result.getStringExtra("cookie"));
	}

	@Test
	public void rowMenuDeletesAfterAskingAndRenames() {
		chooseFromRowMenu(2, R.id.menu_deleteUser);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chooser.getString(R.string.delete_account_message, "a@example.com"), shadowOf(ask).getMessage());
		clickDialog(ask, DialogInterface.BUTTON_POSITIVE);
		// The positive button removed Alice's row, so the list shrinks from 4 to 3 and the
		// chooser's result is set to 1000.
		assertNull(stored(chooser, "a@example.com", "name"));
		assertEquals(3, list.getCount());
		assertEquals(1000, shadowOf(chooser).getResultCode());

		chooseFromRowMenu(1, R.id.menu_renameUser);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		// The rename dialog's view is an EditText holding the current name.
		EditText edit = (EditText) shadowOf(rename).getView();
		assertEquals("Bob", edit.getText().toString());
		edit.setText("Bobby");
		clickDialog(rename, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Bobby", stored(chooser, "b@example.com", "name"));
		// edited becomes 1, the flag that makes main keep this name when the page later reports
		// another.
		assertEquals("1", stored(chooser, "b@example.com", "edited"));
		assertEquals("Bobby", text(1, R.id.accountNameText));
	}

	@Test
	public void pauseRemovesBannerAndResumeMakesOneNew() {
		ViewGroup frame = (ViewGroup) chooser.findViewById(R.id.adViewFrame);
		View first = frame.getChildAt(0);
		controller.pause();
		assertEquals(0, frame.getChildCount());
		controller.resume();
		idle();
		// Resume adds a fresh banner view, not the removed one, and it is hidden again after the
		// looper runs.
		assertEquals(1, frame.getChildCount());
		assertNotSame(first, frame.getChildAt(0));
		assertEquals(View.GONE, frame.getChildAt(0).getVisibility());
	}
}
