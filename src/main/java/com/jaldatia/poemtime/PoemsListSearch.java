/*
 * Searches the verses of one part of a book for a query and shows the matches in an expandable
 * list, with one group per poem title and one child per matching verse. onCreate builds an empty
 * adapter, shows a progress dialog and starts a worker thread. The worker reads the search intent,
 * queries the content provider, fills the adapter's arrays, then posts mUpdateResults so the list
 * is attached and the dialog closed on the UI thread. Tapping a child looks up the poet's name and
 * opens PoemContents with the poem ID that was parsed from that child's entry.
 */
package com.jaldatia.poemtime;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

public class PoemsListSearch extends ExpandableListActivity {
	private MyExpandableListAdapter mAdapter;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	final Handler mHandler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	/**
	 * fillAdapter runs off the UI thread because it makes several provider queries. The post comes
	 * only after it returns, so the UI never sees half-built arrays.
	 */
	protected void startLongRunningOperation() {

		// Fire off a thread to do some work that we shouldn't do directly in
		// the UI thread
		Thread t = new Thread() {
			public void run() {
				fillAdapter();
				mHandler.post(mUpdateResults);
			}
		};
		t.start();

	}

	/**
	 * Runs on the UI thread. The adapter is attached only here because its arrays are null until
	 * fillAdapter assigns them, and getGroupCount reads groups.length.
	 */
	private void updateResultsInUi() {
		setContentView(R.layout.empty_list);
		setListAdapter(mAdapter);
		setTitle(getString(R.string.search_title, poetFame + " » " + bookTitle
				+ " » " + partTitle));
		getExpandableListView().setDivider(null);
		dialog.cancel();

	}

	/**
	 * Turns the title-to-entries map built by searchInVerses into three parallel arrays indexed by
	 * group i and child j. For example, the entry "(42)some verse" gives poemIDs[i][j] = "42" and
	 * the child text "some verse".
	 */
	private void fillAdapter() {

		intent = getIntent();
		Bundle extras = getIntent().getBundleExtra(SearchManager.APP_DATA);
		if (extras != null) {
			poetFame = extras.getString("poetFame");
			bookTitle = extras.getString("bookTitle");
			partTitle = extras.getString("partTitle");
		}
		// Any other action skips the search, so mresults stays empty and all three arrays get
		// length zero, which gives an empty list.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			doMySearch();
		}
		mAdapter.groups = new String[mresults.size()];
		mAdapter.children = new String[mresults.size()][];
		poemIDs = new String[mresults.size()][];

		Set<String> keys = mresults.keySet();

		int i = 0;// poems number
		int j;
		String entry;
		int k;
		// HashMap key order is unspecified, so groups appear in no particular order. The shared
		// index i keeps groups, children and poemIDs aligned.
		for (Object keyelement : keys) {
			mAdapter.groups[i] = new String(String.valueOf(keyelement));
			mAdapter.children[i] = new String[mresults.get(keyelement).size()];
			poemIDs[i] = new String[mresults.get(keyelement).size()];
			for (j = 0; j < mresults.get(keyelement).size(); j++) {
				entry = mresults.get(keyelement).get(j);
				// entries look like "(poemID)verse"; split off the ID
				if (entry.charAt(0) == '(') {
					// Start after '(' and copy characters until ')'. For "(42)x", k ends at 3,
					// then ++k gives 4 and substring(4) is "x".
					k = 1;
					poemIDs[i][j] = "";
					while (entry.charAt(k) != ')') {
						poemIDs[i][j] = poemIDs[i][j].concat(String
								.valueOf(entry.charAt(k)));
						k++;
					}
					mAdapter.children[i][j] = new String(entry.substring(++k));

				} else
					mAdapter.children[i][j] = new String(
							mresults.get(keyelement).get(j));
			}
			i++;

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// ignore orientation/keyboard change
		super.onConfigurationChanged(newConfig);
	}

	private String query;
	private String partTitle;
	private String bookTitle;
	private String poetFame;
	private Intent intent;
	private ProgressDialog dialog;
	private Cursor versesCursor;
	private Cursor poemsCursor;
	private Cursor poemsListCursor;
	private Cursor poetsListCursor;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The adapter must exist before the thread starts, because fillAdapter fills its
		// arrays.
		mAdapter = new MyExpandableListAdapter();

