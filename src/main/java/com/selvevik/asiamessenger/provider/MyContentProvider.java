package com.selvevik.asiamessenger.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.selvevik.asiamessenger.provider.ProviderContract.EntryContract;

public class MyContentProvider extends ContentProvider {
	/**
	 * This is the application's package name taken from ProviderContract. Loading this class
	 * therefore calls ApplicationContext.getContext().getPackageName(), so that context must
	 * already exist, and incoming URIs must use this exact authority to match.
	 */
	public static final String AUTHORITY = ProviderContract.authority;
	/**
	 * The root node's code is -1, the value of UriMatcher.NO_MATCH. A URI that fits no registered
	 * pattern therefore yields -1 and reaches each switch's default branch, which throws
	 * UnsupportedOperationException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(-1);
	/**
	 * Set once in onCreate and shared by every request. The database file is opened lazily by the
	 * first getReadableDatabase or getWritableDatabase call, not when the helper is built.
	 */
	DatabaseHelper dbHelper;

	/**
	 * Owns the schema of asiamessenger.db. onCreate builds every table, and any version change, up
	 * or down, drops all thirteen tables and runs onCreate again, so stored rows never survive a
	 * version change.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(final Context context) {
			// The null selects the default cursor factory. Version 20 is compared with the version
			// stored in the file: a higher code version runs onUpgrade, a lower one runs
			// onDowngrade, and both wipe all data.
			super(context, "asiamessenger.db", null, 20);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// entry, pymk, users, channels, countries and governorate are the six tables this
			// provider's URIs reach. Their column names must match the keys callers use in
			// ContentValues and projections.
			db.execSQL("CREATE TABLE entry (_id INTEGER PRIMARY KEY,entry_id INTEGER,idfacebookfeed TEXT,idchannel INTEGER,description TEXT,channel_name TEXT,feedimage TEXT,channelimage TEXT,media_type INTEGER,url TEXT,date TEXT,is_active INTEGER,feed_number INTEGER,display_type TEXT,title TEXT,isliked INTEGER,likescount INTEGER,commentscount INTEGER,idobjecttype INTEGER,moremedia INTEGER,morecomments INTEGER,published INTEGER,width INTEGER,height INTEGER)");
			db.execSQL("CREATE TABLE pymk (_id INTEGER PRIMARY KEY,pymk_id TEXT,pymk_name TEXT,image TEXT)");
			// UNIQUE(user_id) ON CONFLICT REPLACE makes a second insert with the same user_id
			// remove the existing row and store the new one instead of failing. The users insert
			// path therefore does not throw on a repeated user_id, and the returned URI carries
			// the rowid of the newly stored row.
			db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY,user_id TEXT,user_firstname TEXT,user_lastname TEXT,user_fullname TEXT,user_name TEXT,user_msisdn TEXT,user_birthdate TEXT,user_maritalstatus TEXT,user_gender TEXT,image TEXT,country_code TEXT,xmpp_domain TEXT,xmpp_port TEXT,user_isliked INTEGER,user_islikeyou INTEGER,user_isblocked INTEGER,user_ismatch INTEGER,user_isfavorite INTEGER,user_isdiscover INTEGER,user_ispymk INTEGER, UNIQUE(user_id) ON CONFLICT REPLACE);");
			db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY,channel_id TEXT,channel_id_language TEXT,channel_name TEXT,channel_description TEXT,channel_image TEXT,channel_url TEXT,channel_nbr_sub TEXT,channel_created TEXT,channel_recommended INTEGER,channel_isjoined INTEGER,channel_iscreated INTEGER,channel_state TEXT)");
			db.execSQL("CREATE TABLE countries (_id INTEGER PRIMARY KEY,country_id TEXT,country_name TEXT,country_code TEXT)");
			db.execSQL("CREATE TABLE governorate (_id INTEGER PRIMARY KEY,governorate_id TEXT,governorate_name TEXT,country_id TEXT)");
			// No URI registered in this provider reaches the tbl_ tables; here they are only
			// created and dropped. Because they use IF NOT EXISTS, running this again on an
			// existing table keeps its old columns.
			db.execSQL("create table if not exists tbl_chat (_id integer primary key autoincrement, remote_jid TEXT,name TEXT,device TEXT,message_id TEXT,from_me INTEGER,chat_type TEXT,chat_body TEXT,message_status INTEGER,file_name TEXT,file_size TEXT,file_link TEXT,file_path TEXT,file_duration TEXT,file_status INTEGER,longitude TEXT,latitude TEXT,message_stanza TEXT,delay_time TEXT,date_time TEXT);");
			db.execSQL("create table if not exists tbl_conversations (_id integer primary key autoincrement, conversation_id TEXT,conversation_name TEXT,conversation_device TEXT,conversation_image_url TEXT,conversation_server TEXT,conversation_chat TEXT,conversation_time TEXT,conversation_nrc TEXT,conversation_type TEXT,conversation_mo TEXT,conversation_voice_server TEXT,LOCATION TEXT,conversation_status TEXT);");
			db.execSQL("create table if not exists tbl_recent_emoji (_id integer primary key autoincrement, emoji_id INTEGER,emoji_unicode TEXT,emoji_date TEXT);");
			db.execSQL("create table if not exists tbl_pending (_id integer primary key autoincrement, remote_jid TEXT,message_id TEXT);");
			db.execSQL("create table if not exists tbl_contacts (_id integer PRIMARY KEY autoincrement,contactid TEXT,contactmo TEXT,name TEXT,imageurl TEXT,thumburl TEXT,xmppserver TEXT,xmppport TEXT,voip_server TEXT,voip_port TEXT,idhandset TEXT,userstatus TEXT,is_visible INTEGER);");
			// Both contact tables are keyed by contactid with ON CONFLICT REPLACE, so inserting an
			// existing contactid again overwrites the earlier row instead of raising a constraint
			// error.
			db.execSQL("create table if not exists tbl_all_contacts (_id integer PRIMARY KEY autoincrement,contactid TEXT,name TEXT,mobile TEXT, UNIQUE(contactid) ON CONFLICT REPLACE);");
			db.execSQL("create table if not exists tbl_contacts_temp (_id integer PRIMARY KEY autoincrement,contactid TEXT,name TEXT,mobile TEXT, UNIQUE(contactid) ON CONFLICT REPLACE);");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			// IF EXISTS lets each drop succeed even when the table was never created, for example
			// in a file that predates it.
			db.execSQL("DROP TABLE IF EXISTS entry");
			db.execSQL("DROP TABLE IF EXISTS pymk");
			db.execSQL("DROP TABLE IF EXISTS users");
			db.execSQL("DROP TABLE IF EXISTS channels");
			db.execSQL("DROP TABLE IF EXISTS countries");
			db.execSQL("DROP TABLE IF EXISTS governorate");
			db.execSQL("DROP TABLE IF EXISTS tbl_chat");
			db.execSQL("DROP TABLE IF EXISTS tbl_conversations");
			db.execSQL("DROP TABLE IF EXISTS tbl_recent_emoji");
			db.execSQL("DROP TABLE IF EXISTS tbl_pending");
			db.execSQL("DROP TABLE IF EXISTS tbl_contacts");
			db.execSQL("DROP TABLE IF EXISTS tbl_all_contacts");
			db.execSQL("DROP TABLE IF EXISTS tbl_contacts_temp");
			// The drop list must cover every table onCreate makes. A table left out would make its
			// plain CREATE TABLE throw "already exists", or, for an IF NOT EXISTS table, silently
			// keep its old columns.
			onCreate(db);
		}

		@Override
		public void onDowngrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			// SQLiteOpenHelper's default onDowngrade throws. This override instead wipes and
			// rebuilds exactly like onUpgrade, so opening a file written with a higher version
			// discards its data rather than failing.
			db.execSQL("DROP TABLE IF EXISTS entry");
			db.execSQL("DROP TABLE IF EXISTS pymk");
			db.execSQL("DROP TABLE IF EXISTS users");
			db.execSQL("DROP TABLE IF EXISTS channels");
			db.execSQL("DROP TABLE IF EXISTS countries");
			db.execSQL("DROP TABLE IF EXISTS governorate");
			db.execSQL("DROP TABLE IF EXISTS tbl_chat");
			db.execSQL("DROP TABLE IF EXISTS tbl_conversations");
			db.execSQL("DROP TABLE IF EXISTS tbl_recent_emoji");
			db.execSQL("DROP TABLE IF EXISTS tbl_pending");
			db.execSQL("DROP TABLE IF EXISTS tbl_contacts");
			db.execSQL("DROP TABLE IF EXISTS tbl_all_contacts");
			db.execSQL("DROP TABLE IF EXISTS tbl_contacts_temp");
			onCreate(db);
		}
	}

	/**
	 * Each table has an odd code for its collection URI and the next even code for a single row.
	 * The codes only need to be distinct from each other and from -1.
	 */
	private static final int ENTRIES = 1;
	private static final int ENTRIES_ID = 2;

