/*
 * Shows the books of one poet, chosen by the "poet_fame" extra, as a list ordered by book_ord,
 * with any book matching the bookmark drawn in red and scrolled to. onCreate queries the content
 * provider, fills the adapter's parallel title and colour arrays, and binds them to the ListView.
 * A tap queries the book's parts and, skipping levels that hold a single entry, opens PartsList,
 * PoemsList or PoemContents. The search menu item and the search key both go through
 * onSearchRequested, which passes the poet fame along.
 */
package com.jaldatia.poemtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class BooksList extends Activity {
    /**
     * Both cursors come from managedQuery in onListItemClick, so the activity manages their
     * lifecycle; each tap overwrites them.
     */
    private Cursor poemsListCursor;
    private Cursor partsListCursor;
    
    /**
     * Book title from the "BOOKMARK" extra, compared case-insensitively with each title in
     * onCreate.
     */
    private String bookmark;

	/**
	 * These fields carry the navigation context that onListItemClick copies into the extras of the
	 * next activity.
	 */
	private String poetFame;
	private String poetName;
	private String bookTitle;
	private String partTitle;
	private String poemTitle;
    ListView lv;
    private BookListAdapter bla; 
    /**
     * Row index of the bookmarked book, or -1 when no title matched.
     */
    private int selection = -1;
    	
    /**
     * Only book_title is read from this projection.
     */
    private final static String[] Poet_contents_PROJECTION = new String[] {
		   	 "book_id", "poet_name",
		   	 "book_title"
       	};
    
    private final static String[] Part_header_PROJECTION = new String[] {
   	 "part_id", "poet_fame", 
   	 "poet_name", "book_title",
   	 "part_title"
   	};

    private final static String[] Poem_header_PROJECTION = new String[] {
    	"poem_id", "poet_fame", 
    	"poet_name", "book_title",
    	"part_title", "poem_title", "verse"
	};
    
    /**
     * onCreate builds a fresh adapter and assigns it to bla in place of this one.
     */
    public BooksList() {
    	bla = new BookListAdapter(this);
	}
    
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.temporary_list);

        lv = (ListView) findViewById(android.R.id.list); 
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View list_item, int pos, long id) {
				onListItemClick(pos);
			}
		});
        
        // Extras may be null when the activity is started without any, so every read is guarded.
        Bundle extras = getIntent().getExtras(); 
        // Defaults to empty when the intent lacks it, so the query below has a non-null
        // argument.
        poetFame = "";
        if(extras !=null) {
        	poetFame = extras.getString("poet_fame", poetFame);
        	// poetName and bookmark stay null when their extras are missing.
        	poetName = extras.getString("poet_name");
        	bookmark = extras.getString("BOOKMARK");
        }    

        // search current poet books
    	String[] poetArgs = new String[] {new String(poetFame)};
        Cursor poetContentsListCursor = managedQuery(Rira.Poet_contents.CONTENT_URI, Poet_contents_PROJECTION, "poet_fame = ?", poetArgs, "book_ord");

        // create custom adapter
        bla = new BookListAdapter(this);
        // Both arrays are sized to the row count so index i stays in range; an empty result gives
        // zero-length arrays and an empty list.
        bla.mTitles = new String[poetContentsListCursor.getCount()];
        bla.mColors = new int[poetContentsListCursor.getCount()];
        
        // fill with data
        int i = 0;
        if(poetContentsListCursor.moveToFirst()) {
    		int bookTitleIndex = poetContentsListCursor.getColumnIndex("book_title");
    		do {
    			String bookTitle = poetContentsListCursor.getString(bookTitleIndex);
    			bla.mTitles[i] = new String(bookTitle);
    			// to set the bookmark
    			if(bookTitle.equalsIgnoreCase(bookmark)) {
    				selection = i;
    				bla.mColors[i] = Color.RED;
    			}
    			else
    				bla.mColors[i] = Color.WHITE;
    			i++;
    		} while (poetContentsListCursor.moveToNext());
    	}
    	// bind data to list
        lv.setAdapter(bla);
        
        setTitle(poetName);
        lv.setDivider(null);
        lv.setFastScrollEnabled(true);
        // Any exception from setSelection is logged under the "Rira" tag and otherwise ignored.
        try {
            lv.setSelection(selection);
        } catch (Exception e) {Log.i("Rira", "EEEEEEE "+e.getMessage());}        
     }	
    
    @Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		// Item id 1 is the value matched by case 1 in onOptionsItemSelected.
 		menu.add(0, 1, 0, R.string.menu_search)
 			.setIcon(android.R.drawable.ic_search_category_default)
 			.setAlphabeticShortcut('s');
 		return super.onCreateOptionsMenu(menu);
 	}
	
    @Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 		switch (item.getItemId()) {
 		case 1:
 			onSearchRequested();
 			return true;
 		 default:
 			return super.onOptionsItemSelected(item);
 		}
 	}
    
    /**
     * position indexes mTitles directly, which holds because getItemId returns the position;
     * negative positions do nothing.
     */
    protected void onListItemClick(int position) {
    	if(position >= 0) {
    		bookTitle = bla.mTitles[position];

            String[] partArgs = new String[] {new String(poetFame), new String(bookTitle)};
            partsListCursor = managedQuery(Rira.Part_header.CONTENT_URI, Part_header_PROJECTION, "poet_fame = ? and book_title = ?", partArgs, "part_ord");
    		
            // if this book has only one part, skip the parts list
            if(partsListCursor.getCount()==1) {
            	partsListCursor.moveToFirst();
            	// find the parts first entry (there is only one entry in this case)
        		int partTitleIndex = partsListCursor.getColumnIndex("part_title");
        		partTitle = partsListCursor.getString(partTitleIndex);
                String[] poemArgs = new String[] {new String(poetFame), new String(bookTitle), new String(partTitle)};
                poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI, Poem_header_PROJECTION, "poet_fame = ? and book_title = ? and part_title = ? ", poemArgs, "poem_ord");
                // only one poem: open it directly
                if(poemsListCursor.getCount()==1) {		
                	poemsListCursor.moveToFirst();
            		int poemTitleIndex = poemsListCursor.getColumnIndex("poem_title");
            		poemTitle = poemsListCursor.getString(poemTitleIndex);
            		
    				Intent myIntent = new Intent(BooksList.this, PoemContents.class);
    				// The id is parsed and re-stringified, so "007" is sent as "7"; a non-numeric
    				// id throws NumberFormatException.
    				myIntent.putExtra("poem_id", String.valueOf(Integer.parseInt(poemsListCursor.getString(poemsListCursor.getColumnIndex("poem_id")))));
    				myIntent.putExtra("poet_name", poetName);
    				myIntent.putExtra("book_title", bookTitle);
    				myIntent.putExtra("part_title", partTitle);		    				
    				startActivity(myIntent);
                }
                // otherwise, open poems list
                else {
    				Intent myIntent = new Intent(BooksList.this, PoemsList.class);
    				myIntent.putExtra("poet_fame", poetFame);
    				myIntent.putExtra("poet_name", poetName);
    				myIntent.putExtra("book_title", bookTitle);
    				myIntent.putExtra("part_title", partTitle);
    				startActivity(myIntent);
                }
            }
            else {
				Intent myIntent = new Intent(BooksList.this, PartsList.class);
				myIntent.putExtra("book_title", bookTitle);
				myIntent.putExtra("poet_fame", poetFame);
				myIntent.putExtra("poet_name", poetName);
				startActivity(myIntent);
    		}
    	}
    }
    
	@Override
	public boolean onSearchRequested() {
		// The poet fame goes into the search's app data under the key "poetFame".
		Bundle extras = new Bundle();
		extras.putString("poetFame", poetFame);
		startSearch(null, false, extras, false);
		return true;
	}

    // **********************************************************************************************************
    // **********************************************************************************************************
    // *** custom view imple for coloring book titles
    
	private class BookListAdapter extends BaseAdapter {

		/**
		 * Parallel arrays of equal length, filled by onCreate before the adapter is bound;
		 * getCount reads mTitles.length, so both must be set before the list asks for rows.
		 */
		private String[] mTitles;
		private int[] mColors;
		
        public BookListAdapter(Context context) {
            mContext = context;
        }

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position instead of the title; callers read titles from mTitles.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            BookView sv;
            // A recycled row keeps its old text and colour, so both are reset here; otherwise a
            // scrolled-in row could show the red bookmark colour of another book.
            if (convertView == null) {
                sv = new BookView(mContext, mTitles[position], mColors[position]);
            } else {
                sv = (BookView) convertView;
                sv.setTitle(mTitles[position]);
                sv.setColor(mColors[position]);
            }
            
			return sv;
		}
		
        private Context mContext;
	}

    private class BookView extends LinearLayout {

    	private TextView mTitle;

        public BookView(Context context, String title, int color) {
            super(context);

            this.setOrientation(VERTICAL);

            mTitle = new TextView(context);
            mTitle.setText(title);
            mTitle.setTextColor(color);
            Resources r = getResources();
            // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.books_list_text_size));
            mTitle.setPadding(
            		r.getDimensionPixelSize(R.dimen.list_item_padding_left), 
            		r.getDimensionPixelSize(R.dimen.list_item_padding_top), 
            		r.getDimensionPixelSize(R.dimen.list_item_padding_right), 
            		r.getDimensionPixelSize(R.dimen.list_item_padding_bottom)
            );
            
            // The title fills the row's width and wraps its height to the text.
            addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Convenience method to set the title of a BookView
         */
        public void setTitle(String title) {
            mTitle.setText(title);
        }
        
        /**
         * Used with setTitle on the recycling path of getView.
         */
        public void setColor(int color) {
            mTitle.setTextColor(color);
        }
    }
}
