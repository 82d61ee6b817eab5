/*
 * Checks what the poets list does at launch with the complete database, with only the incomplete
 * 2poets.db, or with no database. It covers the rows, the dialog's message and buttons, the menu,
 * the About screen, and the download flow with its failures. Each test installs its database first
 * and then builds its own Device.
 */
package com.jaldatia.poemtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PoetsListTest {

	/**
	 * Both the complete and the incomplete sample databases list these three poets.
	 */
	static final List<String> POETS = Arrays.asList("Attar", "Hafez", "Saadi");

	/**
	 * Only the visible items, after the options menu has been created and prepared.
	 */
	static List<String> menu(Device device) {
		List<String> titles = new ArrayList<String>();
		for (MenuItem item : device.menu())
			titles.add(item.getTitle().toString());
		return titles;
	}

	static String message(Device device) {
		// Fails with an exception when no dialog is showing.
		return shadowOf((AlertDialog) device.dialog()).getMessage().toString();
	}

	@Test
	public void launcherListsThePoetsOfTheCompleteDatabaseByFame() throws Exception {
		SampleDatabase.install("poemtime.db", SampleDatabase.COMPLETE_LENGTH);
		Device device = new Device(null);

		device.launch();

		assertEquals(POETS, Device.texts(device.rows()));
		assertNull(device.dialog());
		// With the complete database, the download item is hidden.
		assertFalse(menu(device).contains("Complete download"));
	}

	@Test
	public void startWithOnlyTheIncompleteDatabaseSaysSoAndOffersTheCompleteDownload() throws Exception {
		SampleDatabase.install("2poets.db", SampleDatabase.INCOMPLETE_LENGTH);
		Device device = new Device(null);

		device.launch();

		assertEquals(POETS, Device.texts(device.rows()));
		assertEquals("Only the incomplete database is on this device."
				+ " Choose \"Complete download\" in the menu to get all the poets.", message(device));
		device.tap("OK");
		// The item appears once the notice is dismissed.
		assertTrue(menu(device).contains("Complete download"));
	}

	@Test
	public void aboutOpensTheAboutScreen() throws Exception {
		SampleDatabase.install("poemtime.db", SampleDatabase.COMPLETE_LENGTH);
		Device device = new Device(null);
		device.launch();

		device.tap("About");

		assertTrue(device.top() instanceof About);
		assertTrue(Device.find(device.top().findViewById(android.R.id.content), TextView.class)
				.getText().toString().startsWith("PoemTime\n"));
	}

	/**
	 * No install here, so the app finds no database and offers to download one.
	 */
	@Test
	public void downloadsTheCompleteDatabaseWhenThereIsNone() throws Exception {
		StandIn.ensureRunning();
		Device device = new Device(null);
		device.launch();
		assertEquals("The poetry database is not on this device. Download the complete database now?",
				message(device));

		device.tap("Download");

		assertEquals(POETS, Device.texts(device.rows()));
		// The whole file must be written to icm/poemtime.db on external storage.
		assertEquals(SampleDatabase.COMPLETE_LENGTH,
				new File(Environment.getExternalStorageDirectory(), "icm/poemtime.db").length());
	}

	/** With no database, taps Download with the app's download URL set to the one given. */
	private static Device downloadFrom(String url) {
		Device device = new Device(null);
		device.launch();
		// Set after launch and before the tap, so this download uses the given URL.
		ReflectionHelpers.setField(device.top(), "completeDBUrlConnection", url);
		device.tap("Download");
		return device;
	}

	@Test
	public void anUnreachableServerIsAConnectionErrorAndOkClosesTheApp() {
		// nothing listens on this port
		Device device = downloadFrom("http://downloads.example:9/data/poemtime.db");
		assertEquals("Could not connect to the download server. Check the connection and try again.",
				message(device));
		device.tap("OK");

		// OK finishes the activity; Device.settle pops it, which leaves the stack empty.
		assertNull(device.top());
	}

	@Test
	public void anErrorAnswerIsNotStoredAsTheDatabase() throws Exception {
		StandIn.ensureRunning();
		// the stand-in answers "not found"
		Device device = downloadFrom("http://downloads.example/data/missing.db");

		assertEquals("Could not connect to the download server. Check the connection and try again.",
				message(device));
		// After the failed download, no file is left at icm/poemtime.db.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "icm/poemtime.db").exists());
	}

	@Test
	public void notNowWithNoDatabaseClosesTheApp() {
		Device device = new Device(null);
		device.launch();

		device.tap("Not now");

		// With no database, declining finishes the only activity.
		assertNull(device.top());
	}
}