		// Indeterminate progress dialog; updateResultsInUi cancels it once the results are in
		// place.
		dialog = ProgressDialog.show(this, "", getResources().getString(
				R.string.searchText), true);
		startLongRunningOperation();

	}

	private String poemIDs[][]; /*
								 * an array of IDs of poems in an 2-d array like
								 * mresults
								 */
	private String verseTitle;
	private String poemTitle;
	private String poemID;
	private String poetName;
	private String address;
	// search results: poem title -> list of "(poemID)verse" entries
	private HashMap<String, ArrayList<String>> mresults = new HashMap<String, ArrayList<String>>();
	String[] whereArgs;

	/**
	 * Called only from onChildClick after st, poemTitle, groupPosition and childPosition have been
	 * set. The poem_id sent to PoemContents comes from poemIDs at the clicked positions, not from
	 * the poem_header query.
	 */
	private void callPoemContents() {

		verseTitle = st.nextToken().trim();
		String[] selectionArgs = new String[] { new String(poetFame), new String(bookTitle),
				new String(partTitle), new String("%" + poemTitle + "%"),
				new String("%" + poemTitle + "%") };
		/*
		 * Match the poem by its title, or by its verse when it has no title
		 */
		String selection = "poet_fame = ? and book_title = ? and part_title = ?  and "
				+
				" ((poem_title not null  and poem_title like ?) or (poem_title is null and verse like ?))";

		String sortOrder = "poem_ord";
		int poemIdColumnIndex;
		poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI,
				Poem_header_PROJECTION, selection, selectionArgs, sortOrder);

		poemsListCursor.moveToFirst();
		Intent browseActivityIntent;

		poemIdColumnIndex = poemsListCursor.getColumnIndex("poem_id");
		poemsListCursor.getString(poemIdColumnIndex);

		browseActivityIntent = new Intent(this, PoemContents.class);
		// The bookmark is the clicked verse text, trimmed. Since there is exactly one token, this
		// is the whole child text.
		browseActivityIntent.putExtra("BOOKMARK", verseTitle);
		browseActivityIntent.putExtra("poem_id", poemIDs[groupPosition][childPosition]);
		browseActivityIntent.putExtra("poet_name", poetName);
		browseActivityIntent.putExtra("book_title", bookTitle);
		browseActivityIntent.putExtra("part_title", partTitle);
		startActivity(browseActivityIntent);

	}

	private int groupPosition, childPosition;
	private StringTokenizer st;

	/**
	 * The positions are stored in fields because callPoemContents reads them instead of taking
	 * parameters. Returning true marks the click as handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		super.onChildClick(parent, v, groupPosition, childPosition, id);
		 this.groupPosition = groupPosition;
		 this.childPosition = childPosition;
		 poemTitle = mAdapter.groups[groupPosition];
		 address = mAdapter.children[groupPosition][childPosition];
		whereArgs = new String[1];
		whereArgs[0] = new String(poetFame);
		// Looks up the poet's full name from poet_fame and reads it from the first row only.
		poetsListCursor = managedQuery(Rira.Poet_header.CONTENT_URI,
				Poet_header_PROJECTION, "poet_fame = ?", whereArgs, "poet_fame");
		poetsListCursor.moveToFirst();
		columnIndex = poetsListCursor.getColumnIndex("poet_name");
		poetName = poetsListCursor.getString(columnIndex);
		// Splits the child text on '»'. PoemContents is opened only when this gives exactly one
		// token, so empty text, which gives zero tokens, opens nothing.
		st = new StringTokenizer(address, "»");
		if(st.countTokens()==1)
			callPoemContents();		
		return true;
	}

	private static final String[] Poet_header_PROJECTION = new String[] {
			"poet_id", "poet_fame",

			"poet_name" };

	private static final String[] Poet_contents_PROJECTION = new String[] {
			"book_id",
			"poet_name", "poet_fame",
			"book_title" };

	private static final String[] Part_header_PROJECTION = new String[] {
			"part_id", "poet_fame",
			"poet_name", "book_title",
			"part_title" };

	/**
	 * Columns read from poem_header, by callPoemContents and by the untitled-poem lookup in
	 * searchInVerses.
	 */
	private static final String[] Poem_header_PROJECTION = new String[] {
			"poet_fame",
			"poem_id",
			"poet_name",
			"book_title",
			"part_title",
			"poem_title",
			"verse"};

	/**
	 * Qualified names are needed because both joined tables have a verse column. The header's
	 * verse is used as a title and the contents' verse is the matching line.
	 */
	private static final String[] Poem_header_Poem_contents_PROJECTION = new String[] {
			"classicpoems__poem_contents.verse_id",
			"classicpoems__poem_header.poem_id",
			"classicpoems__poem_header.verse",
			"classicpoems__poem_contents.verse",
			"poet_fame",
			"book_title",
			"part_title",
			"classicpoems__poem_header.poem_title" };

	int columnIndex;

	private void doMySearch() {
		searchInVerses();
	}

	/**
	 * Collects every verse in the chosen part that contains the query, via LIKE '%query%', into
	 * mresults keyed by poem title. Each value is a list of "(poemID)verse" strings that
	 * fillAdapter later parses.
	 */
	private void searchInVerses() {

		try {
			int numberOfFoundVerses = 0;
			int
			VERSE_ID_VERSE_CONTENTS_INDEX = -1,
			POEM_TITLE_POEM_HEADER_INDEX = -1,
			POEM_ID_POEM_HEADER_CONTENTS_INDEX = -1,
			VERSE_VERSE_CONTENTS_INDEX = -1,
			POET_FAME_POET_HEADER_CONTENTS_INDEX = -1;
			// Points the intent at the joined header/contents URI; the query below passes that URI
			// explicitly.
			intent.setData(Rira.Poem_header_Poem_contents.CONTENT_URI);

			String[] whereArgs = new String[] { new String(poetFame),
					new String(bookTitle), new String(partTitle),
					new String("%" + query + "%") };
			String selectVerseInVersesTable = "poet_fame = ? and book_title =  ? and part_title = ? and classicpoems__poem_contents.verse like ?";

			/*
			 * Search the verses of the poems in the selected part
			 */
			versesCursor = managedQuery(
					Rira.Poem_header_Poem_contents.CONTENT_URI,
					Poem_header_Poem_contents_PROJECTION,
					selectVerseInVersesTable, whereArgs, null);

			POEM_TITLE_POEM_HEADER_INDEX = versesCursor
					.getColumnIndex("classicpoems__poem_header.verse");
			POEM_ID_POEM_HEADER_CONTENTS_INDEX = versesCursor
					.getColumnIndex("classicpoems__poem_header.poem_id");
			VERSE_VERSE_CONTENTS_INDEX = versesCursor
					.getColumnIndex("classicpoems__poem_contents.verse");
			VERSE_ID_VERSE_CONTENTS_INDEX = versesCursor
					.getColumnIndex("classicpoems__poem_contents.verse_id");
			POET_FAME_POET_HEADER_CONTENTS_INDEX = versesCursor
					.getColumnIndex("poet_fame");
			// This second assignment replaces the header-verse index taken above, so the loop
			// reads poem_title.
			POEM_TITLE_POEM_HEADER_INDEX = versesCursor
					.getColumnIndex("classicpoems__poem_header.poem_title");

			if (versesCursor.moveToFirst()) {
				do {
					/*
					 * read the poem ID and the matching verse, then group the
					 * verse under the title of its poem
					 */
					poemID = versesCursor
							.getString(POEM_ID_POEM_HEADER_CONTENTS_INDEX);
					versesCursor
							.getString(VERSE_ID_VERSE_CONTENTS_INDEX);
					verseTitle = versesCursor
							.getString(VERSE_VERSE_CONTENTS_INDEX);
					// Because the query filters on poet_fame, this is the same value that was
					// requested, so the title built later is unchanged.
					poetFame = versesCursor
							.getString(POET_FAME_POET_HEADER_CONTENTS_INDEX);
					poemTitle = versesCursor
							.getString(POEM_TITLE_POEM_HEADER_INDEX);

					// A poem with no title is grouped under its header verse, fetched by poem_id
					// from poem_header.
					if (poemTitle == null) {
						/*
						 * Untitled poem: use its verse from the poem header
						 * table as title
						 */

						whereArgs = new String[] { new String(poemID) };
						String selectPoemTableWithPID = "poem_id = ?";
						String sortOrderingPoemsTable = null;
						poemsCursor = managedQuery(
								Rira.Poem_header.CONTENT_URI,
								Poem_header_PROJECTION, selectPoemTableWithPID,
								whereArgs, sortOrderingPoemsTable);
						poemsCursor.moveToFirst();
						poemTitle = poemsCursor
								.getString(poemsCursor
										.getColumnIndex("verse"));
					}
					// The first verse for a title creates its list and later ones append. For
					// example, two matches in poem 7 titled "X" give "X" → ["(7)v1", "(7)v2"].
					// Different poems that share a title fall into one group but keep their own
					// IDs.
					if (mresults.containsKey(poemTitle) == false) {
						mresults.put(poemTitle, new ArrayList<String>());
						mresults.get(poemTitle).add(
								"(" + poemID + ")" + verseTitle);
					} else
						mresults.get(poemTitle).add(
								"(" + poemID + ")" + verseTitle);
					numberOfFoundVerses++;
				} while (versesCursor.moveToNext());
			}
		} catch (Exception e) {
			// Any failure ends the scan silently. fillAdapter then builds the list from whatever
			// was collected before the exception.
			Log.i("Rira", "" + e.getMessage());
		}
	}

	/**
	 * An adapter that shows the titles of the found poems as groups and the
	 * matching verses of each poem as its children.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		// children[i] contains the children (String[]) for groups[i].
		public String[] groups;
		public String[][] children;

		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}

		/**
		 * IDs are just positions. hasStableIds can report true because the arrays are not changed
		 * after updateResultsInUi attaches them.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return children[groupPosition].length;
		}

		/**
		 * A fresh TextView is built on every call, so getChildView and getGroupView never reuse
		 * convertView. All rows share the same padding resources.
		 */
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			TextView textView = new TextView(PoemsListSearch.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			textView.setPadding(
					getResources().getDimensionPixelOffset(
							R.dimen.list_item_padding_left),
					getResources().getDimensionPixelOffset(
							R.dimen.list_item_padding_top),
					getResources().getDimensionPixelSize(
							R.dimen.expandable_list_item_padding_right),
					getResources().getDimensionPixelOffset(
							R.dimen.list_item_padding_bottom));
			return textView;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			textView.setText(getChild(groupPosition, childPosition).toString());
			return textView;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		/**
		 * Group count comes straight from the array that fillAdapter filled from mresults.
		 */
		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			textView.setText(getGroup(groupPosition).toString());
			return textView;
		}

		/**
		 * Every child is selectable, so each one can trigger onChildClick.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

	}
}
