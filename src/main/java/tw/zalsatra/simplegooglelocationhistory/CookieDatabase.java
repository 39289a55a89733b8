/*
 * Creates and upgrades the SQLite database that keeps one row per account in the cookies table,
 * with name, email, edited flag, cookie and timestamp columns.
 */
package tw.zalsatra.simplegooglelocationhistory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CookieDatabase extends SQLiteOpenHelper {

	public static final String COOKIES = "cookies";
	private Context mContext = null;
	private static final String LOG_TAG = "CookieDatabase";
	private static final String DATABASE_NAME = "cookie.db";
	private static final int DATABASE_VERSION = 2;
	public interface COLUMNS {
		String _ID = "_id";
		String NAME = "name";
		String EMAIL = "email";
		String EDITED = "edited";
		String COOKIE = "cookie";
		String TIMESTAMP = "timestamp";
	}

	/**
	 * A unique index on email, so the table holds at most one row per address.
	 */
	private static final String STR_CREATE_INDEX_ON_COOKIES = "CREATE UNIQUE INDEX "
			+ "email_index" + " ON " + COOKIES + " ("+ COLUMNS.EMAIL +" ASC)";
	
	private static final String CREATE_TABLE = "CREATE TABLE " + COOKIES + 
			"(" + COLUMNS._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +  
			COLUMNS.NAME + " TEXT," + 
			COLUMNS.EMAIL + " TEXT," + 
			COLUMNS.EDITED + " INT default 0," + 
			COLUMNS.COOKIE + " TEXT," + 
			COLUMNS.TIMESTAMP + " INTEGER)";
	
	
	
	public CookieDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		db.execSQL(STR_CREATE_INDEX_ON_COOKIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 1 to 2 is handled: it adds the edited column, which
		// CREATE_TABLE already includes for new databases.
		if(oldVersion==1&&newVersion==2){
			String sql = "ALTER table "+COOKIES+" add column "+COLUMNS.EDITED+" INTEGER default 0;";
			db.execSQL(sql);
		}
	}

}
