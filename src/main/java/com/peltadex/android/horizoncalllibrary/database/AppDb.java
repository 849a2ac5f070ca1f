/*
 * Defines the schema of the app's local SQLite database and hands out one shared helper to open
 * it. Table and column names are public constants; the CREATE statements are built from them.
 * CreateDb makes any table that does not exist yet. It then probes for columns that older schemas
 * lack and adds them, and finally loads the default stickers. The framework runs CreateDb through
 * onCreate and onUpgrade, and CleanDb runs it after DropDb has dropped the tables. TableExists is
 * the existence test that every create step relies on.
 */
package com.peltadex.android.horizoncalllibrary.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;

import org.json.JSONException;

/**
 * SQLiteOpenHelper subclass with a private constructor, so getInstance is the only way callers
 * obtain one.
 */
public class AppDb extends SQLiteOpenHelper {

	/**
	 * Primary-key column name used by most tables; "_id" is the name Android's CursorAdapter
	 * expects.
	 */
	public static final String ID = "_id";

	/**
	 * SQLiteOpenHelper calls onUpgrade only when this is higher than the version stored in the
	 * file. The column probes in CreateDb therefore reach existing installs only after this is
	 * raised or CleanDb runs.
	 */
	public static final int DATABASE_VERSION = 44;
	/**
	 * Fully qualified class name, passed as the tag to every Session.logMessage call here.
	 */
	private static final String logTag = AppDb.class.getName();

	
	/**
	 * Same string as TABLE_HEADER_ID: the HeaderId table holds a single column that is also named
	 * HeaderId.
	 */
	public static final String HEADER_ID_FIELD = "HeaderId";
	public static final String USER_INFO_FIELD = "UserInfo";

	public static final String TABLE_RECENTS = "Recent_Calls";
	public static final String TABLE_USERS = "Users";
	public static final String TABLE_ALIASS = "Aliass";
	public static final String TABLE_MESSAGES = "Messages";
	public static final String TABLE_LAST_USER_INFO = "LastUserUnfo";
	public static final String TABLE_HEADER_ID = "HeaderId";
	public static final String TABLE_CHATS = "Chats";
	private static final String TABLE_CHATS_TEMP = "Chats_Temp";
	public static final String TABLE_GROUPS = "Groups";
	public static final String TABLE_FRIENDLY_NAMES = "FriendlyNames";
	public static final String TABLE_APP_USERS = "Horizon_Users";
	public static final String TABLE_APP_USERS_CONTACT_ID = "Users_Contact_ID";
	public static final String TABLE_STYLE = "Style";
	public static final String TABLE_ADVERTS = "Adverts";
	public static final String TABLE_STICKERS = "Stickers";
	public static final String TABLE_STICKER_SET = "StickerSet";
	public static final String TABLE_CONTACTS = "Contacts";
	
	public static final String TYPE_FIELD = "Type";
	public static final String NUMBER_FIELD = "Number";
	public static final String DATE_FIELD = "Date";
	public static final String DATA_FIELD = "Data_Used";
	public static final String DURATION_FIELD = "Duration";
	public static final String UNITS_FIELD = "Units";
	/**
	 * Same string as NUMBER_FIELD, so either constant names the same column.
	 */
	public static final String USER_NUMBER_FIELD = "Number";
	public static final String USEREXT_FRIENDLY_NAME_FIELD = "UserExt";
	public static final String FRIENDLY_NAME_FIELD = "FriendlyName";
	/**
	 * Same string as USEREXT_FRIENDLY_NAME_FIELD, but Aliass declares it INTEGER while
	 * FriendlyNames declares it TEXT.
	 */
	public static final String ALIASS_TABLE__USER_EXT_FIELD = "UserExt";
	public static final String ALIASS_TABLE__ALIAS_FIELD = "Alias";
	public static final String GROUP_ID_FIELD = "GroupID";
	public static final String DIRECTION_FIELD = "Direction";
	public static final String MESSAGE_FIELD = "Message";
	public static final String STATUS_FIELD = "Status";
	public static final String IS_NEW_FIELD = "Is_New";
	public static final String REFERENCE_FIELD = "Reference";
	public static final String REFERENCE2_FIELD = "Reference2";
	public static final String DATE2_FIELD = "Data2";
	public static final String COST_FIELD = "Cost";
	public static final String MESSAGE_ID_FIELD = "MessageId";
	public static final String IS_CARBON_COPY_FIELD = "Is_CarbonCopy";
	public static final String USER_ID_FIELD = "UserID";

