/*
 * Shows the parts of one poet's book as a list, colors the bookmarked part red and scrolls to it,
 * and opens the part's poems when a row is tapped. onCreate reads poet_fame, poet_name, book_title
 * and BOOKMARK from the launching intent, queries the part header provider, and fills the
 * adapter's parallel title and color arrays. onListItemClick then reuses poetFame, bookTitle and
 * poetName to query poem headers and choose the next screen. The options menu either starts a
 * search scoped by poetFame and bookTitle or opens a random poem.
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

public class PartsList extends Activity{

	ListView lv;
	private Cursor poemsListCursor;								// poedms list cursur
	private String poetFame;									// poet fame cursur
	private String poetName;									// poet name cursur
	private String bookTitle; 									// book title cursur
	private String partTitle; 									// part title cursur
	private String poemTitle;									// poem title cursor
	public String HAFEZ = "";									// stirng to save name of hafez
	public String DIVAN_E_ASHAR = "";							// string to save name of DIVAN_E_ASHAR
	public String GHAZALIAT = "";								// string to save name of Ghazaliat
	private String bookmark;									// bookmark
	/**
	 * Stays -1 when no part title matches the bookmark; the setSelection call below then receives
	 * -1 inside its try block.
	 */
	private int selection = -1; 								// index of selected part
	/**
	 * Replaced by a new adapter in onCreate before any arrays are assigned.
	 */
	private PartListAdapter pla	= new PartListAdapter(this);	// part list adapter
	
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
		"poem_id", 
		"poet_fame",
		"poet_name",
		"book_title",
		"part_title",
		"poem_title",
		"verse",
	};
	
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.temporary_list);
		lv = (ListView) findViewById(android.R.id.list);		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClick(position);
			}
        });
		
		//Get the incoming data of intent and initialize variables
		Bundle extras = getIntent().getExtras();
		// poetFame and bookTitle start as empty strings so they still have a value when the intent
		// lacks them.
		poetFame = bookTitle = "";
		if (extras != null) {
			// The default keeps poetFame as "" when the key is absent, so the query arguments
			// below are never null; poetName gets no default.
			poetFame = extras.getString ("poet_fame", poetFame);
			poetName = extras.getString ("poet_name");
			bookTitle = extras.getString ("book_title", bookTitle);
			bookmark = extras.getString ("BOOKMARK");
		}
		
		HAFEZ = getString(R.string.constants_hafez);
		DIVAN_E_ASHAR = getString(R.string.constants_divan_e_ashar); 
		GHAZALIAT = getString(R.string.constants_ghazaliat);
		
		// Get the list of parts and return a cursor
		String whereArgs [] = {new String (poetFame), new String (bookTitle)};
		// Sorting by part_ord makes the adapter index equal the display order, which
		// onListItemClick relies on when it reads mTitles[position].
		Cursor c = managedQuery(Rira.Part_header.CONTENT_URI, Part_header_PROJECTION, "poet_fame = ? and book_title = ?", whereArgs, "part_ord");
		
		pla = new PartListAdapter(this);
		//initializing the part list adapter
		pla.mTitles = new String [c.getCount()];
		pla.mColors = new int [c.getCount()];
		
		// Fill out the part list adapter and the color specifed part is the bookmark if exist.
		int index = 0;
		if (c.moveToFirst()) {
			int partTitleColumn = c.getColumnIndex("part_title");
			do {
				String partTitle = c.getString(partTitleColumn);
				pla.mTitles[index] = new String (partTitle);
				// equalsIgnoreCase returns false for a null bookmark, so every row is white then;
				// if several titles match, all turn red and selection keeps the last index.
				if (partTitle.equalsIgnoreCase(bookmark)){
					selection = index;
					pla.mColors[index] = Color.RED;
				}
				else
					pla.mColors[index] = Color.WHITE;
				index++;
			}while (c.moveToNext());
		}
		// The arrays must be filled before this call, because getCount reads mTitles.length.
		lv.setAdapter(pla);
		
		setTitle(poetName + " » " + bookTitle);

		lv.setDivider(null);
		try{
			lv.setSelection(selection);
		}
		catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Item ids 1 and 2 are the cases matched in onOptionsItemSelected.
	    menu.add(0, 1, 0, R.string.menu_search)
         .setIcon(android.R.drawable.ic_search_category_default)
         .setAlphabeticShortcut('s');
	    menu.add(0, 2, 0, R.string.menu_omen)
	    .setIcon(R.drawable.faal);
	    return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case 1:
	        onSearchRequested();
	        return true;
	    case 2:
	        to_tell_fortunes();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	private void to_tell_fortunes() {
		int min = 1;
		int max = 495;
		
		// Math.random is in [0,1), so the value is 1 plus something in [0,495), truncated to
		// 1..495; for example 0.9999 gives 1 + 494.95 = 495.95, which becomes 495.
		int randomId = (int)( min + (Math.random() * ((max - min) + 1)));
		Intent i = new Intent(this, PoemContents.class);
		i.putExtra("poem_id", String.valueOf(randomId));
		i.putExtra("poet_name", HAFEZ);
		i.putExtra("book_title", DIVAN_E_ASHAR);
		i.putExtra("part_title", GHAZALIAT);
		startActivity(i);
	}
	
	protected void onListItemClick(final int position) {
		if(position >= 0) {
			partTitle = pla.mTitles[position];
			String whereArgs [] = {new String (poetFame), new String (bookTitle), new String (partTitle)};
			poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI, Poem_header_PROJECTION, "poet_fame = ? and book_title = ? and part_title = ? ", whereArgs, "poem_ord");
			
			// Exactly one poem skips the poem list and opens PoemContents directly; zero or
			// several rows go to PoemsList.
			if (poemsListCursor.getCount() == 1){
				poemsListCursor.moveToFirst(); 									// There is only one row in the cursor
				int poemTitleColumn = poemsListCursor.getColumnIndex("poem_title");
				poemTitle = poemsListCursor.getString(poemTitleColumn);
				Intent i = new Intent(this, PoemContents.class);
				// Parsing and reformatting the id turns text such as "007" into "7", and throws
				// NumberFormatException if the column is not numeric.
				i.putExtra("poem_id", String.valueOf(Integer.parseInt(poemsListCursor.getString(poemsListCursor.getColumnIndex("poem_id")))));
				i.putExtra("poet_name", poetName);
				i.putExtra("book_title", bookTitle);
				i.putExtra("part_title", partTitle);
				startActivity(i);
			}
			else{
				Intent i = new Intent(this, PoemsList.class);
				i.putExtra("poet_fame", poetFame);
				i.putExtra("poet_name", poetName);
				i.putExtra("book_title", bookTitle);
				i.putExtra("part_title", partTitle);
				startActivity(i);
			}
		}
	}
	
	/**
	 * Holds the parallel mTitles and mColors arrays assigned in onCreate; index i of each
	 * describes row i of the list.
	 */
	private class PartListAdapter extends BaseAdapter {
		private String [] mTitles;
		private int [] mColors;
        private Context mContext;
        
        public PartListAdapter(Context context) {
        	mContext = context;
        }
        
        public int getCount() {
            return mTitles.length; //TODO add a safety check
        }

        public Object getItem(int position) {
            // Returns the position itself, boxed, not the title.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	PartView sv;
            // getView only ever returns PartView objects, so a recycled view can be cast back and
            // given the new row's title and color.
            if (convertView == null) {
                sv = new PartView(mContext, mTitles [position], mColors [position]);
            } else {
                sv = (PartView) convertView;
                sv.setTitle(mTitles [position]);
                sv.setColor(mColors [position]);
            }
            return sv;
        }
	}
	
	/**
	 * A vertical LinearLayout holding one TextView whose text size and padding come from dimension
	 * resources.
	 */
	private class PartView extends LinearLayout {
        private TextView mTitle;
        
        public PartView(Context context, String title, int color) {
            super(context);
            this.setOrientation(VERTICAL);
            mTitle = new TextView(context);
            mTitle.setText(title);
            mTitle.setTextColor(color);
            Resources r = getResources();
            // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.parts_list_text_size));
            
            mTitle.setPadding(r.getDimensionPixelSize(R.dimen.list_item_padding_left),
	    			r.getDimensionPixelSize(R.dimen.list_item_padding_top),
	    			r.getDimensionPixelSize(R.dimen.list_item_padding_right),
	    			r.getDimensionPixelSize(R.dimen.list_item_padding_bottom));
	    			
            addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
        }
        
        public void setTitle(String title) {
            mTitle.setText(title);
        }
        
        public void setColor(int color) {
        	mTitle.setTextColor(color);
        }
    }
	
	@Override
	public boolean onSearchRequested() {
		Bundle appDataBundle = new Bundle();
		// These keys match the ones PartsListSearch reads from its SearchManager.APP_DATA bundle
		// to limit the search to this poet and book.
		appDataBundle.putString("poetFame", poetFame);
		appDataBundle.putString("bookTitle", bookTitle);
		// No initial query, nothing preselected, and false as the last argument requests a local
		// search.
		startSearch(null, false, appDataBundle, false);
		return true;
	}
	
}
