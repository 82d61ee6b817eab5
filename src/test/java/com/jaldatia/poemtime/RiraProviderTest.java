package com.jaldatia.poemtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RiraProvider through the ContentResolver, on the database that PoetsList finds. */
@RunWith(RobolectricTestRunner.class)
public class RiraProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void startOnTheCompleteDatabase() throws Exception {
		// Install comes before the launch and rebuilds the file every time, so no test sees rows
		// another test changed.
		SampleDatabase.install("poemtime.db", SampleDatabase.COMPLETE_LENGTH);
		new Device(null).launch();
	}

	/**
	 * A null projection, selection and sort order ask for every column of every row, in the
	 * provider's default order.
	 */
	private Cursor cursor(String path) {
		return resolver.query(Uri.parse("content://com.jaldatia.provider.Rira/" + path), null, null,
				null, null);
	}

	/** The row count, and the column of the first row. */
	private String query(String path, String column) {
		try (Cursor cursor = cursor(path)) {
			cursor.moveToFirst();
			// For example, poets gives three rows whose first poet_fame is Attar, hence "3 Attar";
			// an empty cursor would leave no first row to read.
			return cursor.getCount() + " " + cursor.getString(cursor.getColumnIndex(column));
		}
	}

	@Test
	public void eachUriAnswersItsRows() {
		assertEquals("3 Attar", query("poets", "poet_fame"));
		assertEquals("1 Saadi", query("poets/3", "poet_fame"));
		assertEquals("5 Manteq-ot-Teyr", query("books", "book_title"));
		assertEquals("1 Golestan", query("books/4", "book_title"));
		assertEquals("6 Prologue", query("parts", "part_title"));
		assertEquals("1 دیباچه", query("parts/5", "part_title"));
		assertTrue(query("poems", "poem_title").startsWith("502 "));
		assertEquals("1 حاکم ستمگر", query("poems/498", "poem_title"));
		assertEquals("2005 غزل 1 بیت 1", query("verses", "verse"));
		assertEquals("1 شاه او را با مهر پذیرفت", query("verses/2009", "verse"));
		assertEquals("2005 Hafez", query("poemsverses", "poet_fame"));
	}

	/** The database that a query of the path reads. */
	private SQLiteDatabase database(String path) {
		try (Cursor cursor = cursor(path)) {
			Cursor inner = cursor;
			// Unwrapping goes as deep as the wrappers nest, and the innermost cursor is then cast
			// to SQLiteCursor.
			while (inner instanceof CursorWrapper)
				inner = ((CursorWrapper) inner).getWrappedCursor();
			return ((SQLiteCursor) inner).getDatabase();
		}
	}

	@Test
	public void queriesShareOneOpenDatabase() {
		SQLiteDatabase database = database("poets");

		assertSame(database, database("verses"));
		// The cursors are closed by now, so this checks that closing them left the shared database
		// open.
		assertTrue(database.isOpen());
	}

	@Test(expected = IllegalArgumentException.class)
	public void anUnknownUriIsRefused() {
		query("poets/Hafez", "poet_fame");
	}
}