	public static final String STYLE_ID_FIELD = "StyleID";

	public static final String NEW_TEXT_MESSAGES_FIELD = "NewTextMessages";
	public static final String NEW_VOICEMAILS_FIELD = "NewVoicemails";
	public static final String UNSENT_MESSAGES_FIELD = "UnsentMessages";
	public static final String JSON_FIELD = "JSON";

	public static final String USE_SMS_FIELD = "UseSMS";
	public static final String FROM_FIELD = "FromLabel";
	
	public static final String OWNED_FIELD = "Owned";
	public static final String PRETTY_NAME_FIELD = "PrettyName";
	public static final String IS_APP_USER_FIELD = "IsAppUser";
	
	public static final String NEW_META_DATA_SENT_FIELD = "NewMetaDataSent";
	
	public static final String USER_PERMISSIONS_FIELD = "UserPermissions";
	
	public static final String CONVERSATION_AVATAR_FIELD = "ConversationAvatar";
	public static final String CONVERSATION_LIST_BACKGROUND_FIELD = "ConversationListBackground";
	public static final String CONVERSATION_LIST_TEXT_COLOUR_FIELD = "ConversationListTextColour";
	public static final String CONVERSATION_LIST_BORDER_COLOUR_FIELD = "ConversationListBorderColour";
	public static final String CONVERSATION_BACKGROUND_FIELD = "ConversationBackground";
	public static final String CONVERSATION_TITLEBAR_BACKGROUND_FIELD = "ConversationTitlebarBackground";
	public static final String CONVERSATION_TITLEBAR_TEXT_COLOUR_FIELD = "ConversationTitlebarTextColour";
	public static final String CONVERSATION_BUBBLE_FROM_BACKGROUND_FIELD = "ConversationBubbleFromBackground";
	public static final String CONVERSATION_BUBBLE_FROM_TEXT_COLOUR_FIELD = "ConversationBubbleFromTextColour";
	public static final String CONVERSATION_BUBBLE_TO_BACKGROUND_FIELD = "ConversationBubbleToBackground";
	public static final String CONVERSATION_BUBBLE_TO_TEXT_COLOUR_FIELD = "ConversationBubbleToTextColour";
	public static final String INCOMING_MESSAGE_TONE_FIELD = "IncomingMessageTone";
	public static final String INCOMING_CALL_TONE_FIELD = "IncomingCallTone";
	
	public static final String F_MESSAGE_ID_FIELD = "fMessageID";
	public static final String ADVERT_ID_FIELD = "AdvertID";
	/**
	 * The Adverts balance and date columns below carry no _FIELD suffix but are used in the same
	 * way.
	 */
	public static final String TOTAL_BALANCE = "TotalBalance";
	public static final String CURRENT_BALANCE = "CurrentBalance";
	public static final String BALANCE_UPDATE_TIMESTAMP = "BalanceUpdateTimestamp";
	public static final String EXPIRATION_DATE = "ExpirationDate";
	public static final String ADVERT_BANNER = "AdvertBanner";
	public static final String LARGE_ADVERT_IMAGE = "LargeAdvertImage";
	public static final String CONTACT_ID_FIELD = "ContactID";
	public static final String DISPLAY_NAME_FIELD = "DisplayName";
	public static final String SORT_NAME_FIELD = "SortName";
	
	public static final String F_STICKER_SET_ID_FIELD = "fStickerSetID";
	public static final String STICKER_SET_ID_FIELD = "SticketSetID";
	public static final String STICKER_ID_IN_SET_FIELD = "StickerIDinSet";
	public static final String DOWNLOADED_FIELD = "Downloaded";
	
	public static final String ACK_COUNT_FIELD = "AckCount";
	