	private static final int PYMK = 3;
	private static final int PYMK_ID = 4;

	private static final int USERS = 5;
	private static final int USERS_ID = 6;

	private static final int CHANNELS = 7;
	private static final int CHANNELS_ID = 8;

	private static final int COUNTRIES = 9;
	private static final int COUNTRIES_ID = 10;

	private static final int GOVERNORATES = 11;
	private static final int GOVERNORATES_ID = 12;

	static {
		// "*" matches exactly one path segment of any text, so "user/7" gives USERS_ID, while
		// "user/7/x" and the bare authority give -1. Paths and table names differ: "entries"
		// serves entry, "user" serves users, "channel" serves channels and "country" serves
		// countries.
		uriMatcher.addURI(AUTHORITY, "entries", ENTRIES);
		uriMatcher.addURI(AUTHORITY, "entries/*", ENTRIES_ID);

		uriMatcher.addURI(AUTHORITY, "pymk", PYMK);
		uriMatcher.addURI(AUTHORITY, "pymk/*", PYMK_ID);

		uriMatcher.addURI(AUTHORITY, "user", USERS);
		uriMatcher.addURI(AUTHORITY, "user/*", USERS_ID);

		uriMatcher.addURI(AUTHORITY, "channel", CHANNELS);
		uriMatcher.addURI(AUTHORITY, "channel/*", CHANNELS_ID);

		uriMatcher.addURI(AUTHORITY, "country", COUNTRIES);
		uriMatcher.addURI(AUTHORITY, "country/*", COUNTRIES_ID);

		uriMatcher.addURI(AUTHORITY, "governorate", GOVERNORATES);
		uriMatcher.addURI(AUTHORITY, "governorate/*", GOVERNORATES_ID);
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper, so returning true does not mean the database opened. Creating or
		// upgrading the file waits until the first query or write.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(final Uri uri) {
		final int match = uriMatcher.match(uri);

		switch (match) {
			case ENTRIES:
				return "vnd.android.cursor.dir/vnd.asiamessenger.entries";
			case ENTRIES_ID:
				return "vnd.android.cursor.item/vnd.asiamessenger.entry";

			case PYMK:
				return "vnd.android.cursor.dir/vnd.asiamessenger.pymks";
			case PYMK_ID:
				return "vnd.android.cursor.item/vnd.asiamessenger.pymk";
			case USERS:
				return "vnd.android.cursor.dir/vnd.halamessenger.users";
			case USERS_ID:
				return "vnd.android.cursor.item/vnd.halamessenger.user";
			case CHANNELS:
				return "vnd.android.cursor.dir/vnd.asiamessenger.channels";
			case CHANNELS_ID:
				return "vnd.android.cursor.item/vnd.asiamessenger.channel";
			case COUNTRIES:
				return "vnd.android.cursor.dir/vnd.asiamessenger.countries";
			case COUNTRIES_ID:
				return "vnd.android.cursor.item/vnd.asiamessenger.country";
			case GOVERNORATES:
				return "vnd.android.cursor.dir/vnd.asiamessenger.governorates";
			case GOVERNORATES_ID:
				return "vnd.android.cursor.item/vnd.asiamessenger.governorate";
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Fills a new SelectionBuilder for the matched table and returns the cursor from its query.
	 * projection and sortOrder are passed to the builder unchanged.
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder) {

		SelectionBuilder builder = new SelectionBuilder();
		// On first use this opens the file and may run DatabaseHelper.onCreate or onUpgrade, so
		// the first query after a version change sees empty tables.
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c;

		int uriType = uriMatcher.match(uri);
		Context ctx = getContext();
		// Each *_ID case adds the id filter and falls through to its table's query
		switch (uriType) {
			case ENTRIES_ID:
				// For "entries/12" the id is the text "12". It is passed as the argument for the ?
				// placeholder instead of being concatenated into the clause, and it is given to
				// the builder before the caller's selection.
				String id = uri.getLastPathSegment();
				builder.where(EntryContract._ID + "=?", id);
			case ENTRIES:
				builder.table("entry").where(selection, selectionArgs);
				c = builder.query(db, projection, sortOrder);
				// Registers the cursor on the request URI, so a later notifyChange on that URI, as
				// sent by insert, delete and update, reaches the cursor's observers.
				c.setNotificationUri(ctx.getContentResolver(), uri);
				return c;
			case PYMK_ID:
				// Assigns the id variable declared in the ENTRIES_ID case rather than declaring a
				// new one, because all cases of a switch share one scope.
				id = uri.getLastPathSegment();
				builder.where(EntryContract._ID + "=?", id);
			case PYMK:
				builder.table("pymk").where(selection, selectionArgs);
				c = builder.query(db, projection, sortOrder);
				c.setNotificationUri(ctx.getContentResolver(), uri);
				return c;
			case USERS_ID:
				id = uri.getLastPathSegment();
				// EntryContract._ID is BaseColumns._ID, the "_id" column every table here defines,
				// so it selects the users row by its own _id.
				builder.where(EntryContract._ID + "=?", id);
			case USERS:
				builder.table("users").where(selection, selectionArgs);
				c = builder.query(db, projection, sortOrder);
				c.setNotificationUri(ctx.getContentResolver(), uri);
				return c;
			case CHANNELS_ID:
				id = uri.getLastPathSegment();
				builder.where(EntryContract._ID + "=?", id);
			case CHANNELS:
				builder.table("channels").where(selection, selectionArgs);
				c = builder.query(db, projection, sortOrder);
				c.setNotificationUri(ctx.getContentResolver(), uri);
				return c;
			case COUNTRIES_ID:
				id = uri.getLastPathSegment();
				builder.where(EntryContract._ID + "=?", id);
			case COUNTRIES:
				builder.table("countries").where(selection, selectionArgs);
				c = builder.query(db, projection, sortOrder);
				c.setNotificationUri(ctx.getContentResolver(), uri);
				return c;
			case GOVERNORATES_ID:
				id = uri.getLastPathSegment();
				builder.where(EntryContract._ID + "=?", id);
			case GOVERNORATES:
				builder.table("governorate").where(selection, selectionArgs);
				c = builder.query(db, projection, sortOrder);
				c.setNotificationUri(ctx.getContentResolver(), uri);
				return c;
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Inserts into the matched collection's table and returns that collection's content URI with
	 * the new rowid appended; for example, a country stored as row 42 comes back as the country
	 * URI plus "/42". Single-row URIs throw UnsupportedOperationException.
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {

		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		Uri returnUri;
		switch (uriMatcher.match(uri)) {
			case ENTRIES: {
				// insertOrThrow raises SQLException instead of returning -1 when the insert fails.
				// The notification after the switch is therefore reached only once a row was
				// stored.
				final long longId = db.insertOrThrow("entry", null, values);
				// Built from EntryContract's URI, whose "entries" path is the one registered
				// above, so the returned URI matches ENTRIES_ID in later calls.
				returnUri = Uri.parse(ProviderContract.EntryContract.CONTENT_URI + "/" + longId);
				break;
			}
			case ENTRIES_ID: {
				throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
			}
			case PYMK: {
				final long longId = db.insertOrThrow(
						"pymk",
						null, values);
				returnUri = Uri.parse(PymkProviderContract.PymkContract.CONTENT_URI + "/"
						+ longId);
				break;
			}
			case PYMK_ID: {
				throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
			}
			case USERS: {
				final long longId = db.insertOrThrow(
						"users",
						null, values);
				// UserColumns supplies the "user" path the matcher knows, which differs from the
				// table name "users".
				returnUri = Uri.parse(ProviderContract.UserColumns.CONTENT_URI + "/"
						+ longId);
				break;
			}
			case USERS_ID: {
				throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
			}
			case CHANNELS: {
				final long longId = db.insertOrThrow(
						"channels",
						null, values);
				returnUri = Uri.parse(ChannelProviderContract.ChannelContract.CONTENT_URI + "/"
						+ longId);
				break;
			}
			case CHANNELS_ID: {
				throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
			}
			case COUNTRIES: {
				final long longId = db.insertOrThrow(
						"countries",
						null, values);
				returnUri = Uri.parse(CountryProviderContract.CountryContract.CONTENT_URI + "/"
						+ longId);
				break;
			}
			case COUNTRIES_ID: {
				throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
			}
			case GOVERNORATES: {
				final long longId = db.insertOrThrow(
						"governorate",
						null, values);
				returnUri = Uri.parse(GovernorateProviderContract.GovernorateContract.CONTENT_URI + "/"
						+ longId);
				break;
			}
			case GOVERNORATES_ID: {
				throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
			}
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
		final Context ctx = getContext();
		// Notifies observers of the URI that was inserted into. The false means no sync to the
		// network is requested.
		ctx.getContentResolver().notifyChange(uri, null, false);

		return returnUri;
	}

	/**
	 * Deletes rows from the matched table and returns the count the builder reports. For
	 * single-row URIs the builder receives the _id=? filter first and the caller's selection
	 * second.
	 */
	@Override
	public int delete(final Uri uri, String selection, String[] selectionArgs) {

		SelectionBuilder builder = new SelectionBuilder();
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		String sel;
		String[] args;
		switch (uriMatcher.match(uri)) {
			case ENTRIES:
				sel = selection;
				args = selectionArgs;
				count = builder.table("entry").where(sel, args).delete(db);
				break;
			case ENTRIES_ID: {
				// The last segment is used as given. For "entry/abc", no integer _id equals the
				// text "abc", so nothing is removed and the count is 0.
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				count = builder.table("entry").where(EntryContract._ID + "=?", id).where(sel,
						args).delete(db);
			}
			break;
			case PYMK:
				sel = selection;
				args = selectionArgs;
				count = builder.table("pymk")
						.where(sel, args).delete(db);
				break;
			case PYMK_ID: {
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				count = builder.table("pymk")
						.where(PymkProviderContract.PymkContract._ID + "=?", id).where(sel,
								args)
						.delete(db);
			}
			break;

			case USERS:
				sel = selection;
				args = selectionArgs;
				count = builder.table("users")
						.where(sel, args).delete(db);
				break;
			case USERS_ID: {
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				count = builder.table("users")
						.where(EntryContract._ID + "=?", id).where(sel,
								args)
						.delete(db);
			}
			break;
			case CHANNELS:
				sel = selection;
				args = selectionArgs;
				count = builder.table("channels")
						.where(sel, args).delete(db);
				break;
			case CHANNELS_ID: {
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				count = builder.table("channels")
						.where(ChannelProviderContract.ChannelContract._ID + "=?", id).where(sel,
								args)
						.delete(db);
			}
			break;
			case COUNTRIES:
				sel = selection;
				args = selectionArgs;
				count = builder.table("countries")
						.where(sel, args).delete(db);
				break;
			case COUNTRIES_ID: {
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				count = builder.table("countries")
						.where(CountryProviderContract.CountryContract._ID + "=?", id).where(sel,
								args)
						.delete(db);
			}
			break;
			case GOVERNORATES:
				sel = selection;
				args = selectionArgs;
				count = builder.table("governorate")
						.where(sel, args).delete(db);
				break;
			case GOVERNORATES_ID: {
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				count = builder.table("governorate")
						.where(GovernorateProviderContract.GovernorateContract._ID + "=?", id)
						.where(sel, args)
						.delete(db);
			}
			break;

			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
		final Context ctx = getContext();
		// Notifies even when count is 0, so observers of the URI are told after a delete that
		// removed nothing.
		ctx.getContentResolver().notifyChange(uri, null, false);
		return count;
	}

	/**
	 * Applies values to rows of the matched table and returns the builder's count. Table choice,
	 * filter order and notification follow delete case by case.
	 */
	@Override
	public int update(final Uri uri, final ContentValues values,
			String selection, String[] selectionArgs) {
		SelectionBuilder builder = new SelectionBuilder();
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		String sel;
		String[] args;
		switch (uriMatcher.match(uri)) {
			case ENTRIES:
				sel = selection;
				args = selectionArgs;
				count = builder.table("entry").where(sel, args).update(db, values);
				break;
			case ENTRIES_ID: {
				// Like delete, the id filter goes to the builder before the caller's selection,
				// and values are applied only by the final update call.
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				count = builder.table("entry").where(EntryContract._ID + "=?", id).where(sel,
						args).update(
						db, values);
			}
			break;
			case PYMK:
				sel = selection;
				args = selectionArgs;
				count = builder.table("pymk").where(sel,
						args).update(db,
						values);
				break;
			case PYMK_ID: {
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				count = builder.table("pymk").where(
						PymkProviderContract.PymkContract._ID + "=?", id).where(sel, args).update(
						db,
						values);
			}
			break;

			case USERS:
				sel = selection;
				args = selectionArgs;
				count = builder.table("users").where(sel,
						args).update(db,
						values);
				break;
			case USERS_ID: {
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				// Users are filtered on EntryContract._ID here too; it is the same "_id" column
				// the users table defines.
				count = builder.table("users").where(
						EntryContract._ID + "=?", id).where(sel, args).update(
						db,
						values);
			}
			break;
			case CHANNELS:
				sel = selection;
				args = selectionArgs;
				count = builder.table("channels").where(
						sel, args)
						.update(db, values);
				break;
			case CHANNELS_ID: {
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				count = builder.table("channels")
						.where(ChannelProviderContract.ChannelContract._ID + "=?", id).where(sel,
								args).update(
						db, values);
			}
			break;
			case COUNTRIES:
				sel = selection;
				args = selectionArgs;
				count = builder.table("countries").where(
						sel, args)
						.update(db, values);
				break;
			case COUNTRIES_ID: {
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				count = builder.table("countries")
						.where(CountryProviderContract.CountryContract._ID + "=?", id).where(sel,
								args).update(
						db, values);
			}
			break;
			case GOVERNORATES:
				sel = selection;
				args = selectionArgs;
				count = builder.table("governorate").where(
						sel, args)
						.update(db, values);
				break;
			case GOVERNORATES_ID: {
				String id = uri.getLastPathSegment();
				sel = selection;
				args = selectionArgs;
				count = builder.table("governorate")
						.where(GovernorateProviderContract.GovernorateContract._ID + "=?", id)
						.where(sel, args).update(
						db, values);
			}
			break;

			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
		final Context ctx = getContext();
		// Notifies the request URI itself, so a cursor that a query registered on "user/5" is told
		// of an update sent to "user/5".
		ctx.getContentResolver().notifyChange(uri, null, false);
		return count;
	}
}
