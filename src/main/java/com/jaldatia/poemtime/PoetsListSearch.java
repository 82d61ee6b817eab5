/*
 * Searches the provider for book titles, part titles, and poem titles or opening verses that
 * contain the user's query, and shows the hits in an expandable list grouped by poet_fame.
 * onCreate shows a progress dialog and starts a worker thread that fills mresults and then the
 * adapter arrays. A Handler then posts updateResultsInUi to attach the adapter and dismiss the
 * dialog. Each child row is a path of titles joined by " » ". Tapping a row splits the path again,
 * and the number of segments decides whether a books, parts or poems list or a single poem's
 * contents is opened. The title fields and st are shared between the search loops and the click
 * handlers, which overwrite them in turn.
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

public class PoetsListSearch extends ExpandableListActivity {

	/**
	 * Columns for poet rows; the click handlers only read poet_name from them.
	 */
	private static final String[] Poet_header_PROJECTION = new String[] {
			"poet_id", "poet_fame",
			"poet_name"};

	private static final String[] Poet_contents_PROJECTION = new String[] {
			"book_id", "poet_name",
			"poet_fame", "book_title" };

	private static final String[] Part_header_PROJECTION = new String[] {
			"part_id", "poet_fame",
			"poet_name", "book_title",
			"part_title" };

	/**
	 * The search reads poet_fame, book_title, part_title, poem_title and verse from these columns,
	 * and the click handlers read poem_id.
	 */
	private static final String[] Poem_header_PROJECTION = new String[] {
			"poet_fame", "poem_id",
			"poet_name", "book_title",
			"part_title", "poem_title",
			"verse" };

	private static final String[] Poem_header_Poem_contents_PROJECTION = new String[] {
			"classicpoems__poem_contents.verse_id",
			"classicpoems__poem_header.poem_id",
			"classicpoems__poem_header.verse",
			"classicpoems__poem_contents.verse",
			"poet_fame",
			"book_title",
			"part_title",
			"classicpoems__poem_header.poem_title" };

	/**
	 * Cursors come from managedQuery, so the activity manages their lifecycle; each click or
	 * search step replaces the one held before.
	 */
	private Cursor poetsListCursor;
	private Cursor booksListCursor;
	private Cursor poemsListCursor;
	private Cursor partsListCursor;
	private Cursor booksCursor;
	private Cursor partsCursor;
	private Cursor poemsCursor;
	/**
	 * These title fields are scratch state, written by the search loops while building results and
	 * rewritten by the click handlers before they build intents.
	 */
	private String poetFame;
	private String bookTitle;
	private String partTitle;
	private String poemTitle;
	private String verseTitle;
	private String poetName;
	private String query;
	private Intent intent;
	/**
	 * Tokenizer over the tapped child's path, created in onChildClick and consumed by whichever
	 * call* method the token count selects.
	 */
	private StringTokenizer st;
	private String address;


	String[] whereArgs;
	int columnIndex;

	/**
	 * The Handler is created with the activity instance on the main thread, so runnables posted to
	 * it from the worker thread run on the UI thread.
	 */
	final Handler mHandler = new Handler();
    /**
     * Posted once, after fillAdapter finishes, so the list is only attached when groups and
     * children are fully built.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        } 
    };
    
    private ProgressDialog dialog;
    private MyExpandableListAdapter mAdapter;

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter exists before the worker starts because fillAdapter writes its groups and
		// children arrays directly.
		mAdapter= new MyExpandableListAdapter();
		// Indeterminate dialog that stays until updateResultsInUi cancels it, which happens after
		// the search completes.
		dialog = ProgressDialog.show(PoetsListSearch.this, "",
                this.getResources().getString(R.string.searchText), true);
		startLongRunningOperation();
		
	}


	protected void startLongRunningOperation() {
		
        // Provider queries run off the UI thread; only the final view setup is handed back through
        // mHandler.
        Thread t = new Thread() {
            public void run() {
        		    fillAdapter();
                   mHandler.post(mUpdateResults);
            }
       };
        t.start();
        
	}


	/**
	 * Runs on the UI thread. It sets the layout and adapter only now, so the list is never shown
	 * before its arrays are filled.
	 */
	private void updateResultsInUi() {
		setContentView(R.layout.empty_list);
		this.setListAdapter(mAdapter);

		this.setTitle(getString(R.string.search_title,
				getString(R.string.app_name)));

		// A null divider removes the separator lines between rows.
		getExpandableListView().setDivider(null);
        dialog.cancel();


	}


	/**
	 * Builds the adapter arrays from mresults. If the intent is not ACTION_SEARCH, nothing is
	 * searched, mresults stays empty and the list gets zero groups.
	 */
	private void fillAdapter() {
		// Get the intent, 
		intent = getIntent();
		// verify that the intent was sent by search
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// The query is wrapped in % wildcards later. For example, "rose" becomes "%rose%" and
			// matches any title containing it.
			query = intent.getStringExtra(SearchManager.QUERY);
			doMySearch();
		}
		// Both arrays are sized to the number of distinct poet_fame keys, and children[i] always
		// belongs to groups[i].
		mAdapter.groups = new String[mresults.size()];
		mAdapter.children = new String[mresults.size()][];
		int counter = 0;
		int numOfChildren = 0;
		// Group order follows HashMap key iteration, which has no defined order, so poets may not
		// appear sorted. Within one poet, entries keep insertion order: books, then parts, then
		// poems.
		Set<String> s = mresults.keySet();

		for (String u : s) {
			mAdapter.groups[counter] = new String(u);
			numOfChildren = mresults.get(u).size();
			mAdapter.children[counter] = new String[numOfChildren];
			for (int i = 0; i < numOfChildren; i++) {
				mAdapter.children[counter][i] = new String(mresults.get(u).get(
								i));
			}
			counter++;
		}
		
	}

	private HashMap<String, ArrayList<String>> mresults = new HashMap<String, ArrayList<String>>();

	/**
	 * Backs the expandable list with two parallel arrays: one group per poet_fame and one child
	 * string per matching title path.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		// children[i] contains the children (String[]) for groups[i].
		public String[] groups;
		public String[][] children;

		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}

		/**
		 * IDs are plain positions. Together with hasStableIds this relies on the arrays never
		 * changing after they are attached.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return children[groupPosition].length;
		}

		/**
		 * Builds a fresh padded TextView on every call; convertView is not reused by either view
		 * method.
		 */
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			TextView textView = new TextView(PoetsListSearch.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// Set the text starting position
			textView.setPadding(getResources().getDimensionPixelOffset(
					R.dimen.list_item_padding_left), getResources()
					.getDimensionPixelOffset(R.dimen.list_item_padding_top),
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

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}
	}
	
	
	/**
	 * The group gives the poet_fame and the child gives the " » " path. The path's segment count
	 * picks the destination: 1 is a book, 2 a book and part, 3 a book, part and poem, and 4 also
	 * carries a verse.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		super.onChildClick(parent, v, groupPosition, childPosition, id);

		poetFame = mAdapter.groups[groupPosition];
		address = mAdapter.children[groupPosition][childPosition];

		whereArgs = new String[1];
		whereArgs[0] = new String(poetFame);
		// Looks up poet_name by poet_fame, because the list only stores poet_fame and every
		// destination intent needs the name.
		poetsListCursor = managedQuery(Rira.Poet_header.CONTENT_URI,
				Poet_header_PROJECTION, "poet_fame = ?",
				whereArgs, "poet_fame");
		// Reads the first row unconditionally, so the tapped poet_fame is expected to match a poet
		// row.
		poetsListCursor.moveToFirst();
		columnIndex = poetsListCursor.getColumnIndex("poet_name");
				 poetName = poetsListCursor.getString(columnIndex);
		// Each » character is a delimiter, so the spaces around it stay in the tokens and the
		// call* methods trim them. For example, "Book A » Part B" gives the tokens "Book A " and "
		// Part B".
		st = new StringTokenizer(address, "»");
		if (st.countTokens() == 1) {
			callBooksList();
		} else if (st.countTokens() == 2) {
			callPartsList();

		} else if (st.countTokens() == 3) {
			callPoemsList();
			
		} else if (st.countTokens() == 4) {
			callPoemContents();
			
		}

		return true;
	}

	/**
	 * Opens the shallowest screen that still offers a choice. One book leads to checking its
	 * parts, one part leads to checking its poems, and one poem opens PoemContents directly. At
	 * the first level with more than one row, the matching list activity opens instead.
	 */
	private void callBooksList() {
		// The tokenized title is only used as the BOOKMARK when the poet has several books; with
		// one book it is replaced by the title read from the cursor.
		bookTitle = st.nextToken().trim();
		String[] bookArgs = { new String(poetFame) };
		poetsListCursor = managedQuery(Rira.Poet_header.CONTENT_URI,
				Poet_header_PROJECTION, "poet_fame = ?",
				bookArgs, "poet_fame");
		poetsListCursor.moveToFirst();
		int columnIndex = poetsListCursor.getColumnIndex("poet_name");
		poetName = poetsListCursor.getString(columnIndex);

		booksListCursor = managedQuery(Rira.Poet_contents.CONTENT_URI,
				Poet_contents_PROJECTION, "poet_fame = ?", bookArgs, "book_ord");

		// Exactly one book for this poet means there is nothing to choose at the books level, so
		// the method descends to parts.
		if (booksListCursor.getCount() == 1) {
			booksListCursor.moveToFirst();
			int bookTitleIndex = booksListCursor.getColumnIndex("book_title");
			bookTitle = booksListCursor.getString(bookTitleIndex);
			String[] partArgs = { new String(poetFame),
					new String(bookTitle) };

			partsListCursor = managedQuery(Rira.Part_header.CONTENT_URI,
					Part_header_PROJECTION,
					"poet_fame = ? and book_title = ?", partArgs,
					"part_ord");
			if (partsListCursor.getCount() == 1) {
				partsListCursor.moveToFirst();
				int partTitleIndex = partsListCursor.getColumnIndex("part_title");
				partTitle = partsListCursor.getString(partTitleIndex);
				String[] poemArgs = { new String(poetFame),
						new String(bookTitle), new String(partTitle) };
				poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI,
						Poem_header_PROJECTION,
						"poet_fame = ? and book_title = ? and part_title = ? ", poemArgs,
						"poem_ord");

				if (poemsListCursor.getCount() == 1) {
					poemsListCursor.moveToFirst();
					int poemTitleIndex = poemsListCursor.getColumnIndex("poem_title");
					poemTitle = poemsListCursor.getString(poemTitleIndex);
					poemsListCursor.moveToFirst();
					Intent intent = new Intent(PoetsListSearch.this,
							PoemContents.class);
					intent.putExtra("BOOKMARK", bookTitle);
					// The poem_id column value is passed through Integer.parseInt and back to a
					// string. This gives a canonical decimal form (for example "007" becomes "7")
					// and throws if the value is not an integer.
					intent
							.putExtra("poem_id",
									String.valueOf(Integer
											.parseInt(poemsListCursor
													.getString(poemsListCursor
															.getColumnIndex("poem_id")))));
					intent.putExtra("poet_name", poetName);
					intent.putExtra("book_title", bookTitle);
					intent.putExtra("part_title", partTitle);

					startActivity(intent);

				} 
				else {
					Intent intent = new Intent(PoetsListSearch.this,
							PoemsList.class);
					intent.putExtra("BOOKMARK", bookTitle);
					intent.putExtra("poet_fame", poetFame);
					intent.putExtra("poet_name", poetName);
					intent.putExtra("book_title", bookTitle);
					intent.putExtra("part_title", partTitle);
					startActivity(intent);
				}
			}


			else {
				// The single book has several parts, or none, so PartsList opens for the poet with
				// that book title.
				Intent intent = new Intent(PoetsListSearch.this,
						PartsList.class);
				intent.putExtra("BOOKMARK", bookTitle);
				intent.putExtra("book_title", bookTitle);

				intent.putExtra("poet_fame", poetFame);
				intent.putExtra("poet_name", poetName);

				startActivity(intent);

			}

		} else {
			// The count is zero or more than one, so the user picks from BooksList; BOOKMARK
			// carries the tapped book title.
			Intent intent = new Intent(PoetsListSearch.this, BooksList.class);
			intent.putExtra("BOOKMARK", bookTitle);
			intent.putExtra("poet_fame", poetFame);
			intent.putExtra("poet_name", poetName);

			startActivity(intent);



		}

	}

	/**
	 * Same descent as callBooksList, starting at the parts of the tapped book. BOOKMARK here is
	 * the part title, which is rewritten from the cursor when the book has one part.
	 */
	private void callPartsList() {
		bookTitle = st.nextToken().trim();
		partTitle = st.nextToken().trim();

		String[] partArgs = { new String(poetFame), new String(bookTitle) };
		partsListCursor = managedQuery(Rira.Part_header.CONTENT_URI,
				Part_header_PROJECTION,
				"poet_fame = ? and book_title = ?", partArgs,
				"part_ord");
		if (partsListCursor.getCount() == 1) {
			partsListCursor.moveToFirst();
			int columnIndex = partsListCursor.getColumnIndex("part_title");
			partTitle = partsListCursor.getString(columnIndex);
			String[] poemArgs = { new String(poetFame),
					new String(bookTitle), new String(partTitle) };
			poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI,
					Poem_header_PROJECTION,
					"poet_fame = ? and book_title = ? and part_title = ? ", poemArgs,
					"poem_ord");

			// A part with a single poem skips the poems list and opens the poem itself.
			if (poemsListCursor.getCount() == 1) {
				poemsListCursor.moveToFirst();
				int pindex = poemsListCursor.getColumnIndex("poem_title");
				poemTitle = poemsListCursor.getString(pindex);
				Intent intent = new Intent(PoetsListSearch.this,
						PoemContents.class);
				intent.putExtra("BOOKMARK", partTitle);
				intent.putExtra("poem_id",
						String.valueOf(Integer.parseInt(poemsListCursor
								.getString(poemsListCursor
										.getColumnIndex("poem_id")))));
				intent.putExtra("poet_name", poetName);
				intent.putExtra("book_title", bookTitle);
				intent.putExtra("part_title", partTitle);
				
				startActivity(intent);

			} 


			else {
				Intent intent = new Intent(PoetsListSearch.this,
						PoemsList.class);
				intent.putExtra("BOOKMARK", partTitle);
				intent.putExtra("poet_fame", poetFame);
				intent.putExtra("poet_name", poetName);
				intent.putExtra("book_title", bookTitle);
				intent.putExtra("part_title", partTitle);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(PoetsListSearch.this, PartsList.class);
			intent.putExtra("BOOKMARK", partTitle);
			intent.putExtra("book_title", bookTitle);
			intent.putExtra("poet_fame", poetFame);
			intent.putExtra("poet_name", poetName);
			startActivity(intent);

		}
		
	}

	/**
	 * Counts the poems in the tapped part. One poem opens it directly and sets BOOKMARK to that
	 * poem's stored title. Otherwise PoemsList opens with the tapped poem title as BOOKMARK.
	 */
	private void callPoemsList() {
		bookTitle=st.nextToken().trim();
		partTitle=st.nextToken().trim();
		poemTitle=st.nextToken().trim();

		String[] poemArgs = { new String(poetFame), new String(bookTitle), new String(
				partTitle) };
		poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI,
				Poem_header_PROJECTION,
				"poet_fame = ? and book_title = ? and part_title = ? ", poemArgs,
						"poem_ord");

		if (poemsListCursor.getCount() == 1) {
			poemsListCursor.moveToFirst();
			int pindex = poemsListCursor.getColumnIndex("poem_title");
			// The stored title can differ from the tapped segment, because search results show the
			// verse when poem_title is null.
			poemTitle = poemsListCursor.getString(pindex);
			Intent intent = new Intent(PoetsListSearch.this,
					PoemContents.class);
			intent.putExtra("BOOKMARK", poemTitle);
			intent.putExtra("poem_id",
					String.valueOf(Integer.parseInt(poemsListCursor
                            .getString(poemsListCursor.getColumnIndex("poem_id")))));
            intent.putExtra("poet_name", poetName);
            intent.putExtra("book_title", bookTitle);
            intent.putExtra("part_title", partTitle);
         	
			startActivity(intent);

		} 

		else {
			Intent intent = new Intent(PoetsListSearch.this,
					PoemsList.class);
			intent.putExtra("BOOKMARK", poemTitle);
			intent.putExtra("poet_fame", poetFame);
			intent.putExtra("poet_name", poetName);
			intent.putExtra("book_title", bookTitle);
			intent.putExtra("part_title", partTitle);
			startActivity(intent);

		}
		
	}
		
		/**
		 * Finds the tapped poem within its book and part by matching the third segment against
		 * poem_title, or against verse when the title is null, and opens it. The fourth segment is
		 * passed as BOOKMARK.
		 */
		private void callPoemContents() {
			bookTitle=st.nextToken().trim();
			partTitle=st.nextToken().trim();
			poemTitle=st.nextToken().trim();
			verseTitle=st.nextToken().trim();

			// The same "%title%" value fills both LIKE slots. For example, " Night " is trimmed to
			// "Night" and becomes "%Night%", used for both the titled and untitled cases.
			String[] poemArgs = { new String(poetFame), new String(bookTitle), new String(
					partTitle), new String("%"+poemTitle+"%"), new String("%"+poemTitle + "%") };
			poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI,
					  Poem_header_PROJECTION, "poet_fame = ? and book_title = ? and part_title = ?  and  "
								  + "((poem_title not null  and poem_title like ?)"
								  + " or (poem_title is null and verse like ?))", 
								  poemArgs, "poem_ord");
			
			// Takes the first match in poem_ord order, so when several poems contain the segment,
			// the earliest one is opened.
			poemsListCursor.moveToFirst();
			int pindex=poemsListCursor.getColumnIndex(
					"poem_id");
			String uri_poemId=poemsListCursor.getString(pindex);
			Intent intent = new Intent(PoetsListSearch.this,
					PoemContents.class);
	
			intent.putExtra("poem_id", uri_poemId);
			intent.putExtra("BOOKMARK", verseTitle);
			intent.putExtra("poet_name", poetName);
			intent.putExtra("book_title", bookTitle);
			intent.putExtra("part_title", partTitle);
			
			startActivity(intent);
	
		}



	/**
	 * The call order decides list order within each poet: book hits are appended before part hits,
	 * and part hits before poem hits.
	 */
	private void doMySearch() {
		searchInBooks();
		searchInParts();
		searchInPoems();

	}

	/**
	 * Adds each book whose title contains the query under its poet_fame, creating that poet's list
	 * on the first hit. Duplicate titles are kept.
	 */
	private void searchInBooks() {
		intent.setData(Rira.Poet_contents.CONTENT_URI);
		String[] whereArgs = { new String("%" + query + "%") };
		booksCursor = managedQuery(Rira.Poet_contents.CONTENT_URI,
				Poet_contents_PROJECTION, "book_title like ?", whereArgs, "book_ord");

		int bindex = booksCursor.getColumnIndex("book_title");
		int pindex = booksCursor.getColumnIndex("poet_fame");
		if (booksCursor.moveToFirst()) {
			do {
				bookTitle = booksCursor.getString(bindex);
				poetFame = booksCursor.getString(pindex);
				if (!mresults.containsKey(poetFame)) {
					ArrayList<String> books = new ArrayList<String>();
					books.add(bookTitle);
					mresults.put(poetFame, books);
				} else {
					mresults.get(poetFame).add(bookTitle);
				}

			} while (booksCursor.moveToNext());
		}
	}

	/**
	 * Part hits are stored as "book » part", which onChildClick later reads as a two-segment path.
	 */
	private void searchInParts() {
		intent.setData(Rira.Part_header.CONTENT_URI);
		String[] whereArgs = { new String("%" + query + "%") };
		partsCursor = managedQuery(Rira.Part_header.CONTENT_URI,
				Part_header_PROJECTION, "part_title like ?", whereArgs, "poet_fame");
		int bindex = partsCursor.getColumnIndex("book_title");
		int pindex =partsCursor.getColumnIndex("part_title");
		int fameindex = partsCursor.getColumnIndex("poet_fame");
		if (partsCursor.moveToFirst()) {
			do {
				 partTitle = partsCursor.getString(pindex);
				 poetFame = partsCursor.getString(fameindex);
				 bookTitle = partsCursor.getString(bindex);
				 if (!(mresults.containsKey(poetFame))) {
					 ArrayList<String> parts = new ArrayList<String>();
					 parts.add(bookTitle + " » " + partTitle);
					 mresults.put(poetFame, parts);
				 }
				 else {
					 mresults.get(poetFame).add(bookTitle + " » " + partTitle);
				}

			} while (partsCursor.moveToNext());
		}
	}


	/**
	 * Poem hits are stored as "book » part » title", with the verse standing in when poem_title is
	 * null.
	 */
	private void searchInPoems() {
		intent.setData(Rira.Poem_header.CONTENT_URI);
		String[] whereArgs = new String[2];
		// Both placeholders get the same "%query%" pattern: one is checked against poem_title and
		// the other against verse for untitled poems.
		whereArgs[0] = whereArgs[1] = new String("%" + query + "%");
		poemsCursor = managedQuery(Rira.Poem_header.CONTENT_URI,
                  Poem_header_PROJECTION, "(poem_title not null and poem_title like ?)"
                          + " or (poem_title is null and verse like ?)", whereArgs,
						"poem_ord");
		int bindex = poemsCursor.getColumnIndex("book_title");
		int pindex = poemsCursor.getColumnIndex("part_title");

        int poemTitleIndex = poemsCursor
                .getColumnIndex("poem_title");
        int verseIndex = poemsCursor.getColumnIndex("verse");

        int fameindex = poemsCursor.getColumnIndex("poet_fame");
		if (poemsCursor.moveToFirst()) {
			do {
				poemTitle=poemsCursor.getString(poemTitleIndex);
				// Matches the query's null branch, so an untitled poem is listed under its verse,
				// the same text the LIKE matched.
				if(poemTitle==null){
					poemTitle=poemsCursor.getString(verseIndex);
				}
				poetFame = poemsCursor.getString(fameindex);
				bookTitle = poemsCursor.getString(bindex);
				partTitle = poemsCursor.getString(pindex);
				// A poet with no book or part hits gets a new list here; otherwise the poem paths
				// are appended after the earlier entries.
				if (!(mresults.containsKey(poetFame))) {
					 ArrayList<String> poems = new ArrayList<String>();
					 poems.add(bookTitle + " » " + partTitle + " » "
							+ poemTitle);
					 mresults.put(poetFame, poems);
				 }
				 else {
					 mresults.get(poetFame).add(bookTitle + " » " + partTitle + " » "
                             + poemTitle);
				}

			} while (poemsCursor.moveToNext());
		}
	}


}