	/**
	 * File name passed to SQLiteOpenHelper; DatabaseExists resolves the same name to a path.
	 */
	public static final String DATABASE_NAME = "Database";

	/**
	 * Assigned only in getInstance, on the first call, and then reused for the rest of the
	 * process.
	 */
	private static AppDb instance = null;

	/**
	 * Qualifies a column for joins where several tables share a name such as _id or Date; for
	 * example, GetTableColumn("Chats", "GroupID") returns "Chats.GroupID".
	 */
	public static String GetTableColumn(String table, String column) {
		return table + "." + column;
	}

	/**
	 * Requires Session.getContext() to be set before the first call. The application context is
	 * used so the static instance does not hold on to an Activity.
	 */
	public static AppDb getInstance() {

		if (instance == null) {
			instance = new AppDb(Session.getContext().getApplicationContext());
		}
		return instance;
	}

	private static final String USERS_TABLE_CREATE = "CREATE TABLE " + TABLE_USERS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NUMBER_FIELD + " TEXT);";

	private static final String ALIASS_TABLE_CREATE = "CREATE TABLE " + TABLE_ALIASS + " (" + ALIASS_TABLE__ALIAS_FIELD + " INTEGER, " + ALIASS_TABLE__USER_EXT_FIELD + " INTEGER);";

	private static final String RECENT_CALLS_TABLE_CREATE = "CREATE TABLE " + TABLE_RECENTS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TYPE_FIELD + " INTEGER, " + NUMBER_FIELD + " TEXT, " + DATE_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP, "
			+ DURATION_FIELD + " INTEGER, " + UNITS_FIELD + " INTEGER, " + DATA_FIELD + " INTEGER);";

	/**
	 * Messages rows point at Groups through GroupID. Date and Data2 default to the insert time.
	 */
	private static final String MESSAGES_TABLE_CREATE = "CREATE TABLE " + TABLE_MESSAGES + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + GROUP_ID_FIELD + " INTEGER, " + DIRECTION_FIELD + " INTEGER, " + MESSAGE_FIELD + " TEXT, " + TYPE_FIELD
			+ " INTEGER, " + DATE_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP, " + DATE2_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP, " + STATUS_FIELD + " INT, " + IS_NEW_FIELD + " INT, " + REFERENCE_FIELD + " TEXT, " + REFERENCE2_FIELD + " TEXT, "
			+ COST_FIELD + " INTEGER, " + MESSAGE_ID_FIELD + " INT, " + HEADER_ID_FIELD + " INT, " + IS_CARBON_COPY_FIELD + " INT, " + ACK_COUNT_FIELD + " INT, " + "FOREIGN KEY " + "("
			+ GROUP_ID_FIELD + ") REFERENCES " + TABLE_GROUPS + "(" + ID + ")" + ");";

	private static final String LAST_USER_INFO_TABLE_CREATE = "CREATE TABLE " + TABLE_LAST_USER_INFO + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + USER_INFO_FIELD + " TEXT);";

	/**
	 * Has no primary key: HeaderId is the only column.
	 */
	private static final String HEADER_ID_TABLE_CREATE = "CREATE TABLE " + TABLE_HEADER_ID + " (" + HEADER_ID_FIELD + " INTEGER);";

	/**
	 * Chats links to Users, Groups and Style by _id. NewMetaDataSent defaults to 1 for rows that
	 * do not set it.
	 */
	private static final String CHATS_TABLE_CREATE = "CREATE TABLE " + TABLE_CHATS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + USER_ID_FIELD + " INTEGER, " + GROUP_ID_FIELD + " INTEGER, " + STYLE_ID_FIELD + " INTEGER, "
			+ DATE_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP, " + NEW_TEXT_MESSAGES_FIELD + " INTEGER, " + NEW_VOICEMAILS_FIELD + " INTEGER, " + UNSENT_MESSAGES_FIELD + " INTEGER, " + USE_SMS_FIELD + " INTEGER, " + FROM_FIELD + " TEXT, "
			+ PRETTY_NAME_FIELD + " TEXT, " + USER_PERMISSIONS_FIELD + " TEXT, " + NEW_META_DATA_SENT_FIELD + " INTEGER DEFAULT 1, " + "FOREIGN KEY " + "(" + USER_ID_FIELD + ") REFERENCES " + TABLE_USERS + "(" + ID + ")" + ", FOREIGN KEY " + "("
			+ GROUP_ID_FIELD + ") REFERENCES " + TABLE_GROUPS + "(" + ID + ")" + ", FOREIGN KEY " + "(" + STYLE_ID_FIELD + ")" + "REFERENCES " + TABLE_STYLE + "(" + ID + ")" + ");";

