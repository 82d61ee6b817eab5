/*
 * Shows a list of poets read from a database file in the "icm" folder on external storage, and
 * opens the screen for a tapped poet. onCreate looks for the full and the smaller database files
 * and checks their sizes. It then either fills the list through listPoets or asks to download the
 * full file. The completeDownloading task does the download, and its onPostExecute turns the
 * result string into one of four outcomes: switch to the full file, show an error dialog, go back
 * to the smaller file, or close. The fields visible and incompleteDBFileisTrue drive the options
 * menu and decide whether a dialog stays open or closes the activity. The running flag is cleared
 * on cancel to stop the read loop.
 */
package com.jaldatia.poemtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PoetsList extends Activity implements
		android.view.KeyEvent.Callback {

	/**
	 * Columns read for poet rows: poet_fame is the text shown in the list, and poet_name is looked
	 * up from it when a row is tapped.
	 */
	private static final String[] Poet_header_PROJECTION = new String[] {
			"poet_id", "poet_fame", "poet_name"
	};

	/**
	 * Columns of the per-poet book rows; onListItemClick orders them by book_ord and reads
	 * book_title when only one book exists.
	 */
	private static final String[] Poet_contents_PROJECTION = new String[] {
			"book_id", "poet_name", "book_title"
	};

	/**
	 * Columns of part rows, queried by poet and book title and ordered by part_ord.
	 */
	private static final String[] Part_header_PROJECTION = new String[] {
			"part_id", "poet_fame", "poet_name", "book_title", "part_title"
	};

	/**
	 * Columns of poem rows, queried by poet, book and part title; poem_id is passed on when only
	 * one poem matches.
	 */
	private static final String[] Poem_header_PROJECTION = new String[] {
			"poem_id", "poet_fame", "poet_name", "book_title", "part_title",
			"poem_title", "verse"
	};

	/**
	 * listPoets builds a new adapter on each call, and onListItemClick reads titles from it by
	 * position.
	 */
	private PoetListAdapter pla;

	/**
	 * The fields down to poemTitle are filled step by step as onListItemClick descends, and are
	 * then passed on as intent extras.
	 */
	private String poetFame;

	private Cursor poetsListCursor;

	private Cursor booksListCursor;

	private Cursor partsListCursor;

	private Cursor poemsListCursor;

	private String poetName;

	private String bookTitle;

	private String partTitle;

	private String poemTitle;

	private String icmFolder = "icm";

	/**
	 * Written on the UI thread (cancel, new download) and read by the background read loop, hence
	 * volatile.
	 */
	private volatile boolean running = true;

	/**
	 * Shared by the task: onPreExecute creates it, doInBackground sets its maximum and advances
	 * it, and onPostExecute dismisses it.
	 */
	private ProgressDialog dialog;

	/**
	 * A fresh instance is created before each execute, because an AsyncTask can run only once.
	 */
	private static completeDownloading task;

	/**
	 * True only when the smaller database passed the size check; dialogs then close themselves
	 * instead of finishing the activity.
	 */
	private boolean incompleteDBFileisTrue = false;

	private String completeDBUrlConnection = "http://downloads.example/data/poemtime.db";

	private String completeDBFileName = "poemtime.db";

	private String incompleteDBFileName = "2poets.db";

	/**
	 * Name of the database file in use; it stays empty until onCreate or a finished download picks
	 * one.
	 */
	public static String selectedDB = "";

	/**
	 * Filled from string resources in onCreate and sent by to_tell_fortunes as fixed poet, book
	 * and part names.
	 */
	public String HAFEZ = "";
	public String DIVAN_E_ASHAR = "";
	public String GHAZALIAT = "";

	/**
	 * Read by onPrepareOptionsMenu to show the download item (id 3). It is true only while the
	 * smaller database is the one in use.
	 */
	private boolean visible = true;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Download prompt, shown only when no file passes the size check. Accepting starts the
		// task; declining keeps the activity only if the smaller file is usable.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.downloadConfirmation).setCancelable(false)
				.setPositiveButton(R.string.recieve,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog, final int id) {
								dialog.cancel();
								task = new completeDownloading();
								task.execute(completeDBUrlConnection);
							}
						})
				.setNegativeButton(R.string.notNow,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog, final int id) {
								if (incompleteDBFileisTrue)
									dialog.cancel();
								else
									finish();
							}
						});
		HAFEZ = getString(R.string.constants_hafez);
		DIVAN_E_ASHAR = getString(R.string.constants_divan_e_ashar);
		GHAZALIAT = getString(R.string.constants_ghazaliat);
		final AlertDialog alert = builder.create();

		try {
			final Intent intent = getIntent();
			if (intent.getData() == null) {
				// Sets a default so listPoets and onListItemClick always have a poet-header URI to
				// query.
				intent.setData(Rira.Poet_header.CONTENT_URI);
			}
			setContentView(R.layout.temporary_list);

			lv = (ListView) findViewById(android.R.id.list);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					onListItemClick(arg2);
				}
			});
			// mkdirs creates the folder if it is missing. listFiles returns null when the folder
			// cannot be listed, and a dialog whose only button closes the activity is then shown.
			final File path = new File(Environment.getExternalStorageDirectory(), icmFolder);
			path.mkdirs();
			final File[] files = path.listFiles();
			if (files == null) {
				final AlertDialog.Builder permissionDeniedBuilder = new AlertDialog.Builder(
						this);
				permissionDeniedBuilder
						.setMessage(
								getResources().getString(
										R.string.permissionConfirmation))
						.setCancelable(false)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										finish();
									}
								});
				final AlertDialog permissionDeniedAlert = permissionDeniedBuilder
						.create();
				permissionDeniedAlert.show();
			}

			boolean incompleteDBFileExist = false;
			boolean completeDBFileExist = false;
			int completeDBFileIndex;
			// Each loop stops at the first case-insensitive name match, so its index keeps
			// pointing at that file for the size checks below.
			for (completeDBFileIndex = 0; completeDBFileIndex < files.length; completeDBFileIndex++) {
				if (files[completeDBFileIndex].getName().equalsIgnoreCase(
						completeDBFileName)) {
					completeDBFileExist = true;
					break;
				}
			}
			int incompleteDBFileIndex;
			for (incompleteDBFileIndex = 0; incompleteDBFileIndex < files.length; incompleteDBFileIndex++) {
				if (files[incompleteDBFileIndex].getName().equalsIgnoreCase(
						incompleteDBFileName)) {
					incompleteDBFileExist = true;
					break;
				}
			}

			// Only database files of the expected sizes are treated as complete
			if (completeDBFileExist) {
				// The full file is preferred. If its size does not match, the smaller file is
				// checked next: for example, a full file of 50,000,000 bytes and a smaller one of
				// 10665984 bytes leads to the smaller file, with the download item left visible.
				if (files[completeDBFileIndex].length() == 96995328
						|| files[completeDBFileIndex].length() == 96994304) {
					visible = false;
					selectedDB = completeDBFileName;
					listPoets();
				} else if (incompleteDBFileExist) {
					if (files[incompleteDBFileIndex].length() == 10665984
							|| files[incompleteDBFileIndex].length() == 10667008) {
						visible = true;
						incompleteDBFileisTrue = true;
						selectedDB = incompleteDBFileName;
						listPoets();
					} else {
						visible = false;
						incompleteDBFileisTrue = false;
						alert.show();
					}
				} else {
					visible = false;
					incompleteDBFileisTrue = false;
					alert.show();
				}

			} else if (incompleteDBFileExist) {
				if (files[incompleteDBFileIndex].length() == 10665984
						|| files[incompleteDBFileIndex].length() == 10667008) {
					incompleteDBFileisTrue = true;
					visible = true;
					selectedDB = incompleteDBFileName;
					listPoets();
				} else {
					incompleteDBFileisTrue = false;
					visible = false;
					alert.show();
				}
			} else {
				incompleteDBFileisTrue = false;
				visible = false;
				alert.show();
			}
		} catch (Exception e) {
			// Any failure during setup is only logged, so a dialog already shown above stays on
			// screen.
			Log.i("Rira", "EEEEEE : " + e.getMessage());
			e.getStackTrace();
		}
		// Tells the user the smaller database is in use; this happens only on the branches that
		// set both flags.
		if (incompleteDBFileisTrue && visible) {
			final AlertDialog.Builder informBuilder = new AlertDialog.Builder(
					this);
			informBuilder
					.setMessage(
							getResources().getString(R.string.informConfirmation))
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@SuppressWarnings("unused")
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									dialog.cancel();
								}
							});
			final AlertDialog informAlert = informBuilder.create();
			informAlert.show();
		}
	}

	ListView lv;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids 1 to 4 match the cases in onOptionsItemSelected. Item 3 is created hidden, and
		// onPrepareOptionsMenu sets its real visibility.
		menu.add(0, 1, 0, R.string.menu_search)
				.setIcon(android.R.drawable.ic_search_category_default)
				.setAlphabeticShortcut('s');

		menu.add(0, 2, 1, R.string.menu_omen).setIcon(R.drawable.faal);

		menu.add(0, 3, 2, R.string.menu_complete_download)
				.setIcon(R.drawable.download).setVisible(false);

		menu.add(0, 4, 3, R.string.menu_about).setIcon(
				android.R.drawable.ic_menu_info_details);

		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time before the menu is shown, so the item follows the current value of
		// visible, including changes made after a download.
		final MenuItem menuItemCompleteDownload = menu.findItem(3);
		menuItemCompleteDownload.setVisible(visible);

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case 1:
			onSearchRequested();
			result = true;
			break;

		case 2:
			to_tell_fortunes();
			result = true;
			break;

		case 3:
			onCompleteDownloadRequested();
			result = true;
			break;

		case 4:
			onAboutRequested();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return (result);
	}

	private void onAboutRequested() {
		startActivity(new Intent(this, About.class));
	}

	private void onCompleteDownloadRequested() {
		// Resets the flag, because a cancelled earlier download left it false, and doInBackground
		// would otherwise return at once.
		running = true;
		task = new completeDownloading();
		task.execute(completeDBUrlConnection);
	}

	private void to_tell_fortunes() {
		final int min = 1;
		final int max = 495;
		// Math.random() is in [0,1), so multiplying by 495 and truncating gives 0 to 494, and
		// adding 1 gives 1 to 495; for example, 0.5 gives 247 + 1 = 248.
		final int randomId = min + (int) (Math.random() * ((max - min) + 1));

		final Intent intent = new Intent(this, PoemContents.class);
		intent.putExtra("poem_id", String.valueOf(randomId));
		intent.putExtra("poet_name", HAFEZ);
		intent.putExtra("book_title", DIVAN_E_ASHAR);
		intent.putExtra("part_title", GHAZALIAT);
		startActivity(intent);
	}

	/**
	 * Looks up the poet's name for the tapped title, then goes down through books, parts and
	 * poems. At each level a single row is followed automatically, and more than one row opens the
	 * list screen for that level; for example, a poet with one book and three parts opens
	 * PartsList.
	 */
	protected void onListItemClick(int position) {
		poetFame = pla.mTitles[position];
		String[] bookArgs = { new String(poetFame) };
		int poetNameColumnIndex;
		poetsListCursor = managedQuery(getIntent().getData(),
				Poet_header_PROJECTION, "poet_fame = ?", bookArgs, "poet_fame");
		// Reads the first matching row; the lookup expects the list title to match a poet row.
		poetsListCursor.moveToFirst();
		poetNameColumnIndex = poetsListCursor.getColumnIndex("poet_name");
		poetName = poetsListCursor.getString(poetNameColumnIndex);
		if (position >= 0) {
			booksListCursor = managedQuery(Rira.Poet_contents.CONTENT_URI,
					Poet_contents_PROJECTION, "poet_fame = ?", bookArgs, "book_ord");
			if (booksListCursor.getCount() == 1) {
				int bookTitleColumnIndex;
				booksListCursor.moveToFirst();
				bookTitleColumnIndex = booksListCursor
						.getColumnIndex("book_title");
				bookTitle = booksListCursor.getString(bookTitleColumnIndex);
				String[] partArgs = { new String(poetFame), new String(bookTitle) };
				partsListCursor = managedQuery(Rira.Part_header.CONTENT_URI,
						Part_header_PROJECTION,
						"poet_fame = ? and book_title = ?", partArgs, "part_ord");

				if (partsListCursor.getCount() == 1) {
					int partTitleColumnIndex;
					partsListCursor.moveToFirst();
					partTitleColumnIndex = partsListCursor
							.getColumnIndex("part_title");
					partTitle = partsListCursor.getString(partTitleColumnIndex);

					String[] poemArgs = { new String(poetFame),
							new String(bookTitle), new String(partTitle) };
					poemsListCursor = managedQuery(Rira.Poem_header.CONTENT_URI,
							Poem_header_PROJECTION,
							"poet_fame = ? and book_title = ? and part_title = ? ",
							poemArgs, "poem_ord");
					if (poemsListCursor.getCount() == 1) {
						int poemTitleColumnIndex;
						poemsListCursor.moveToFirst();
						poemTitleColumnIndex = poemsListCursor
								.getColumnIndex("poem_title");
						poemTitle = poemsListCursor
								.getString(poemTitleColumnIndex);

						poemsListCursor.moveToFirst();
						final Intent intent = new Intent(this,
								PoemContents.class);

						// The round trip through Integer.parseInt sends the id in plain decimal
						// form, so "007" becomes "7"; a non-numeric id would throw
						// NumberFormatException.
						intent.putExtra(
								"poem_id",
								String.valueOf(Integer.parseInt(poemsListCursor
										.getString(poemsListCursor
												.getColumnIndex("poem_id")))));
						intent.putExtra("poet_name", poetName);
						intent.putExtra("book_title", bookTitle);
						intent.putExtra("part_title", partTitle);
						startActivity(intent);
					} else {
						final Intent intent = new Intent(this, PoemsList.class);
						intent.putExtra("poet_fame", poetFame);
						intent.putExtra("poet_name", poetName);
						intent.putExtra("book_title", bookTitle);
						intent.putExtra("part_title", partTitle);
						startActivity(intent);
					}
				} else {
					final Intent intent = new Intent(this, PartsList.class);
					intent.putExtra("book_title", bookTitle);
					intent.putExtra("poet_fame", poetFame);
					intent.putExtra("poet_name", poetName);
					startActivity(intent);
				}
			} else {
				final Intent intent = new Intent(this, BooksList.class);
				intent.putExtra("poet_fame", pla.mTitles[position]);
				intent.putExtra("poet_name", poetName);
				startActivity(intent);
			}
		}
	}

	private void listPoets() {
		// All poets, sorted by poet_fame; the title array is sized to the row count, so an empty
		// result gives an empty list.
		Cursor c = managedQuery(getIntent().getData(),
				Poet_header_PROJECTION, null, null, "poet_fame");

		pla = new PoetListAdapter(this);
		pla.mTitles = new String[c.getCount()];
		int i = 0;

		if (c.moveToFirst()) {
			int poetFameColumnIndex = c.getColumnIndex("poet_fame");
			do {
				pla.mTitles[i] = new String(c.getString(poetFameColumnIndex));
				i++;
			} while (c.moveToNext());
		}
		lv.setAdapter(pla);
		lv.setDivider(null);
		lv.setFastScrollEnabled(true);
	}

	/**
	 * Serves the poet titles from mTitles. getItem returns the position itself, not the title.
	 */
	private class PoetListAdapter extends BaseAdapter {
		private Context mContext;
		private String[] mTitles;

		public PoetListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PoetView pv;

			// A recycled row is reused, and only its text changes, which avoids building a new
			// layout for each scrolled row.
			if (convertView == null) {
				pv = new PoetView(mContext, mTitles[position]);
			} else {
				pv = (PoetView) convertView;
				pv.setTitle(mTitles[position]);
			}

			return pv;
		}
	}

	private class PoetView extends LinearLayout {
		private TextView mTitle;

		public PoetView(Context context, String title) {
			super(context);

			this.setOrientation(VERTICAL);
			mTitle = new TextView(context);
			mTitle.setText(title);

			Resources r = this.getResources();
			// getDimension already converts to pixels, so the pixel unit keeps the size from being
			// scaled a second time.
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.poets_list_text_size));
			mTitle.setPadding(
					r.getDimensionPixelSize(R.dimen.list_item_padding_left),
					r.getDimensionPixelSize(R.dimen.list_item_padding_top),
					r.getDimensionPixelSize(R.dimen.list_item_padding_right),
					r.getDimensionPixelSize(R.dimen.list_item_padding_bottom));
			addView(mTitle, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		public void setTitle(String title) {
			mTitle.setText(title);
		}
	}

	/**
	 * Downloads the full database into the icm folder and reports the outcome as one of the
	 * resource message strings. The URL passed to execute is ignored in favour of the field.
	 */
	private class completeDownloading extends AsyncTask<String, Void, String> {

		/**
		 * Runs instead of onPostExecute after cancel(true). It stops the read loop and closes the
		 * activity unless the smaller database can still be used.
		 */
		protected void onCancelled() {
			running = false;
			if (!incompleteDBFileisTrue)
				finish();
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(PoetsList.this);
			dialog.setCancelable(true);
			dialog.setMessage(getResources().getString(R.string.downloadText));
			// Both the button and a back-key cancel call cancel(true), which ends up in
			// onCancelled.
			dialog.setButton(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(
								final DialogInterface dialog,
								@SuppressWarnings("unused") final int id) {
							dialog.cancel();
							cancel(true);
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(
						@SuppressWarnings("unused") DialogInterface dialog) {
					cancel(true);
				}
			});
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			File sdcard, file;
			HttpClient client;
			FileOutputStream fileOutput;
			HttpResponse response;
			// When running is already false, the task returns null without connecting.
			if (running) {
				try {
					client = new DefaultHttpClient();
					HttpGet get = new HttpGet();
					get.setURI(new URI(completeDBUrlConnection));
					// A connection failure returns the error-connecting message, which
					// onPostExecute turns into a retry-style dialog.
					response = client.execute(get);
				} catch (Exception e) {
					Log.i("Rira", "Error connecting : " + e.getMessage());
					return getResources().getString(
							R.string.errorConnectingMessage);
				}
				// An error answer is not the database, so the file on the device stays as it is
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					return getResources().getString(
							R.string.errorConnectingMessage);

				InputStream inputStream = null;
				try {
					inputStream = response.getEntity().getContent();
					sdcard = Environment.getExternalStorageDirectory();
					file = new File(sdcard.getAbsolutePath() + "/" + icmFolder
							+ "/" + completeDBFileName);
					if (file.createNewFile())
						file.createNewFile();

					fileOutput = new FileOutputStream(file);
					// The advertised length sets the progress maximum and is the target for the
					// success check below.
					long totalSize = response.getEntity().getContentLength();
					long downloadedSize = 0;
					dialog.setMax((int) totalSize);
					byte[] buffer = new byte[10000000];
					int bufferLength = 0; // used to store a temporary size of
											// the
											// buffer
					while ((running)
							&& (bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
						dialog.incrementProgressBy(bufferLength);
						downloadedSize += bufferLength;
					}
					fileOutput.close();
					// A download counts as successful only if the byte count equals the advertised
					// length. For example, 50,000,000 bytes read out of 96995328 gives the failed
					// message, which shows the storage-space dialog.
					if (downloadedSize == totalSize)
						return getResources().getString(
								R.string.downloadSuccessfullyMessage);
					return getResources().getString(
							R.string.downloadFailedMessage);
				} catch (IOException e) {
					Log.i("Rira", "########## " + e.getMessage());
					return getResources().getString(
							R.string.downloadFailedMessage);
				}
			}
			return null;
		}

		/**
		 * Chooses the outcome by comparing the result with the same resource strings that
		 * doInBackground returned.
		 */
		protected void onPostExecute(String result) {
			setProgressBarVisibility(false);
			Toast.makeText(PoetsList.this, result, Toast.LENGTH_SHORT).show();
			dialog.hide();
			dialog.dismiss();

			if (result
					.equalsIgnoreCase(getResources().getString(
							R.string.downloadSuccessfullyMessage))) {
				// Switches to the full file, hides the download item and rebuilds the list from
				// the new database.
				visible = false;
				selectedDB = completeDBFileName;
				listPoets();
			} else if (result.equalsIgnoreCase(getResources().getString(
					R.string.errorConnectingMessage))) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						PoetsList.this);
				builder.setMessage(
						getResources().getString(
								R.string.connectingConfirmation))
						.setCancelable(false)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										if (incompleteDBFileisTrue)
											dialog.cancel();
										else
											finish();
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
			} else if (result.equalsIgnoreCase(getResources().getString(
					R.string.downloadFailedMessage))) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						PoetsList.this);
				builder.setMessage(
						getResources().getString(R.string.spaceConfirmation))
						.setCancelable(false)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										if (incompleteDBFileisTrue)
											dialog.cancel();
										else
											finish();
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
			} else {
				// For any other result, the app goes back to the smaller database if it is usable,
				// and otherwise closes.
				if (incompleteDBFileisTrue) {
					selectedDB = incompleteDBFileName;
					listPoets();
				} else
					finish();
			}
		}
	}
}
