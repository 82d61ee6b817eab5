/*
 * Searches one poet's parts, poems and verses for the text of a search intent and shows the hits
 * in an expandable list grouped by book title, then opens the matching screen when a hit is
 * tapped. onCreate shows a progress dialog and starts a thread that runs fillAdapter. fillAdapter
 * reads the poet from the search app data, runs doMySearch to fill mresults, and copies mresults
 * into the adapter's group and child arrays; the handler then runs updateResultsInUi on the main
 * thread. Each hit is text joined with " » ", so onChildClick tells a part hit (one token), a poem
 * hit (two) and a verse hit (three) apart. Verse hits also carry their poem id, which fillAdapter
 * moves into poemIDs for callPoemContents.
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

public class BooksListSearch extends ExpandableListActivity {
	/**
	 * Poet columns; onChildClick reads only poet_name, looked up by poet_fame.
	 */
	private static final String[] Poet_header_PROJECTION = new String[] {
		"poet_id",
		"poet_fame",
		"poet_name"
	};
	
	private static final String[] Poet_contents_PROJECTION = new String[] {
		"book_id",
		"poet_name",
		"poet_fame",
		"book_title"
	};
	
	/**
	 * Part columns, used both to search part titles and to count a book's parts in callPartsList.
	 */
	private static final String[] Part_header_PROJECTION = new String[] {
		"part_id",
		"poet_fame",
		"poet_name",
		"book_title",
		"part_title"
	};
	
	/**
	 * Poem header columns; verse is the text an untitled poem is listed under, and poem_id is what
	 * PoemContents receives.
	 */
	private static final String[] Poem_header_PROJECTION = new String[] {
		"poet_fame",
		"poem_id",
		"poet_name",
		"book_title",
		"part_title",
		"poem_title",
		"verse",
	};
	
	/**
	 * Columns are qualified by table where the joined header and contents data share a name, as
	 * verse does. searchInVerses looks up the column indexes with these same qualified strings.
	 */
	private static final String[] Poem_header_Poem_contents_PROJECTION = new String[] {
		"classicpoems__poem_contents.verse_id",
		"classicpoems__poem_header.poem_id",
		"classicpoems__poem_header.verse",
		"classicpoems__poem_contents.verse",
		"poet_fame",
		"book_title",
		"part_title",
		"classicpoems__poem_header.poem_title",
	};
	
	/**
	 * The launching intent; fillAdapter reads it, and each search method sets its data URI before
	 * querying.
	 */
	private Intent intent;
	
	private String query;
	
	private String poemID;
	
	private Cursor poetsListCursor;
	private Cursor partsCursor;
	private Cursor poemsCursor;
	private Cursor versesCursor;
	private Cursor partsListCursor;
	private Cursor poemsListCursor;
	int columnIndex;
	
	/**
	 * Position of the last tapped child, saved by onChildClick so that callPoemContents can read
	 * the matching entry of poemIDs.
	 */
	private int groupPosition;
	private int childPosition;
	
	/**
	 * Working values shared by the search loops and the click handlers. Each search row and each
	 * tap overwrites them, so they hold only the latest row or selection.
	 */
	private String bookTitle; 
	private String poemTitle; 
    private String verseTitle;
	/**
	 * Poet filter for every query, taken from the search app data. If the intent has no app data
	 * it stays null, and the query setup that copies it with new String throws a
	 * NullPointerException.
	 */
	private String poetFame;
	private String partTitle;
	private String address; 
	private String poetName;
	
	/**
	 * Tokenizer over the tapped child's text. onChildClick creates it, and the call method it
	 * picks consumes the tokens with nextToken.
	 */
	private StringTokenizer st;	
	
	private MyExpandableListAdapter mAdapter;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the search thread run where views may be touched.
	 */
	final Handler mHandler = new Handler();
	private ProgressDialog dialog;
	
	/**
	 * Poem ids parallel to mAdapter.children: poemIDs[i][j] belongs to the child shown at the same
	 * position. It is filled for verse hits and empty for part and poem hits.
	 */
	private String[][] poemIDs;

	/**
	 * Serves fixed arrays that fillAdapter fills. groups and children must be set before the
	 * adapter is attached, because the count methods read the array lengths directly.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		// children[i] contains the children (String[]) for groups[i].
		public String[] groups;
		public String[][] children;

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
		 * Builds a new TextView on every call. Both view methods ignore convertView, so rows are
		 * never recycled.
		 */
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			TextView textView = new TextView(BooksListSearch.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// Set the text starting position
			textView.setPadding(
					getResources().getDimensionPixelOffset(R.dimen.list_item_padding_left), 
					getResources().getDimensionPixelOffset(R.dimen.list_item_padding_top), 
					getResources().getDimensionPixelSize(R.dimen.expandable_list_item_padding_right), 
					getResources().getDimensionPixelOffset(R.dimen.list_item_padding_bottom));
			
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MyExpandableListAdapter();
		
		// The dialog stays up until updateResultsInUi cancels it after the search thread finishes.
		dialog = ProgressDialog.show(BooksListSearch.this, "", 
                getResources().getString(R.string.searchText), true);
        startLongRunningOperation();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Runs the database search off the main thread. mUpdateResults is posted only after
	 * fillAdapter returns, so the UI never sees half-filled arrays.
	 */
	protected void startLongRunningOperation() {
		Thread t = new Thread() {
			public void run() {
				fillAdapter();
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}
	
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};
	
	/**
	 * Runs on the main thread through mHandler. setContentView comes first so the list view
	 * exists, then the filled adapter is attached and the title is formatted with the searched
	 * poet.
	 */
	private void updateResultsInUi() {
		
		setContentView(R.layout.empty_list);
		setListAdapter(mAdapter);
		setTitle(getString(R.string.search_title, poetFame));
		getExpandableListView().setDivider(null);
	    
		dialog.cancel();
	}
	
	private void fillAdapter() {
		intent = getIntent();
		
		// The search app data names the poet whose works are searched; every query below filters
		// on it.
		Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
		if (appData != null) {
			poetFame = appData.getString("poetFame");
		}
		
		
		// Get the intent, verify the action and get the query
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        query = intent.getStringExtra(SearchManager.QUERY);
	        // doMySearch appends to mresults. Without a search action, mresults stays empty and
	        // the list shows zero groups.
	        doMySearch();
	    }
	    
	    // All three arrays are sized by the number of books with hits and filled with the same
	    // index i, which keeps group, child and id positions aligned.
	    mAdapter.groups = new String[mresults.size()];
	    mAdapter.children = new String[mresults.size()][];	  
	    poemIDs = new String[mresults.size()][];  
	    
	    String entry;
	    int i, j, childrenCount, index;
	    
	    // HashMap key order is unspecified, so books appear in no set order. One iteration fills
	    // every array, so the positions still match.
	    Set<String> keys = mresults.keySet(); 
        i = 0;
	    for (String key: keys){
	    	mAdapter.groups[i] = new String(key);	    	
	    	childrenCount = mresults.get(key).size();
	    	mAdapter.children[i] = new String[childrenCount];
		    poemIDs[i] = new String[childrenCount];
		    
	    	// Within a book, children keep insertion order: part hits first, then poem hits, then
	    	// verse hits, because doMySearch runs the searches in that order.
	    	for (j = 0; j < childrenCount; j++){
	    		entry = mresults.get(key).get(j);
	    		// Verse results carry their poem id as a "(id)" prefix, the others an empty "()"
	    		if (entry.charAt(0) == '('){
	    			// A verse hit from searchInVerses is shaped "(id)part » poem » verse". The digits
	    			// up to ")" go into poemIDs and the rest becomes the visible text. For example,
	    			// "(42)Intro » Ode » first line" stores "42" and shows "Intro » Ode » first line",
	    			// and "()(A) part" stores "" and shows "(A) part".
	    			for (poemIDs[i][j] = "", index = 1; entry.charAt(index) != ')'; index++)
	    				poemIDs[i][j] = poemIDs[i][j].concat(String.valueOf(entry.charAt(index)));
	    			mAdapter.children[i][j] = new String(entry.substring(index+1));
	    		}
	    		else
	    			mAdapter.children[i][j] = new String(mresults.get(key).get(j));
	    	}
	    	i++;
	    }
	}
	
	@Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		super.onChildClick(parent, v, groupPosition, childPosition, id);
		
		// Saved so that callPoemContents, reached later through the tokenizer, knows which poemIDs
		// entry to send.
		this.groupPosition = groupPosition;
		this.childPosition = childPosition;
		
		bookTitle = mAdapter.groups[groupPosition];
		address = mAdapter.children[groupPosition][childPosition]; 
		
		//find poetName
		whereArgs = new String[1];
		whereArgs[0] = new String(poetFame);
        // Looks up the poet's full name by poet_fame and reads it from the first row. Every screen
        // opened below receives this name.
        poetsListCursor = managedQuery(Rira.Poet_header.CONTENT_URI
        		, Poet_header_PROJECTION
        		, "poet_fame = ?"
        		, whereArgs
        		, "poet_fame");
        
        poetsListCursor.moveToFirst();
		columnIndex = poetsListCursor.getColumnIndex("poet_name");
		poetName = poetsListCursor.getString(columnIndex);
		//end of find poetName
		
		st = new StringTokenizer(address,"»");
		// The » characters become token boundaries; the surrounding spaces stay in the tokens and
		// the call methods trim them. "Intro" gives one token, "Intro » Ode" two and "Intro » Ode
		// » first line" three. Any other count opens nothing.
		if (st.countTokens() == 1)
			callPartsList();
		else if (st.countTokens() == 2)
			callPoemsList();
		else if (st.countTokens() == 3)
			callPoemContents();			
				
		// True marks the click as handled even when no screen was opened.
		return true;	  
    }
	
    /**
     * Used only by onChildClick; each call method declares a local whereArgs that shadows it.
     */
    String[] whereArgs;
    
    /**
     * Handles a part hit by skipping levels that hold one item. A book with exactly one part goes
     * straight to that part's poems, and a part with exactly one poem opens the poem itself.
     * Otherwise the parts list opens with the hit part as BOOKMARK.
     */
    private void callPartsList() {
    	partTitle = st.nextToken().trim(); 
		
    	String[] whereArgs = new String[2];
    	whereArgs[0] = new String(poetFame);
    	whereArgs[1] = new String(bookTitle);
        partsListCursor = managedQuery(Rira.Part_header.CONTENT_URI
        		, Part_header_PROJECTION
        		, "poet_fame = ? and book_title = ?"
        		, whereArgs
        		, "part_ord");
        
        // A count of zero also takes the else branch, the same as several parts.
        if (partsListCursor.getCount() == 1){
        	partsListCursor.moveToFirst();
        	
        	int columnIndex = partsListCursor.getColumnIndex("part_title");
			// partTitle is replaced by the only part's title as stored in the database.
			partTitle = partsListCursor.getString(columnIndex);
			
			//CHECK IF IT'S THE LAST STEP!
			whereArgs = new String[3];
			whereArgs[0] = new String(poetFame);
			whereArgs[1] = new String(bookTitle);
			whereArgs[2] = new String(partTitle);
	        poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI
	        		, Poem_header_PROJECTION
	        		, "poet_fame = ? and book_title = ? and part_title = ? "
	        		, whereArgs
	        		, "poem_ord");
	        
	        
	        if (poemsListCursor.getCount() == 1){
				poemsListCursor.moveToFirst();
				columnIndex = poemsListCursor.getColumnIndex("poem_title");
				poemTitle = poemsListCursor.getString(columnIndex);
				
				Intent intent = new Intent(BooksListSearch.this, PoemContents.class);
				
				intent.putExtra("BOOKMARK", partTitle);
				columnIndex = poemsListCursor.getColumnIndex("poem_id");
				// The id is parsed and reformatted, so a stored "007" is sent as "7". A
				// non-numeric id throws NumberFormatException.
				intent.putExtra("poem_id", String.valueOf(Integer.parseInt(poemsListCursor.getString(columnIndex))));
				intent.putExtra("poet_name", poetName); 
				intent.putExtra("book_title", bookTitle); 
				intent.putExtra("part_title", partTitle); 
				
				startActivity(intent);
			}
			else{
				Intent intent = new Intent(BooksListSearch.this, PoemsList.class);
				
				intent.putExtra("BOOKMARK", partTitle);
				intent.putExtra("poet_fame", poetFame);
				intent.putExtra("poet_name", poetName); 
				intent.putExtra("book_title", bookTitle); 
				intent.putExtra("part_title", partTitle); 
				
				startActivity(intent);
			}			
		}
		else{		
			Intent intent = new Intent(BooksListSearch.this, PartsList.class);
		
			intent.putExtra("BOOKMARK", partTitle);
			intent.putExtra("book_title", bookTitle); 
			intent.putExtra("poet_fame", poetFame);
			intent.putExtra("poet_name", poetName); 
		
			startActivity(intent);
		}
    }
    
    /**
     * Handles a poem hit. If its part holds a single poem, that poem opens, with its title read
     * back from the database. Otherwise the part's poem list opens with the hit poem title as
     * BOOKMARK.
     */
    private void callPoemsList(){
    	partTitle = st.nextToken().trim();
		poemTitle = st.nextToken().trim(); 
				
		//CHECK IF IT'S THE LAST STEP!
		String[] whereArgs = new String[3];
		whereArgs[0] = new String(poetFame);
		whereArgs[1] = new String(bookTitle);
		whereArgs[2] = new String(partTitle);
        poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI
        		, Poem_header_PROJECTION
        		, "poet_fame = ? and book_title = ? and part_title = ? "
        		, whereArgs
        		, "poem_ord");
        
        
        if (poemsListCursor.getCount() == 1){
			poemsListCursor.moveToFirst();
			int columnIndex = poemsListCursor.getColumnIndex("poem_title");
			poemTitle = poemsListCursor.getString(columnIndex);
			
			Intent intent = new Intent(BooksListSearch.this, PoemContents.class);
			
			intent.putExtra("BOOKMARK", poemTitle);
			columnIndex = poemsListCursor.getColumnIndex("poem_id");
			intent.putExtra("poem_id", String.valueOf(Integer.parseInt(poemsListCursor.getString(columnIndex))));
			intent.putExtra("poet_name", poetName); 
			intent.putExtra("book_title", bookTitle); 
			intent.putExtra("part_title", partTitle); 
			
			startActivity(intent);
		}
		else{
			Intent intent = new Intent(BooksListSearch.this, PoemsList.class);
			
			intent.putExtra("BOOKMARK", poemTitle);
			intent.putExtra("poet_fame", poetFame);
			intent.putExtra("poet_name", poetName); 
			intent.putExtra("book_title", bookTitle); 
			intent.putExtra("part_title", partTitle); 
			
			startActivity(intent);
		}		
    }
    
    /**
     * Handles a verse hit by opening the poem with the found verse text as BOOKMARK.
     */
    private void callPoemContents(){
    	partTitle = st.nextToken().trim();
		poemTitle = st.nextToken().trim();
		verseTitle = st.nextToken().trim();
		
		String[] whereArgs = new String[5];
		whereArgs[0] = new String(poetFame);
		whereArgs[1] = new String(bookTitle);
		whereArgs[2] = new String(partTitle);
		whereArgs[3] = new String("%"+poemTitle+"%");
		whereArgs[4] = new String("%"+poemTitle+"%");
        poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI
        		, Poem_header_PROJECTION
        		, "poet_fame = ? and book_title = ? and part_title = ?  and "+
        		" ((poem_title not null  and poem_title like ?) or (poem_title is null and verse like ?))"
        		, whereArgs
        		, "poem_ord");
        
        poemsListCursor.moveToFirst();
		poemsListCursor.getColumnIndex("poem_id");
		
		Intent intent = new Intent(BooksListSearch.this, PoemContents.class);
		
		intent.putExtra("BOOKMARK", verseTitle);
		// The poem id comes from the "(id)" prefix parsed for this exact child, so it is the poem
		// the verse was found in. Only verse hits have an id in poemIDs; the other entries are
		// empty.
		intent.putExtra("poem_id", poemIDs[groupPosition][childPosition]);
		intent.putExtra("poet_name", poetName); 
		intent.putExtra("book_title", bookTitle); 
		intent.putExtra("part_title", partTitle); 
		
		startActivity(intent);
    }
    
    
    // Search results grouped by book title
    private HashMap<String, ArrayList<String>> mresults =  new HashMap<String, ArrayList<String>>(); 
	
	/**
	 * Order matters: each search appends to the same per-book lists. Every entry begins with "()"
	 * or "(id)", which fillAdapter strips off.
	 */
	private void doMySearch() {
		
		searchInParts();		
        searchInPoems();
        searchInVerses();
        
    }
	
	/**
	 * Adds each part of the poet whose title contains the query, stored as "()" plus the part
	 * title under its book. For example, part "Intro" in book "Odes" adds "()Intro" to the "Odes"
	 * list.
	 */
	private void searchInParts() {
        int bookTitleColumnIndex,
        	partTitleColumnIndex,
        	poetFamecolumnIndex;
        ArrayList<String> value;
        
        intent.setData(Rira.Part_header.CONTENT_URI);
        String[] whereArgs = new String[2];
        whereArgs[0] = new String(poetFame);
        whereArgs[1] = new String("%"+query+"%");
        partsCursor = managedQuery(Rira.Part_header.CONTENT_URI
        		, Part_header_PROJECTION
        		, "poet_fame =?  and part_title like ?"
        		, whereArgs
        		, "poet_fame");
        
        bookTitleColumnIndex = partsCursor.getColumnIndex("book_title");
        partTitleColumnIndex = partsCursor.getColumnIndex("part_title");
        poetFamecolumnIndex = partsCursor.getColumnIndex("poet_fame");
        
        if (partsCursor.moveToFirst()) {
            do{
                 partTitle = partsCursor.getString(partTitleColumnIndex);
                 // poetFame is overwritten with the row's value, which equals the filter value
                 // because of the poet_fame clause.
                 poetFame = partsCursor.getString(poetFamecolumnIndex);
                 bookTitle = partsCursor.getString(bookTitleColumnIndex);
                                    
                 // The first hit for a book creates its list and later hits append, so each book
                 // appears once in mresults.
                 if (!mresults.containsKey(bookTitle)){
                    value =  new ArrayList<String>();                                    	
                    value.add("()" + partTitle); 
                    mresults.put(bookTitle, value);
                 }
                 else
                    mresults.get(bookTitle).add("()" + partTitle);
                 
            }while(partsCursor.moveToNext());
        }
		
	}

	/**
	 * Matches titled poems by title and untitled poems by their verse column, and stores "()part »
	 * poem" under the book, which gives two tokens on click. For example, part "Intro" and poem
	 * "Ode" make "()Intro » Ode".
	 */
	private void searchInPoems() {
		String title;
        int bookTitleColumnIndex, partTitleColumnIndex, poemTitleColumnIndex, verseColumnIndex;
        ArrayList<String> value;
        
        
        intent.setData(Rira.Poem_header.CONTENT_URI);
        String[] whereArgs = new String[3];
        whereArgs[0] = new String(poetFame);
        whereArgs[1] = new String("%"+query+"%");
        whereArgs[2] = new String("%"+query+"%");
        poemsCursor = managedQuery(Rira.Poem_header.CONTENT_URI
        		, Poem_header_PROJECTION
        		, "poet_fame = ?"
        		+ " and "
        		+ "((poem_title not null and poem_title like ?) or (poem_title is null and verse like ?))"
        		, whereArgs
        		, "poem_ord");
        
        bookTitleColumnIndex = poemsCursor.getColumnIndex("book_title");
        partTitleColumnIndex = poemsCursor.getColumnIndex("part_title");
        poemTitleColumnIndex = poemsCursor.getColumnIndex("poem_title");
        verseColumnIndex = poemsCursor.getColumnIndex("verse");
        
        if (poemsCursor.moveToFirst()) {
            do{
                 poemTitle = poemsCursor.getString(poemTitleColumnIndex);
                 // Untitled poems are shown by their first verse
                 if (poemTitle == null) 
                    poemTitle = poemsCursor.getString(verseColumnIndex);
                 
                 bookTitle = poemsCursor.getString(bookTitleColumnIndex);
                 partTitle = poemsCursor.getString(partTitleColumnIndex);
                                    
                 if (!mresults.containsKey(bookTitle)) {
                    title =  "()" + partTitle + " » " + poemTitle;
                    value =  new ArrayList<String>();                                    	
                    value.add(title);
                    mresults.put(bookTitle, value);
                 }
                 else
                    mresults.get(bookTitle).add("()" + partTitle + " » " + poemTitle);
                 
            }while(poemsCursor.moveToNext());
        }
		
	}
	
	/**
	 * Searches verse text across the joined header and contents data and stores "(id)part » poem »
	 * verse" under the book, so that the click handler can open the exact poem. Any exception is
	 * logged and swallowed, and the hits added before it stay in mresults.
	 */
	private void searchInVerses() {
		String title;
        int i = 0; 
        int poetFamecolumnIndex, bookTitleColumnIndex, partTitleColumnIndex, poemTitleColumnIndex;
        int versePoemContentsColumnIndex, poemIDColumnIndex, verseIDColumnIndex;
        
        ArrayList<String> value;
        
        try {
            intent.setData(Rira.Poem_header_Poem_contents.CONTENT_URI);
            String[] whereArgs = new String[2];
            whereArgs[0] = new String(poetFame);
            whereArgs[1] = new String("%"+query+"%");
            versesCursor = managedQuery(Rira.Poem_header_Poem_contents.CONTENT_URI
            		, Poem_header_Poem_contents_PROJECTION
            		, "poet_fame = ?"
            		+ " and "
            		+ "classicpoems__poem_contents.verse like ? "
            		, whereArgs
            		, null); 
            versePoemContentsColumnIndex = versesCursor.getColumnIndex("classicpoems__poem_contents.verse");
            poemIDColumnIndex = versesCursor.getColumnIndex("classicpoems__poem_header.poem_id");
            verseIDColumnIndex = versesCursor.getColumnIndex("classicpoems__poem_contents.verse_id");
            poetFamecolumnIndex = versesCursor.getColumnIndex("poet_fame");
            bookTitleColumnIndex = versesCursor.getColumnIndex("book_title");
            partTitleColumnIndex = versesCursor.getColumnIndex("part_title");
            poemTitleColumnIndex = versesCursor.getColumnIndex("classicpoems__poem_header.poem_title");
            
            if (versesCursor.moveToFirst()) {
            	do{
            		// The poem id is kept as a string because it only goes into the text prefix
            		// and into the query below.
            		poemID = versesCursor.getString(poemIDColumnIndex);
            		
            		versesCursor.getString(verseIDColumnIndex);
            		
            		verseTitle = versesCursor.getString(versePoemContentsColumnIndex);                                   
                
            		poetFame = versesCursor.getString(poetFamecolumnIndex);
                 	bookTitle = versesCursor.getString(bookTitleColumnIndex);
                 
                 	partTitle = versesCursor.getString(partTitleColumnIndex);
                 	
                 	poemTitle = versesCursor.getString(poemTitleColumnIndex);
                 
                 	// Untitled poems are shown by their first verse
                 	if (poemTitle == null){
                 		whereArgs = new String[1];
                 		whereArgs[0] = new String(poemID);
                        // A second query by poem_id reads this poem's header verse, which then
                        // names the untitled poem.
                        poemsCursor = managedQuery(Rira.Poem_header.CONTENT_URI
                        		, Poem_header_PROJECTION
                        		, "poem_id = ?"
                        		, whereArgs
                        		, null);
                        poemsCursor.moveToFirst();
                        int columnIndex = poemsCursor.getColumnIndex("verse");
                         	
                        poemTitle = poemsCursor.getString(columnIndex);
                 	}
                 	                       
                 	
                 	if (!mresults.containsKey(bookTitle)) {
                 		// With poemID 42, part "Intro", poem name "Ode" and verse "first line",
                 		// this builds "(42)Intro » Ode » first line", which fillAdapter splits
                 		// into id "42" and three visible tokens.
                 		title = "(" + poemID + ")" + partTitle +  " » " + poemTitle +  " » " + verseTitle;
                		value =  new ArrayList<String>();                                    	
                		value.add(title);
                		mresults.put(bookTitle, value);
                 	}
                 	else {
                		mresults.get(bookTitle).add("(" + poemID + ")" + partTitle +  " » " + 
                			poemTitle +  " » " + verseTitle);
                	}
                 
                 	i++;
            	} while(versesCursor.moveToNext());
            }               
        } catch (Exception e) {
        	// The empty-string concatenation turns a null message into the text "null".
        	Log.i("Rira", "" + e.getMessage());
        }       
	}
	

}