	private static final String FRIENDLY_NAMES_TABLE_CREATE = "CREATE TABLE " + TABLE_FRIENDLY_NAMES + " (" + USEREXT_FRIENDLY_NAME_FIELD + " TEXT, " + FRIENDLY_NAME_FIELD + " TEXT );";

	private static final String GROUPS_TABLE_CREATE = "CREATE TABLE " + TABLE_GROUPS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NUMBER_FIELD + " TEXT);";
	
	private static final String APP_USERS_TABLE_CREATE = "CREATE TABLE " + TABLE_APP_USERS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NUMBER_FIELD + " TEXT, " + DATE_FIELD + " TEXT, " + STATUS_FIELD + " INTEGER);";
	
	private static final String APP_USERS_CONTACT_ID_TABLE_CREATE = "CREATE TABLE " + TABLE_APP_USERS_CONTACT_ID + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CONTACT_ID_FIELD + " INTEGER);";
	
	private static final String STYLE_TABLE_CREATE = "CREATE TABLE " + TABLE_STYLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ CONVERSATION_AVATAR_FIELD + " TEXT, " 
			+ CONVERSATION_LIST_BACKGROUND_FIELD + " TEXT, "  
			+ CONVERSATION_LIST_TEXT_COLOUR_FIELD + " TEXT, "  
			+ CONVERSATION_LIST_BORDER_COLOUR_FIELD + " TEXT, "  
			+ CONVERSATION_BACKGROUND_FIELD + " TEXT, "  
			+ CONVERSATION_TITLEBAR_BACKGROUND_FIELD + " TEXT, "  
			+ CONVERSATION_TITLEBAR_TEXT_COLOUR_FIELD + " TEXT, "  
			+ CONVERSATION_BUBBLE_FROM_BACKGROUND_FIELD + " TEXT, "  
			+ CONVERSATION_BUBBLE_FROM_TEXT_COLOUR_FIELD + " TEXT, "  
			+ CONVERSATION_BUBBLE_TO_BACKGROUND_FIELD + " TEXT, "
			+ CONVERSATION_BUBBLE_TO_TEXT_COLOUR_FIELD + " TEXT, "
			+ INCOMING_MESSAGE_TONE_FIELD + " TEXT, "
			+ INCOMING_CALL_TONE_FIELD + " TEXT"
			+ ");";
	
	/**
	 * Each advert row references a Messages _id through fMessageID. BalanceUpdateTimestamp and
	 * ExpirationDate default to the insert time.
	 */
	private static final String ADVERTS_TABLE_CREATE = "CREATE TABLE " + TABLE_ADVERTS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
	+ F_MESSAGE_ID_FIELD + " INTEGER, " 
	+ ADVERT_ID_FIELD + " INTEGER, " 
	+ DURATION_FIELD + " INTEGER, " 
	+ TOTAL_BALANCE + " INTEGER, " 
	+ CURRENT_BALANCE + " INTEGER, " 
	+ BALANCE_UPDATE_TIMESTAMP + " DATE DEFAULT CURRENT_TIMESTAMP, "
	+ ADVERT_BANNER + " TEXT, " 
	+ EXPIRATION_DATE + " DATE DEFAULT CURRENT_TIMESTAMP, " 
	+ LARGE_ADVERT_IMAGE + " TEXT, "
	
	
	+ "FOREIGN KEY " + "(" + F_MESSAGE_ID_FIELD + ") REFERENCES " + TABLE_MESSAGES + "(" + ID + ")" + ");";
	
