/*
 * Shows the verses of one poem, chosen by the poem id in the launching intent, as a list in which
 * each verse gets its own alignment and the bookmarked verse is drawn in red. onCreate shows a
 * progress dialog and starts a worker thread. That thread queries the verse rows and fills three
 * parallel arrays (text, gravity, color) inside the adapter. It then posts a runnable to the
 * main-thread handler, which colors the rows, attaches the adapter, sets the title, closes the
 * dialog and scrolls to the bookmark. The adapter arrays and selection are written by the worker
 * and read only after that post, which keeps the writes ahead of the reads.
 */
package com.jaldatia.poemtime;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PoemContents extends Activity {

    ListView lv;    
    private VerseListAdapter vla;
    private Cursor cursor;
    private String bookTitle, partTitle, poetName, bookmark;
    /**
     * Row index of the bookmarked verse, or -1 when none matched; if several verses match, the
     * last one wins.
     */
    private int selection = -1;
    private Bundle extras;
    private ProgressDialog dialog;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    final Handler         mHandler      = new Handler();
    /**
     * Posted by the worker thread once fillAdapter has returned.
     */
    final Runnable        mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    private static final String[] Poem_contents_PROJECTION = new String[] {
                                                                   "verse_id",
                                                                   "block_id",
                                                                   "poem_id",
                                                                   "verse_ord",
                                                                   "block_ord",
                                                                   "verse",
                                                                   "poem_title" };
    /**
     * Holds the first row's poem_title, or its verse when poem_title is null, and becomes the
     * centered first row of the list.
     */
    private String title = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is indeterminate and stays up until updateResultsInUi cancels it.
        setContentView(R.layout.temporary_list);
        lv = (ListView) findViewById(android.R.id.list);
        vla = new VerseListAdapter(this);
        extras = getIntent().getExtras();
        dialog = ProgressDialog.show(this, "", 
                getResources().getString(R.string.loadText), true);
        startLongRunningOperation();
    }

    /**
     * Only fillAdapter runs off the UI thread. All view work waits for the posted
     * runnable, which is queued after the adapter arrays are fully built.
     */
    protected void startLongRunningOperation() {

        Thread t = new Thread() {
            public void run () {
                fillAdapter();
                mHandler.post(mUpdateResults);
            }
        };
        t.start();
    }

    /**
     * The adapter is attached only here, because getCount reads mTitles, which is null until
     * fillAdapter has filled it.
     */
    private void updateResultsInUi() {
        // A missing extra appears as the text "null" here, since string concatenation prints null
        // references that way.
        setTitle(poetName + " » " + bookTitle + " » " + partTitle);
        // Every row is set explicitly; int arrays start at 0, so an unset entry would be a fully
        // transparent color.
        for(int i=0 ; i<vla.mTitles.length ; ++i){
            if(selection == i)
                vla.mColors[i] = Color.RED;
            else
                vla.mColors[i] = Color.WHITE;
        }
        lv.setAdapter(vla); 
        lv.setDivider(null);
        lv.setFastScrollEnabled(true);
        dialog.cancel();
        // selection is -1 when no verse matched the bookmark; any exception from setSelection is
        // ignored so the list is still shown.
        try {
            lv.setSelection(selection);
        } catch (Exception e) {
        }
    }

    private void fillAdapter() {

        // Stays empty when the intent carries no poem id.
        String poemId = "";                      
        if (extras != null) {
            // Extras that are absent leave poetName, bookTitle, partTitle and bookmark null.
            poemId = extras.getString("poem_id", poemId);
            poetName = extras.getString("poet_name");
            bookTitle = extras.getString("book_title");
            partTitle = extras.getString("part_title");
            bookmark = extras.getString("BOOKMARK");
        }
        String []verseArgs = {new String(poemId)};
        // Rows come back ordered by verse_id, and the layout below depends on that order to group
        // verses into blocks.
        cursor = managedQuery(Rira.Poem_contents.CONTENT_URI, Poem_contents_PROJECTION,   "poem_id = ? ",verseArgs, "verse_id");
        int verseColumnIndex = 
            cursor.getColumnIndex("verse");
        int poemTitleColumnIndex = 
            cursor.getColumnIndex("poem_title");
        int blockOrdColumnIndex = 
            cursor.getColumnIndex("block_ord");
        int verseOrdColumnIndex = 
            cursor.getColumnIndex("verse_ord");
        // block_ord of the last row is taken as the block count, assuming blocks are numbered
        // 1..n. With no rows there is one block and the single title row stays empty.
        int blockCount = cursor.moveToLast() ? cursor.getShort(blockOrdColumnIndex) : 1;
        // Each block after the first adds an empty line, a "***" separator and another empty line
        vla.mTitles = new String[cursor.getCount() + (blockCount-1)*3 + 1 ];
        // All three arrays share one length, so one position indexes text, gravity and color of
        // the same row. For example, 10 verses in 2 blocks give 10 + 3 + 1 = 14 rows.
        vla.mGravities = new int[cursor.getCount() + (blockCount-1)*3 + 1 ];
        vla.mColors = new int[cursor.getCount() + (blockCount-1)*3 + 1 ];

        if(cursor.moveToFirst()) {
            String preBlockOrd;
            String verse;
            verse = cursor.getString(verseColumnIndex);
            String verse1;
            String verse1Ord, verse1BlockOrd, verse2BlockOrd;
            int i = 0;

            // Row 0 is the centered title and row 1 the first verse, left-aligned; every later
            // verse has its gravity set only after the row after it has been looked at.
            title = cursor.getString(poemTitleColumnIndex);
            if(title == null)
                title = verse;

            vla.mTitles[i] = new String(title);
            vla.mGravities[i++] = Gravity.CENTER;
            vla.mTitles[i] = new String(verse);
            vla.mGravities[i++] = Gravity.LEFT;
            // equalsIgnoreCase returns false for a null bookmark, so without one selection stays
            // -1.
            if(verse.equalsIgnoreCase(bookmark))
                selection = i-1;
            // Block numbers are compared as strings, so a new block starts whenever the text of
            // block_ord changes from one row to the next.
            preBlockOrd = cursor.getString(blockOrdColumnIndex);
            // A poem of a single verse has no more rows.
            if(cursor.moveToNext())
            do {
                // At the top of each pass the cursor is on the current verse, verse1.
                verse1 = cursor.getString(verseColumnIndex);
                verse1Ord = cursor.getString(verseOrdColumnIndex);
                verse1BlockOrd = cursor.getString(blockOrdColumnIndex);

                // Entering a new block inserts three centered rows (blank, "***", blank) before
                // the verse, the rows counted by (blockCount-1)*3 above.
                if(!preBlockOrd.equalsIgnoreCase(verse1BlockOrd)){
                    vla.mGravities[i] = Gravity.CENTER;
                    vla.mTitles[i++] = new String("");
                    vla.mTitles[i] = new String("***");
                    vla.mGravities[i++] = Gravity.CENTER;

                    vla.mGravities[i] = Gravity.CENTER;
                    vla.mTitles[i++] = new String("");
                }

                vla.mTitles[i] = new String(verse1);

                // A failed comparison is logged and does not stop the layout.
                try {
                    if(verse1.equalsIgnoreCase(bookmark))
                        selection = i;
                } catch (Exception e) {
                   Log.i("Rira", "EEEEEE : " + e.getMessage());
                }


                // Peeks at the following row to choose verse1's gravity. i is advanced first, so
                // i-1 is verse1's row.
                if(cursor.moveToNext()) {
                    i++;
                    verse = cursor.getString(verseColumnIndex);
                    String verse2Ord = cursor.getString(verseOrdColumnIndex);
                    verse2BlockOrd = cursor.getString(blockOrdColumnIndex);
                    // Even verse_ord goes right. An odd verse that opens a new block goes left. An
                    // odd verse that is the last of its block goes centered. An odd verse that
                    // continues its block goes left.
                    if(Integer.parseInt(verse1Ord)%2 == 0)
                        vla.mGravities[i-1] = Gravity.RIGHT;
                    else if(!verse1BlockOrd.equalsIgnoreCase(preBlockOrd))
                        vla.mGravities[i-1] = Gravity.LEFT;
                    else if(verse1BlockOrd.equalsIgnoreCase(preBlockOrd) && 
                            !verse1BlockOrd.equalsIgnoreCase(verse2BlockOrd))
                        vla.mGravities[i-1] = Gravity.CENTER;
                    else if(verse1BlockOrd.equalsIgnoreCase(preBlockOrd) && 
                            verse1BlockOrd.equalsIgnoreCase(verse2BlockOrd))
                        vla.mGravities[i-1] = Gravity.LEFT;
                    // Moves back onto verse1 so the moveToNext in the loop condition lands on the
                    // peeked row again, which then becomes verse1.
                    cursor.moveToPrevious();
                    // Integer.parseInt throws NumberFormatException if verse_ord is not a decimal
                    // integer. Example: block 1 holds verse_ord 1 to 3 and block 2 follows. Verse
                    // 2 is even and goes right. Verse 3 is odd, stays in block 1 and is followed
                    // by block 2, so it is centered.
                    preBlockOrd = verse1BlockOrd;
                } else {
                    // The last verse has no next row, so i advances here instead of before the
                    // peek.
                    if(Integer.parseInt(verse1Ord)%2 == 0)
                        vla.mGravities[i++] = Gravity.RIGHT;
                    else
                        vla.mGravities[i++] = Gravity.CENTER;
                }

            } while (cursor.moveToNext());
        }

    }


    //--------------------------
    // The inner VerseView class.
    //--------------------------
    private class VerseView extends LinearLayout {    

        private TextView mTitle;

        /**
         * One full-width TextView per row with 3 pixels of padding on each side.
         */
        public VerseView(Context context, String title, int gravity, int color) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);

            mTitle = new TextView(context);
            mTitle.setText(title);
            mTitle.setGravity(gravity);
            mTitle.setTextColor(color);
            int exPadding = 3;
            mTitle.setPadding(exPadding,  exPadding, exPadding, exPadding);
            addView(mTitle, new LinearLayout.LayoutParams(
                                                LayoutParams.FILL_PARENT, 
                                                LayoutParams.WRAP_CONTENT));

        }

        /**
         * These setters let getView reuse a recycled row for another position.
         */
        public void setTitle(String title) {
            mTitle.setText(title);
        }
        public void setGravity(int gravity) {
            mTitle.setGravity(gravity);
        }
        public void setColor(int color){
            mTitle.setTextColor(color);
        }
    }


    //----------------------------
    // The List Adapter
    //----------------------------
    private class VerseListAdapter extends BaseAdapter {

        private Context mContext; 
        /**
         * Filled by fillAdapter on the worker thread; the adapter is attached only afterwards.
         */
        private String[] mTitles;
        private int[] mGravities;
        private int[] mColors;
        public VerseListAdapter(Context context) {
            mContext = context;
        }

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
            VerseView sv;
            if (convertView == null) {
                // Any convertView the list hands back was made by this adapter, so the cast to
                // VerseView below holds.
                sv = new VerseView(mContext, mTitles[position], mGravities[position], mColors[position]);
            } else {
                sv = (VerseView) convertView;
                sv.setTitle(mTitles[position] );
                sv.setGravity(mGravities[position] );
                sv.setColor(mColors[position]);
            }

            return sv;
        }

}

}
