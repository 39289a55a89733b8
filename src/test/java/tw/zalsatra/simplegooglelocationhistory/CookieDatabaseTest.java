/*
 * Checks CookieDatabase's schema on a fresh install and when it opens a version 1 file. The
 * cookies table allows one row per e-mail, and its edited column defaults to 0. Upgrading keeps
 * existing rows, fills edited with 0 and reaches version 2.
 */
package tw.zalsatra.simplegooglelocationhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CookieDatabaseTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Leaves edited and the other columns unset so the table's defaults show.
	 */
	private static ContentValues account(String email) {
		ContentValues values = new ContentValues();
		values.put("name", "Alice");
		values.put("email", email);
		return values;
	}

	@Test
	public void newDatabaseHasCookiesTableWithUniqueEmail() {
		SQLiteDatabase db = new CookieDatabase(context).getWritableDatabase();
		db.insertOrThrow(CookieDatabase.COOKIES, null, account("a@example.com"));
		try {
			// The second insert with the same e-mail must throw; falling through to the next line
			// fails the test.
			db.insertOrThrow(CookieDatabase.COOKIES, null, account("a@example.com"));
			throw new AssertionError("a second row with the same e-mail was stored");
		} catch (SQLiteConstraintException expected) {
		}
		try (Cursor cursor = db.query(CookieDatabase.COOKIES, null, null, null, null, null, null)) {
			assertEquals(1, cursor.getCount());
			assertTrue(cursor.moveToFirst());
			// Only the first row exists, and its edited column took the default 0.
			assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("edited")));
		}
		db.close();
	}

	@Test
	public void versionOneDatabaseGetsEditedColumnAndKeepsRows() {
		// Writes the version 1 layout, with no edited column, into the file CookieDatabase opens.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("cookie.db"), null);
		old.execSQL("CREATE TABLE cookies(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT,"
				+ " cookie TEXT, timestamp INTEGER)");
		old.insert("cookies", null, account("a@example.com"));
		// A version below the helper's makes opening the file run the upgrade path rather than
		// creation.
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = new CookieDatabase(context).getReadableDatabase();
		try (Cursor cursor = db.query(CookieDatabase.COOKIES, new String[] { "email", "edited" }, null, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("a@example.com", cursor.getString(0));
			// The row written before the upgrade survives and reads 0 for edited.
			assertEquals(0, cursor.getInt(1));
		}
		assertEquals(2, db.getVersion());
		db.close();
	}
}
