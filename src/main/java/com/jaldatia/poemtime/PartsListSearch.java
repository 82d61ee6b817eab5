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

/**
 * Searches poem titles and verse text of one poet's book on a worker thread. It shows the matches
 * grouped by part title. A child is either a poem title or "title » verse" with a "(poemID)"
 * prefix stripped off.
 */
public class PartsListSearch extends ExpandableListActivity { 
	private Intent intent;                                                					// The intent

    // Column projection for poet header table
	private static final String[] Poet_header_PROJECTION = new String[] {
		"poet_id",				// 0
		"poet_fame",			// 1
		"poet_name"	 			// 2
	};
	
	// Column projection for poet contents table
    private static final String[] Poet_contents_PROJECTION = new String[] {
        "book_id", 		// 0
        "poet_name",	// 1
        "poet_fame",	// 2
        "book_title"	// 3
    };
    
    // Column projection for part header table
	private static final String[] Part_header_PROJECTION = new String[] {
		"part_id",				// 0
		"poet_fame",			// 1
		"poet_name",			// 2
		"book_title",			// 3
		"part_title",			// 4
	};
	
// Column projection for poem header table
	private static final String[] Poem_header_PROJECTION = new String[] {
		"poet_fame", 			// 0
		"poem_id",				// 1
		"poet_name",			// 2
		"book_title",			// 3
		"part_title",			// 4
		"poem_title",			// 5
		"verse", 				// 6
	};
			
	 // Column projection for poem contents table
    private static final String[] Poem_header_Poem_contents_PROJECTION = new String[] {
        "classicpoems__poem_contents.verse_id", 		// 0
        "classicpoems__poem_header.poem_id",			// 1
        "classicpoems__poem_header.verse",				// 2
        "classicpoems__poem_contents.verse",			// 3
        "poet_fame",									// 4
        "book_title",									// 5
        "part_title",									// 6
        "classicpoems__poem_header.poem_title"			// 7
    };
	