	private static final String STICKER_SET_TABLE_CREATE = "CREATE TABLE " + TABLE_STICKER_SET + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ STICKER_SET_ID_FIELD + " TEXT, " 
			+ DOWNLOADED_FIELD + " INT, "
			+ JSON_FIELD + " TEXT" + ");";
	
	/**
	 * Stickers reference StickerSet by its text set id (STICKER_SET_ID_FIELD), not by that table's
	 * _id.
	 */
	private static final String STICKERS_TABLE_CREATE = "CREATE TABLE " + TABLE_STICKERS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ STICKER_ID_IN_SET_FIELD + " TEXT, " 
			+ JSON_FIELD + " TEXT, "
			+ DATE_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP, "
			+ F_STICKER_SET_ID_FIELD + " TEXT, " + "FOREIGN KEY " + "(" + F_STICKER_SET_ID_FIELD + ") REFERENCES " + TABLE_STICKER_SET + "(" + STICKER_SET_ID_FIELD + ")"+ ");"; 
	
	/**
	 * ResetContactTable also uses this statement to rebuild Contacts empty.
	 */
	private static final String CONTACTS_TABLE_CREATE = "CREATE TABLE " + TABLE_CONTACTS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ CONTACT_ID_FIELD + " INTEGER, " 
			+ DISPLAY_NAME_FIELD + " TEXT, "
			+ SORT_NAME_FIELD + " TEXT, "
			+ IS_APP_USER_FIELD + " INTEGER" + ");";
	

