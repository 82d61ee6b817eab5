package com.jaldatia.poemtime;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class RiraProvider extends ContentProvider {

	private DatabaseHelper mOpenHelper;
	// the open database that queries share, reopened when PoetsList selects another file
	private SQLiteDatabase mDatabase;
	private String icmFolder = "icm";

	private static final UriMatcher sUriMatcher;
	private static HashMap<String, String> sPoetsProjectionMap;
	private static HashMap<String, String> sBooksProjectionMap;
	private static HashMap<String, String> sPartsProjectionMap;
	private static HashMap<String, String> sPoemsProjectionMap;
	private static HashMap<String, String> sVersesProjectionMap;
	private static HashMap<String, String> sPoemsVersesProjectionMap;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.jaldatia.provider.Rira", "poets", 1);
		sUriMatcher.addURI("com.jaldatia.provider.Rira", "poets/#", 2);
		sUriMatcher.addURI("com.jaldatia.provider.Rira", "books", 3);
		sUriMatcher.addURI("com.jaldatia.provider.Rira", "books/#", 4);
		sUriMatcher.addURI("com.jaldatia.provider.Rira", "parts", 5);
		sUriMatcher.addURI("com.jaldatia.provider.Rira", "parts/#", 6);
		sUriMatcher.addURI("com.jaldatia.provider.Rira", "poems", 7);
		sUriMatcher.addURI("com.jaldatia.provider.Rira", "poems/#", 8);
		sUriMatcher.addURI("com.jaldatia.provider.Rira", "verses", 9);
		sUriMatcher.addURI("com.jaldatia.provider.Rira", "verses/#", 10);
		sUriMatcher.addURI("com.jaldatia.provider.Rira", "poemsverses", 11);

		// Create and initialize projection map for all columns. This is
		// simply an identity mapping.
		sPoetsProjectionMap = new HashMap<String, String>();
		sPoetsProjectionMap.put("poet_id", "poet_id");
		sPoetsProjectionMap.put("poet_name", "poet_name");
		sPoetsProjectionMap.put("poet_fame", "poet_fame");
		sPoetsProjectionMap.put("poet_name", "poet_name");

		// Create and initialize projection map for all columns. This is
		// simply an identity mapping.
		sBooksProjectionMap = new HashMap<String, String>();
		sBooksProjectionMap.put("book_id", "book_id");
		sBooksProjectionMap.put("book_title", "book_title");
		sBooksProjectionMap.put("poet_fame", "poet_fame");
		sBooksProjectionMap.put("poet_name", "poet_name");

		// Create and initialize projection map for all columns. This is
		// simply an identity mapping.
		sPartsProjectionMap = new HashMap<String, String>();
		sPartsProjectionMap.put("part_id", "part_id");
		sPartsProjectionMap.put("poet_fame", "poet_fame");
		sPartsProjectionMap.put("poet_name", "poet_name");
		sPartsProjectionMap.put("book_title", "book_title");
		sPartsProjectionMap.put("part_title", "part_title");

		// Create and initialize projection map for all columns. This is
		// simply an identity mapping.
		sPoemsProjectionMap = new HashMap<String, String>();
		sPoemsProjectionMap.put("poem_id", "poem_id");
		sPoemsProjectionMap.put("poet_fame", "poet_fame");
		sPoemsProjectionMap.put("poet_name", "poet_name");
		sPoemsProjectionMap.put("book_title", "book_title");
		sPoemsProjectionMap.put("part_title", "part_title");
		sPoemsProjectionMap.put("poem_title", "poem_title");
		sPoemsProjectionMap.put("verse", "verse");

		// Create and initialize projection map for all columns. This is
		// simply an identity mapping.
		sVersesProjectionMap = new HashMap<String, String>();
		sVersesProjectionMap.put("verse_id", "verse_id");
		sVersesProjectionMap.put("block_id",
				"block_id");
		sVersesProjectionMap.put("poem_id",
				"poem_id");
		sVersesProjectionMap.put("verse_ord",
				"verse_ord");
		sVersesProjectionMap.put("block_ord",
				"block_ord");
		sVersesProjectionMap.put("verse", "verse");
		sVersesProjectionMap.put("poem_title",
				"poem_title");

		// Create and initialize projection map for all columns. This is
		// simply an identity mapping.
		sPoemsVersesProjectionMap = new HashMap<String, String>();
		sPoemsVersesProjectionMap.put("classicpoems__poem_contents.verse_id",
				"classicpoems__poem_contents.verse_id");
		sPoemsVersesProjectionMap.put("poet_fame",
				"poet_fame");
		sPoemsVersesProjectionMap.put("poet_name",
				"poet_name");
		sPoemsVersesProjectionMap.put("book_title",
				"book_title");
		sPoemsVersesProjectionMap.put("part_title",
				"part_title");
		sPoemsVersesProjectionMap.put("classicpoems__poem_header.poem_title",
				"classicpoems__poem_header.poem_title");
		sPoemsVersesProjectionMap.put("block_id", "block_id");
		sPoemsVersesProjectionMap.put("classicpoems__poem_header.poem_id",
				"classicpoems__poem_header.poem_id");
		sPoemsVersesProjectionMap.put("classicpoems__poem_contents.poem_id", "classicpoems__poem_contents.poem_id");
		sPoemsVersesProjectionMap.put("verse_ord", "verse_ord");
		sPoemsVersesProjectionMap.put("block_ord", "block_ord");
		sPoemsVersesProjectionMap.put("classicpoems__poem_header.verse",
				"classicpoems__poem_header.verse");
		sPoemsVersesProjectionMap.put("classicpoems__poem_contents.verse", "classicpoems__poem_contents.verse");
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "poemtime.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("RiraProvider", "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());

		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setStrict(true);

		String orderBy;

		switch (sUriMatcher.match(uri)) {
		case 1:
			qb.setTables("classicpoems__poet_header");
			qb.setProjectionMap(sPoetsProjectionMap);
			// If no sort order is specified use the default
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "poet_fame";
			} else {
				orderBy = sortOrder;
			}
			break;
		case 2:
			qb.setTables("classicpoems__poet_header");
			qb.setProjectionMap(sPoetsProjectionMap);
			// ID based search
			qb.appendWhere("poet_id" + "=" + uri.getPathSegments().get(1));
			// If no sort order is specified use the default
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "poet_fame";
			} else {
				orderBy = sortOrder;
			}
			break;
		case 3:
			qb.setTables("classicpoems__poet_contents");
			qb.setProjectionMap(sBooksProjectionMap);
			// If no sort order is specified use the default
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "book_ord";
			} else {
				orderBy = sortOrder;
			}
			break;
		case 4:
			qb.setTables("classicpoems__poet_contents");
			qb.setProjectionMap(sBooksProjectionMap);
			// ID based search
			qb.appendWhere("book_id" + "=" + uri.getPathSegments().get(1));
			// If no sort order is specified use the default
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "book_ord";
			} else {
				orderBy = sortOrder;
			}
			break;
		case 5:
			qb.setTables("classicpoems__part_header");
			qb.setProjectionMap(sPartsProjectionMap);
			// If no sort order is specified use the default
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "part_ord";
			} else {
				orderBy = sortOrder;
			}
			break;
		case 6:
			qb.setTables("classicpoems__part_header");
			qb.setProjectionMap(sPartsProjectionMap);
			// ID based search
			qb.appendWhere("part_id" + "=" + uri.getPathSegments().get(1));
			// If no sort order is specified use the default
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "part_ord";
			} else {
				orderBy = sortOrder;
			}
			break;
		case 7:
			qb.setTables("classicpoems__poem_header");
			qb.setProjectionMap(sPoemsProjectionMap);
			// If no sort order is specified use the default
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "poem_ord";
			} else {
				orderBy = sortOrder;
			}
			break;
		case 8:
			qb.setTables("classicpoems__poem_header");
			qb.setProjectionMap(sPoemsProjectionMap);
			// ID based search
			qb.appendWhere("poem_id" + "=" + uri.getPathSegments().get(1));
			// If no sort order is specified use the default
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "poem_ord";
			} else {
				orderBy = sortOrder;
			}
			break;
		case 9:
			qb.setTables("classicpoems__poem_contents");
			qb.setProjectionMap(sVersesProjectionMap);
			// If no sort order is specified use the default
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "verse_id";
			} else {
				orderBy = sortOrder;
			}
			break;
		case 10:
			qb.setTables("classicpoems__poem_contents");
			qb.setProjectionMap(sVersesProjectionMap);
			// ID based search
			qb.appendWhere("verse_id" + "=" + uri.getPathSegments().get(1));
			// If no sort order is specified use the default
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "verse_id";
			} else {
				orderBy = sortOrder;
			}
			break;
			
        case 11:
            qb.setTables("classicpoems__poem_header" + " JOIN "
                    + "classicpoems__poem_contents" + " ON ("
                    + "classicpoems__poem_header" + "." + "poem_id" + " = "
                    + "classicpoems__poem_contents" + "."
                    + "poem_id"
                    + " )");
            qb.setProjectionMap(sPoemsVersesProjectionMap);
            // If no sort order is specified use the default
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "classicpoems__poem_contents" + "." + "verse_id";
            } else {
                orderBy = sortOrder;
            }
            break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		File database = new File(
				Environment.getExternalStorageDirectory().getPath() + "/" + icmFolder + "/" + PoetsList.selectedDB);

		if (mDatabase == null || !mDatabase.getPath().equals(database.getPath()))
			mDatabase = SQLiteDatabase.openOrCreateDatabase(database, null);

		Cursor c = qb.query(mDatabase, projection, selection, selectionArgs, null,
				null, orderBy);

		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}

	@Override
	public String getType(Uri uri) {
		Log.i("Rira", "getType");
		
		switch (sUriMatcher.match(uri)) {
		case 1:
			Log.i("Rira", "case POETS:");
			return "vnd.android.cursor.dir/vnd.google.poet";
		case 2:
			Log.i("Rira", "case POETS_ID:");
			return "vnd.android.cursor.item/vnd.google.poet";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