    private Cursor poetsListCursor;                     									// The listCursor; managed by the activity
    private Cursor versesCursor;                    									// The versesCursor; managed by the activity
    private Cursor poemsListCursor;                     									// The listCursor; managed by the activity
    private Cursor poemsCursor;                     									// The listCursor; managed by the activity
    private String poetName;                   											// The poet name     
    private String poetFame;                   											// The poet fame
    private String bookTitle;                  											// The book titile
    private String partTitle;                                                          // The part Title
    private String poemTitle;                                                           // The poem title, or its first verse if it has no title
    private String address;                                                            // vareable to saveaddress
    private int groupPosition;
    private int childPosition;
    private String query;
    int columnIndex;
    private ProgressDialog dialog;
    private String poemID;
	private String verseTitle;
	String whereArgs [];
	private String[][] poemIDs;
	private StringTokenizer st;
	private MyExpandableListAdapter mAdapter;
    /**
     * The Handler is created while the activity is constructed on the main thread, so posted
     * runnables run on the UI thread.
     */
    final Handler mHandler = new Handler();
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };
    /**
     * Keyed by part title. Because this is a HashMap, the group order does not follow part order.
     */
    private HashMap<String,ArrayList<String>> mresults = new HashMap<String,ArrayList<String>>();
    
    public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mAdapter = new MyExpandableListAdapter();
             
        // The dialog is shown before the worker starts and is cancelled only in updateResultsInUi.
        dialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.searchText), true);
        startLongRunningOperation();  
    }

    /**
     * The worker fills mresults and the adapter arrays. The UI reads them only after
     * mUpdateResults is posted, which is also when the adapter is first attached.
     */
    protected void startLongRunningOperation () {
    	//Need to use a new thread to show alert while doesn't care about other function.
        Thread t = new Thread () {
            public void run () {
                fillAdapter();                          // do the search and fill the adapter
                mHandler.post(mUpdateResults);          // Post the result to the user UI so the screen isn't locked and the user can interact with the UI
            }
        };
        t.start();
    }

    private void updateResultsInUi() {    	 
    	// The content view is set only once results exist, so the adapter is never queried before
    	// its arrays are built.
    	setContentView(R.layout.empty_list);
        setListAdapter(mAdapter);
       
        setTitle(getString(R.string.search_title, poetFame + " » "
				+ bookTitle));
        
        getExpandableListView().setDivider(null);
        dialog.cancel();
    }    
    
    private void fillAdapter() {
    	// Get the intent, verify the action and get the query
        intent = getIntent();
        
        Bundle appDataBundle = getIntent().getBundleExtra(SearchManager.APP_DATA);
        if (appDataBundle != null) {
          poetFame = appDataBundle.getString("poetFame");
          bookTitle = appDataBundle.getString("bookTitle");
        }
        
        // Without ACTION_SEARCH no query runs, mresults stays empty, and the list shows zero
        // groups.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	query = intent.getStringExtra(SearchManager.QUERY);
        	doMySearch();
        }
        
        // poemIDs runs parallel to children. Entries from the title search have an empty "()"
        // prefix and leave their poemIDs slot empty.
        mAdapter.groups = new String[mresults.size()];
        mAdapter.children = new String [mresults.size()][];
        poemIDs = new String [mresults.size()][];
        int i = 0;
        Set<String> partsTitle = mresults.keySet();
        for (String title : partsTitle){
        	mAdapter.groups[i] = new String (title);
        	
        	mAdapter.children[i] = new String [mresults.get(title).size()];
        	poemIDs[i] = new String [mresults.get(title).size()];
        	for (int j=0; j<mresults.get(title).size(); j++ ){
        		String entry = mresults.get(title).get(j);
        		// Removes the "(id)" prefix added by searchInVerses, or the "()" of searchInPoems.
        		// For example, "(123)Spring » first line" gives the id "123" and the child "Spring »
        		// first line", and "()(Spring) song" the child "(Spring) song".
        		if ( entry.charAt(0) == '(' ){
        			int k = 1;
        			poemIDs [i][j] = "";
        			while ( entry.charAt(k) != ')' ){	// Get the poem id
        				poemIDs [i][j] = poemIDs [i][j].concat(String.valueOf(entry.charAt(k)));
        				k++;
        			}
        			mAdapter.children[i][j] = new String (entry.substring(k+1));
        		}
        		else {
        			mAdapter.children[i][j] = new String (mresults.get(title).get(j));
        		}    		
        	}
        	i++;
        }
    }
    
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
    	// children[i] contains the children (String[]) for groups[i].
		public String[][] children;
		public String[] groups;
    	
        public Object getChild(int groupPosition, int childPosition) {
            return children[groupPosition][childPosition];
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return children[groupPosition].length;
        }
        
        /**
         * A new view is built for every row; convertView is never reused.
         */
        public TextView getGenericView() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView textView = new TextView(PartsListSearch.this);
            textView.setLayoutParams(lp);
            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding(getResources().getDimensionPixelOffset(R.dimen.list_item_padding_left),
    				getResources().getDimensionPixelOffset(R.dimen.list_item_padding_top),
    				getResources().getDimensionPixelSize(R.dimen.expandable_list_item_padding_right),
    				getResources().getDimensionPixelOffset(R.dimen.list_item_padding_bottom));
            return textView;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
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

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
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
    
    @Override
    public boolean onChildClick (ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
    	super.onChildClick(parent, v, groupPosition, childPosition, id);
    	
    	this.groupPosition = groupPosition;
    	this.childPosition = childPosition;
    	partTitle = mAdapter.groups [groupPosition];
    	address = mAdapter.children [groupPosition][childPosition];
    
    	whereArgs = new String [1];
    	whereArgs [0] = new String (poetFame);
    	poetsListCursor = managedQuery(Rira.Poet_header.CONTENT_URI, Poet_header_PROJECTION, "poet_fame = ?" , whereArgs, "poet_fame");
    	
    	// Assumes the poet header has at least one row for this poet_fame.
    	poetsListCursor.moveToFirst(); 									// There is only one row, so move directly to it
    	columnIndex = poetsListCursor.getColumnIndex("poet_name");
    	poetName = poetsListCursor.getString(columnIndex);  
    	
    	st = new StringTokenizer(address, "»");
    	
    	if ( st.countTokens() == 1 ){
    		callPoemsList ();
    	}
    	else if ( st.countTokens() == 2 ){
    		callPoemContents ();
    	}
    	
    	return true;	
    }

	/**
	 * The clicked poem title is passed as BOOKMARK. If the part holds only one poem, it is
	 * replaced by that poem's stored title and the poem opens directly.
	 */
	private void callPoemsList() {
		poemTitle = st.nextToken().trim();
		String whereArgs [] = {new String (poetFame), new String (bookTitle), new String (partTitle)};
		poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI, Poem_header_PROJECTION, "poet_fame = ? and book_title = ? and part_title = ? ", whereArgs, "poem_ord");

		if (poemsListCursor.getCount() == 1){
			poemsListCursor.moveToFirst(); 									// There is only one row in the cursor
			int poemTitleColumn = poemsListCursor.getColumnIndex("poem_title");
			poemTitle = poemsListCursor.getString(poemTitleColumn);
			Intent i = new Intent(this, PoemContents.class);
			i.putExtra("BOOKMARK", poemTitle);
			i.putExtra("poem_id", String.valueOf(Integer.parseInt(poemsListCursor.getString(poemsListCursor.getColumnIndex("poem_id")))));
			i.putExtra("poet_name", poetName);
			i.putExtra("book_title", bookTitle);
			i.putExtra("part_title", partTitle);
			startActivity(i);
		}
		else{
			Intent i = new Intent(this, PoemsList.class);
			i.putExtra("BOOKMARK", poemTitle);
			i.putExtra("poet_fame", poetFame);
			i.putExtra("poet_name", poetName);
			i.putExtra("book_title", bookTitle);
			i.putExtra("part_title", partTitle);
			startActivity(i);
		}
	}

	/**
	 * The poem id comes from the "(id)" prefix parsed in fillAdapter, and the verse text
	 * is passed as BOOKMARK.
	 */
	private void callPoemContents() {
		poemTitle = st.nextToken().trim();
		verseTitle = st.nextToken().trim();
		
		String whereArgs [] = {new String (poetFame), new String(bookTitle), new String (partTitle), new String ("%" + poemTitle + "%"), new String ("%" + poemTitle  + "%")};
		poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI, Poem_header_PROJECTION, "poet_fame = ? and book_title = ? and part_title = ?  and  ((poem_title not null  and poem_title like ?) or (poem_title is null and verse like ?))", whereArgs, "poem_ord");
		
		poemsListCursor.moveToFirst();
		poemsListCursor.getColumnIndex("poem_id");
		
		Intent i = new Intent(this, PoemContents.class);
		i.putExtra("poem_id", poemIDs [groupPosition] [childPosition]);
		i.putExtra("BOOKMARK", verseTitle);
		i.putExtra("poet_name", poetName);
		i.putExtra("book_title", bookTitle);
		i.putExtra("part_title", partTitle);
		startActivity(i);
	}
	
	/*
	 * Search method in poem_header table in poem table
	 */
    private void doMySearch() {
    	// Titles are searched before verses, so within a part, title matches come before verse
    	// matches.
    	searchInPoems();
    	searchInVerses();
	}
    
    /*
     * Compare query to all poem titles. If the query matches any of the titles, add it to the results of its part
     */
	private void searchInPoems () {
		intent.setData(Rira.Poem_header.CONTENT_URI);
		// Argument order must match the placeholders: poet, pattern, pattern, book. A query of
		// "rose" becomes "%rose%" and matches any title containing it, or the first verse of
		// untitled poems.
		String whereArgs [] = {new String (poetFame), new String ("%" + query + "%"), new String ("%" + query + "%"), new String (bookTitle)};
    	poemsCursor = managedQuery(Rira.Poem_header.CONTENT_URI, Poem_header_PROJECTION, "poet_fame = ? and ((poem_title not null and poem_title like ?) or (poem_title is null and verse like ?)) and book_title = ?", whereArgs, "poem_ord");
    	int partTitle_col_index = poemsCursor.getColumnIndex("part_title");
		int poemTitle_col_index = poemsCursor.getColumnIndex("poem_title");
		int verse_col_index = poemsCursor.getColumnIndex("verse");
		
		if (poemsCursor.moveToFirst()){
			do{	
				poemTitle = poemsCursor.getString(poemTitle_col_index);			
				// Untitled poems are listed by their verse, the same field the where clause
				// matched.
				if (poemTitle == null){
					poemTitle = poemsCursor.getString(verse_col_index);
				}
				partTitle = poemsCursor.getString(partTitle_col_index);
				// The empty "()" keeps a title that begins with "(" from being read as a poem id.
				if (mresults.containsKey(partTitle)){
					mresults.get(partTitle).add("()" + poemTitle);
				}
				else{
					ArrayList <String> poems = new ArrayList<String> ();
					poems.add("()" + poemTitle);
					mresults.put(partTitle, poems);
				}
		   	} while (poemsCursor.moveToNext());
		}
	}

	/*
     * Compare query to all verses of the selected poet. If the query matches any of the verses, add it to the results of its part
     */
	private void searchInVerses () {
		try{
		int i = 0;
		intent.setData(Rira.Poem_header_Poem_contents.CONTENT_URI);
    	String whereArgs [] = {new String (poetFame), new String(bookTitle), new String ("%" + query  + "%")};
    	
    	versesCursor = managedQuery(Rira.Poem_header_Poem_contents.CONTENT_URI, Poem_header_Poem_contents_PROJECTION, "poet_fame = ? and book_title =  ? and classicpoems__poem_contents.verse like ?", whereArgs, null);
		int verse_header_col_index = versesCursor.getColumnIndex("classicpoems__poem_header.verse");
		int verse_col_index = versesCursor.getColumnIndex("classicpoems__poem_contents.verse");
		int poem_id_col_index = versesCursor.getColumnIndex("classicpoems__poem_header.poem_id");
		int verse_id_col_index = versesCursor.getColumnIndex("classicpoems__poem_contents.verse_id");
		int poet_fame_col_index = versesCursor.getColumnIndex("poet_fame");
		int part_title_col_index = versesCursor.getColumnIndex("part_title");
		int poem_title_col_index = versesCursor.getColumnIndex("classicpoems__poem_header.poem_title");
		
		if (versesCursor.moveToFirst()){
			do{	
				poemID = versesCursor.getString(poem_id_col_index);
				String	verse_id = versesCursor.getString(verse_id_col_index);
				verseTitle = versesCursor.getString(verse_col_index);
				// Rows are restricted to the requested poet_fame, so this reassignment keeps the
				// same value.
				poetFame = versesCursor.getString(poet_fame_col_index);
				partTitle = versesCursor.getString(part_title_col_index);
				poemTitle = versesCursor.getString(poem_title_col_index);
			
				// For an untitled poem, its verse is fetched from the poem header by id, one extra
				// query per matching verse.
				if (poemTitle == null){
					whereArgs = new String [1];
					whereArgs [0] = new String (poemID);
					poemsCursor = managedQuery(Rira.Poem_header.CONTENT_URI, Poem_header_PROJECTION, "poem_id = ?", whereArgs, null);
					poemsCursor.moveToFirst();
					poemTitle = poemsCursor.getString(poemsCursor.getColumnIndex("verse"));
				}

				if (mresults.containsKey(partTitle)){
					// The "(poemID)" prefix and the " » " separator are what fillAdapter
					// and onChildClick parse. A title or verse containing "»" changes the token
					// count.
					mresults.get(partTitle).add("(" + poemID + ")" + poemTitle + " » " + verseTitle);
				}
				else{
					ArrayList <String> verses = new ArrayList<String> ();
					verses.add("(" + poemID + ")" + poemTitle + " » " + verseTitle);
					mresults.put(partTitle, verses);
				}
				i++;
		   	} while (versesCursor.moveToNext());
		}
		}
		catch (Exception e){
			Log.i ("Rira", "" + e.getMessage());
		}
	}
}
