/*
 * Lists the poems of one part of a book, matched on poet_fame, book_title and part_title from the
 * launching intent and ordered by poem_ord. Everything is built synchronously in onCreate. Each
 * row shows the poem title or, when that is null, its verse, and the row matching the bookmark is
 * drawn red and scrolled to. A tap opens PoemContents with a poem id computed from the first row's
 * id plus the tapped position. The options menu starts a search scoped by the three filters, or
 * opens PoemContents on a randomly chosen poem id with header text from string resources.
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

public class PoemsList extends Activity {

    ListView lv;    
    private String poetFame, bookTitle, poetName, partTitle, bookmark;
    private Cursor cursor;
    private int selection = -1;
    /**
     * Replaced by a fresh adapter in onCreate before it is attached.
     */
    private PoemListAdapter pla = new PoemListAdapter(this);

    private static final String[] Poem_header_PROJECTION = new String[] {
                                                                    "poem_id",
                                                                    "poet_fame",
                                                                    "poet_name",
                                                                    "book_title",
                                                                    "part_title",
                                                                    "poem_title",
                                                                    "verse" };
    
    /**
     * Loaded from string resources in onCreate and sent as header extras by to_tell_fortunes.
     */
    public String HAFEZ = "";
    public String DIVAN_E_ASHAR = "";
    public  String GHAZALIAT = "";


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temporary_list);
        lv = (ListView) findViewById(android.R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick(position);
                }
            });

        Bundle extras = getIntent().getExtras();    
        // The three query arguments default to empty when the intent lacks them.
        poetFame = bookTitle = partTitle = "";
        if (extras != null) {
            poetFame = extras.getString("poet_fame", poetFame);
            // poetName gets no default, so a missing extra shows as "null" in the title.
            poetName = extras.getString("poet_name");
            bookTitle = extras.getString("book_title", bookTitle);
            partTitle = extras.getString("part_title", partTitle);
            bookmark = extras.getString("BOOKMARK");
        }
        HAFEZ = getString(R.string.constants_hafez);
        DIVAN_E_ASHAR = getString(R.string.constants_divan_e_ashar);
        GHAZALIAT = getString(R.string.constants_ghazaliat);

        String []poemArgs = {new String(poetFame), new String(bookTitle), new String(partTitle)};
        // The cursor stays open because onListItemClick reads poem_id from it later.
        cursor = managedQuery(Rira.Poem_header.CONTENT_URI, Poem_header_PROJECTION, 
                "poet_fame = ? and book_title = ? and part_title = ? ", poemArgs, "poem_ord");


        int i = 0;
        pla = new PoemListAdapter(this);
        // Sized to the row count, so an empty result gives an empty list and selection stays -1.
        pla.mTitles = new String[cursor.getCount()];
        pla.mColors = new int[cursor.getCount()];

        if(cursor.moveToFirst()) {
            String tmpTitle;
            int poemTitleColumnIndex = cursor.getColumnIndex("poem_title");
            do {
                // Falls back to the verse column when poem_title is null.
                tmpTitle = cursor.getString(poemTitleColumnIndex);
                if(tmpTitle != null)
                    pla.mTitles[i] = new String(tmpTitle);
                else
                    pla.mTitles[i] = new String(cursor.getString
                            (cursor.getColumnIndex("verse")));
                // A null bookmark never matches. If several titles match, all of them turn red and
                // the last one is selected.
                if(pla.mTitles[i].equalsIgnoreCase(bookmark)) {
                    selection = i;
                    pla.mColors[i] = Color.RED;
                } else
                    pla.mColors[i] = Color.WHITE;
                i++;
            } while (cursor.moveToNext());
        }

        lv.setAdapter(pla);            

        setTitle(poetName + " » " + bookTitle + " » " + partTitle);
        lv.setDivider(null);
        lv.setFastScrollEnabled(true);

        try {
            // Any exception from setSelection, for instance with selection still -1, is ignored.
            lv.setSelection(selection);
        } catch (Exception e) {
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item ids 1 and 2 are the ones onOptionsItemSelected switches on.
        menu.add(0, 1, 0, R.string.menu_search).
        setIcon(android.R.drawable.ic_search_category_default).
        setAlphabeticShortcut('s');

        menu.add(0, 2, 0, R.string.menu_omen).
        setIcon(R.drawable.faal);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

        case 1:
            this.onSearchRequested();
            break;
        case 2:
            to_tell_fortunes();
            break;
        default: 
            result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    private void to_tell_fortunes() {

        int min, max;
        min = 1; max = 495;
        // Math.random is in [0, 1), so the cast gives 0 to 494 and adding min gives 1 to 495. For
        // example, 0.9999 * 495 = 494.95, which becomes 494 and then 495.
        int fortune = (int)(Math.random() * ((max - min) + 1)) + min;
        Intent i = new Intent(this, PoemContents.class);
        // Sent as a String because PoemContents reads poem_id with getString.
        i.putExtra("poem_id",String.valueOf(fortune));
        i.putExtra("poet_name", HAFEZ);
        i.putExtra("book_title", DIVAN_E_ASHAR);
        i.putExtra("part_title", GHAZALIAT);

        startActivity(i);
    }

    protected void onListItemClick(int position) {    

        // The id is the first row's poem_id plus position. For example, 120 with position 3 sends
        // "123", which is the tapped poem when ids run consecutively in list order.
        cursor.moveToFirst();

        Intent i = new Intent(this, PoemContents.class);

        if(position>=0) {
            i.putExtra("poem_id",
                    String.valueOf(Integer.parseInt(cursor.getString
                            (cursor.getColumnIndex("poem_id"))) + position));
            // The bookmark is not forwarded, so PoemContents opened from here starts with no verse
            // selected.
            i.putExtra("poet_name", poetName);
            i.putExtra("book_title", bookTitle);
            i.putExtra("part_title", partTitle);

            startActivity(i);
        }

    }

    /**
     * Scopes the search to this list by sending the three filters as app data. startSearch gets no
     * initial query and no text selection, and runs as a local search. Returning true reports the
     * request as handled.
     */
    public boolean onSearchRequested() {

        Bundle appData = new Bundle();
        appData.putString("poetFame", poetFame);
        appData.putString("bookTitle", bookTitle);
        appData.putString("partTitle", partTitle);
        startSearch(null, false, appData, false);
        return true;
    }



    //--------------------------
    // The inner PoemView class.
    //--------------------------
    private class PoemView extends LinearLayout {    

        private TextView mTitle;

        public PoemView(Context context, String title, int color) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);

            mTitle = new TextView(context);
            mTitle.setText(title);
            mTitle.setTextColor(color);

            Resources r = getResources();
            // getDimension already returns pixels, so the size is applied in pixel units to avoid
            // scaling it a second time.
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.poems_list_text_size));
            mTitle.setPadding(r.getDimensionPixelSize(R.dimen.list_item_padding_left), 
                    r.getDimensionPixelSize(R.dimen.list_item_padding_top), 
                    r.getDimensionPixelSize(R.dimen.list_item_padding_right),
                    r.getDimensionPixelSize(R.dimen.list_item_padding_bottom));
            addView(mTitle, new LinearLayout.LayoutParams(
                                                LayoutParams.FILL_PARENT, 
                                                LayoutParams.WRAP_CONTENT));

        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }
        public void setColor(int color){
            mTitle.setTextColor(color);
        }
    }


    //----------------------------
    // The List Adapter
    //----------------------------
    private class PoemListAdapter extends BaseAdapter {

        private Context mContext; 
        private String[] mTitles;
        private int[] mColors;

        public PoemListAdapter(Context context) {
            mContext = context;
        }

        /**
         * mTitles is set in onCreate before setAdapter, so it is not null when the list asks for
         * the count.
         */
        public int getCount() {
            // Assign the total number of records.
            return mTitles.length; 
        }

        public Object getItem(int position) {
            // Assign the object that the adapter will return. In this case
            // just the position number is returned.
            return position;
        }

        public long getItemId(int position) {
            // The position itself serves as the row id.
            return position;
            }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PoemView sv;
            if (convertView == null) {
                // Any convertView the list hands back was made here, so the cast to PoemView below
                // holds.
                sv = new PoemView(mContext, mTitles[position], mColors[position]);
            } else {
                sv = (PoemView) convertView;
                sv.setTitle(mTitles[position] );
                sv.setColor(mColors[position]);
            }

            return sv;
        }

}

}