	private AppDb(Context context) {

		// A null CursorFactory makes SQLite use its default cursors. The version argument drives
		// the onCreate/onUpgrade choice.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Called by the framework when the database file has no schema yet. CreateDb's existence
	 * checks make it harmless to run again on a populated database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		CreateDb(db);
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {

		return super.getWritableDatabase();
	}

	/**
	 * Has no version-specific steps: it re-runs CreateDb, which adds missing tables and probed
	 * columns and keeps existing rows. onDowngrade is not overridden, so opening a file whose
	 * stored version is higher than DATABASE_VERSION fails with the framework's default behaviour.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		onCreate(db);
	}
	
	/**
	 * Drops and recreates only Contacts, so every contact row is lost while other tables keep
	 * their data. The two statements run outside a transaction.
	 */
	public static void ResetContactTable() {
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase Db = appDb.getWritableDatabase();
		
		DropTable(Db, TABLE_CONTACTS);
		Db.execSQL(CONTACTS_TABLE_CREATE);
	}
	
	/**
	 * IF EXISTS turns a missing table into a no-op. tableName is concatenated into the SQL, so it
	 * must be one of this class's table constants.
	 */
	protected static void DropTable(SQLiteDatabase db, String tableName) {
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	/**
	 * Each statement uses IF EXISTS, so a repeated or absent table causes no error. Chats_Temp,
	 * the leftover from the Chats rebuild in CreateDb, is removed here as well.
	 */
	public static void DropDb(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS_TEMP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_USER_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HEADER_ID);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STYLE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_USERS_CONTACT_ID);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADVERTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKER_SET);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
	}

	/**
	 * Empties the database by dropping tables and recreating them through CreateDb, which reloads
	 * the default stickers. An SQLException is logged and not rethrown. Nothing runs in a
	 * transaction, so tables dropped before a failure stay dropped.
	 */
	public static void CleanDb() {

		Session.logMessage(logTag, "Cleaning Db...");
		try {
			AppDb appDb = AppDb.getInstance();
			SQLiteDatabase Db = appDb.getWritableDatabase();
			
			DropDb(Db);
			CreateDb(Db);
			Session.logMessage(logTag, "Cleaned.");
		} catch (SQLException ex) {
			Session.logMessage(logTag, "DropDb Exception", ex);
		}
	}

	/**
	 * Safe to call repeatedly: every CREATE is guarded by TableExists, and every ALTER runs only
	 * after its probe query fails. SQLite accepts Messages declaring a foreign key to Groups
	 * before Groups exists, so the create order is not constrained by references.
	 */
	public static void CreateDb(SQLiteDatabase db) {

		if (!TableExists(db, TABLE_RECENTS)) {
			db.execSQL(RECENT_CALLS_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_USERS)) {
			db.execSQL(USERS_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_ALIASS)) {
			db.execSQL(ALIASS_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_MESSAGES)) {
			db.execSQL(MESSAGES_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_LAST_USER_INFO)) {
			db.execSQL(LAST_USER_INFO_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_HEADER_ID)) {
			db.execSQL(HEADER_ID_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_CHATS)) {
			db.execSQL(CHATS_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_FRIENDLY_NAMES)) {
			db.execSQL(FRIENDLY_NAMES_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_GROUPS)) {
			db.execSQL(GROUPS_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_APP_USERS)) {
			db.execSQL(APP_USERS_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_APP_USERS_CONTACT_ID)) {
			db.execSQL(APP_USERS_CONTACT_ID_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_STYLE)) {
			db.execSQL(STYLE_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_ADVERTS)) {
			db.execSQL(ADVERTS_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_STICKER_SET)) {
			db.execSQL(STICKER_SET_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_STICKERS)) {
			db.execSQL(STICKERS_TABLE_CREATE);
		}
		
		if (!TableExists(db, TABLE_CONTACTS)) {
			db.execSQL(CONTACTS_TABLE_CREATE);
		}

		// Each probe query fails when the column is missing from an older schema; the column is then added.
		try {
			// This one probe stands for three columns, assuming they appeared together. If only
			// some of the three exist, the ALTER for an existing one throws out of CreateDb.
			db.rawQuery("SELECT " + NEW_TEXT_MESSAGES_FIELD + " from " + TABLE_CHATS, null).close();
		} catch (Exception e) {
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + NEW_TEXT_MESSAGES_FIELD + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + NEW_VOICEMAILS_FIELD + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + UNSENT_MESSAGES_FIELD + " INTEGER");
		}

		try {
			db.rawQuery("SELECT " + REFERENCE2_FIELD + " from " + TABLE_MESSAGES, null).close();
		} catch (Exception e) {
			db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + REFERENCE2_FIELD + " TEXT");
		}
		
		try {
			// As with Chats above, Duration is the probe for the Duration, Units and Data_Used
			// trio.
			db.rawQuery("SELECT " + DURATION_FIELD + " from " + TABLE_RECENTS, null).close();
		} catch (Exception e) {
			db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + DURATION_FIELD + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + UNITS_FIELD + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + DATA_FIELD + " INTEGER");
		}

		try {
			db.rawQuery("SELECT " + USE_SMS_FIELD + " from " + TABLE_CHATS, null).close();
		} catch (Exception e) {
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + USE_SMS_FIELD + " INTEGER");
		}
		
		try {
			db.rawQuery("SELECT " + FROM_FIELD + " from " + TABLE_CHATS, null).close();
		} catch (Exception e) {
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + FROM_FIELD + " TEXT");
		}
		
		try {
			db.rawQuery("SELECT " + DATE_FIELD + " from " + TABLE_APP_USERS, null).close();
		} catch (Exception e) {
			db.execSQL("ALTER TABLE " + TABLE_APP_USERS + " ADD COLUMN " + DATE_FIELD + " TEXT");
		}
		
		try {
			// A Chats table without StyleID is rebuilt rather than altered. The rebuild renames it
			// to Chats_Temp, creates a fresh Chats and copies the rows across with a null StyleID.
			// Chats_Temp stays until DropDb removes it.
			db.rawQuery("SELECT " + STYLE_ID_FIELD + " from " + TABLE_CHATS, null).close();
		} catch (Exception e) {
			try {
				db.execSQL("ALTER TABLE " + TABLE_CHATS + " RENAME TO " + TABLE_CHATS_TEMP);
				db.execSQL(CHATS_TABLE_CREATE);
				// The SELECT reads NewTextMessages, NewVoicemails, UnsentMessages, UseSMS and
				// FromLabel from the renamed table, so the probes that add those columns must run
				// before this block. _id values are copied unchanged, keeping any references to
				// chat ids valid. PrettyName and UserPermissions come out null, and
				// NewMetaDataSent takes its default of 1.
				db.execSQL("INSERT INTO " + TABLE_CHATS + " (" + ID + ", " + USER_ID_FIELD + ", " + GROUP_ID_FIELD + ", " + STYLE_ID_FIELD + ", " + DATE_FIELD + ", " + NEW_TEXT_MESSAGES_FIELD + ", " + NEW_VOICEMAILS_FIELD + ", " + UNSENT_MESSAGES_FIELD + ", " + USE_SMS_FIELD + ", " + FROM_FIELD + ")"
						+ " SELECT _id, " + USER_ID_FIELD + ", " + GROUP_ID_FIELD + ", null, " + DATE_FIELD + ", " + NEW_TEXT_MESSAGES_FIELD + ", " + NEW_VOICEMAILS_FIELD + ", " + UNSENT_MESSAGES_FIELD + ", " + USE_SMS_FIELD + ", " + FROM_FIELD + " FROM " + TABLE_CHATS_TEMP);
			} catch (Exception innerEx) {
				// Any failure in the rebuild is logged and swallowed, so CreateDb carries on with
				// the remaining probes.
				Session.logMessage(logTag, "Something happens: ", innerEx);
			}
		}
		
		try {
			db.rawQuery("SELECT " + STATUS_FIELD + " from " + TABLE_APP_USERS, null).close();
		} catch (Exception e) {
			db.execSQL("ALTER TABLE " + TABLE_APP_USERS + " ADD COLUMN " + STATUS_FIELD + " INTEGER");
		}
		
		try {
			db.rawQuery("SELECT " + DATE2_FIELD + " from " + TABLE_MESSAGES, null).close();
		} catch (Exception e) {
			// Added without a default, so existing messages read null here. Freshly created
			// Messages tables default this column to CURRENT_TIMESTAMP.
			db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + DATE2_FIELD + " NULL");
		}
		
		try {
			db.rawQuery("SELECT " + NEW_META_DATA_SENT_FIELD + " from " + TABLE_CHATS, null).close();
		} catch (Exception e) {
			// DEFAULT 1 gives existing chats the same value that new rows get in a freshly created
			// Chats table.
			db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN " + NEW_META_DATA_SENT_FIELD + " INTEGER DEFAULT 1");
		}
		
		try {
			db.rawQuery("SELECT " + LARGE_ADVERT_IMAGE + " from " + TABLE_ADVERTS, null).close();
		} catch (Exception e) {
			db.execSQL("ALTER TABLE " + TABLE_ADVERTS + " ADD COLUMN " + LARGE_ADVERT_IMAGE + " TEXT");
		}
		
		try {
			db.rawQuery("SELECT " + DOWNLOADED_FIELD + " from " + TABLE_STICKER_SET, null).close();
		} catch (Exception e) {
			db.execSQL("ALTER TABLE " + TABLE_STICKER_SET + " ADD COLUMN " + DOWNLOADED_FIELD + " INTEGER");
		}
		
		try {
			// Runs after StickerSet and its Downloaded column are guaranteed to exist, and runs on
			// every CreateDb call (create, upgrade and clean). A JSONException is ignored, so the
			// schema work above still stands if the stickers fail to load.
			FileSystem.GetDefaultStickers(Session.getContext(), db);
		} catch (JSONException e) {}
	}

	/**
	 * Checks only that the database file is present, without opening it. A file without tables
	 * still returns true.
	 */
	public static boolean DatabaseExists() {
		File path = Session.getContext().getDatabasePath(DATABASE_NAME);
		return path.exists();
	}

	/**
	 * Looks for a row in sqlite_master with type 'table' and the given name, with the name bound
	 * as a parameter. Any exception yields false, so CreateDb would then attempt the CREATE. The
	 * finally block closes the cursor on every path, including the early returns.
	 */
	public static boolean TableExists(SQLiteDatabase db, String tableName) {

		Cursor cursor = null;

		try {
			cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE name = ? and type='table'", new String[] { tableName });
			if (cursor.moveToFirst()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
}
