/*
 * Browses the poets, books, parts and poems of the complete sample database through Device. It
 * either taps rows from the launcher or starts a list activity directly with an intent carrying
 * the poet_fame, poet_name, book_title, part_title, poem_id and BOOKMARK extras. Each test then
 * compares the screen's class, its title path joined by " » ", and its rows' texts, colours,
 * alignment or text sizes. @Before installs the database again before every test.
 */
package com.jaldatia.poemtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Browsing from the poets list down to a poem, on the sample database. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * The full name that heads Saadi's titles; list passes it as poet_name.
	 */
	static final String SAADI = "Abu-Mohammad Mosleh-od-Din Saadi Shirazi";

	private final Device device = new Device(null);

	@Before
	public void installTheCompleteDatabase() throws Exception {
		SampleDatabase.install("poemtime.db", SampleDatabase.COMPLETE_LENGTH);
	}

	/** From the launcher through the taps: the screen, its title and its first row. */
	private String open(String... taps) {
		// Each call pushes a new poets list on top of the stack, so successive opens in one test
		// start from the launcher.
		device.launch();
		for (String tap : taps)
			device.tap(tap);
		// Fails with an exception when the screen has no rows, because shown reads row 0.
		return shown();
	}

	private String shown() {
		Activity top = device.top();
		return top.getClass().getSimpleName() + ": " + top.getTitle() + " | "
				+ Device.texts(device.rows()).get(0);
	}

	private Intent list(Class<? extends Activity> type) {
		// Names the activity by class inside the app's package and adds the two poet extras that
		// every level receives.
		return new Intent().setClassName("com.jaldatia.poemtime", type.getName())
				.putExtra("poet_fame", "Saadi").putExtra("poet_name", SAADI);
	}

	private List<Integer> colors() {
		List<Integer> colors = new ArrayList<Integer>();
		for (TextView row : device.rows())
			colors.add(row.getCurrentTextColor());
		return colors;
	}

	@Test
	public void aPoetOpensItsBooksOrSkipsTheLevelsWithASingleRow() {
		// A poet whose levels each hold one row goes straight to the poem; Hafez goes to the poems
		// list, and Saadi, with three books, stops at the books list.
		assertEquals("PoemContents: Farid-od-Din Attar Neyshaburi » Manteq-ot-Teyr » Prologue"
				+ " | The Ghazal of the Birds", open("Attar"));
		assertEquals("PoemsList: Khwaja Shams-od-Din Mohammad Hafez-e Shirazi » Divan-e Ashar"
				+ " » Ghazaliat | غزل 1 بیت 1", open("Hafez"));
		// The same count of 495 bounds the omen's poem ids below.
		assertEquals(495, device.rows().size());
		assertEquals("BooksList: " + SAADI + " | Bustan", open("Saadi"));
		assertEquals(Arrays.asList("Bustan", "Golestan", "Ghazaliat"), Device.texts(device.rows()));
	}

	@Test
	public void aBookPartOrPoemOpensTheNextLevelOrThePoem() {
		assertEquals("PartsList: " + SAADI + " » Bustan | باب اول در داد", open("Saadi", "Bustan"));
		assertEquals("PoemsList: " + SAADI + " » Golestan » دیباچه | بلبل در باغ داد سخن داد",
				open("Saadi", "Golestan"));
		assertEquals("PoemContents: " + SAADI + " » Ghazaliat » طیبات | باران بهار",
				open("Saadi", "Ghazaliat"));
		assertEquals("PoemContents: " + SAADI + " » Bustan » باب دوم در احسان | مرد بخشنده",
				open("Saadi", "Bustan", "باب دوم در احسان"));
		assertEquals("PoemContents: " + SAADI + " » Bustan » باب اول در داد | حاکم ستمگر",
				open("Saadi", "Bustan", "باب اول در داد", "حاکم ستمگر"));
	}

	@Test
	public void aBookmarkShowsItsRowInRed() {
		device.launch();
		// The row whose text equals BOOKMARK turns red and the others stay white; Golestan is the
		// second of three books.
		device.start(list(BooksList.class).putExtra("BOOKMARK", "Golestan"));
		assertEquals(Arrays.asList(Color.WHITE, Color.RED, Color.WHITE), colors());

		device.start(list(PartsList.class).putExtra("book_title", "Bustan")
				.putExtra("BOOKMARK", "باب دوم در احسان"));
		assertEquals(Arrays.asList(Color.WHITE, Color.RED), colors());

		device.start(list(PoemsList.class).putExtra("book_title", "Golestan")
				.putExtra("part_title", "دیباچه").putExtra("BOOKMARK", "ماه بر آسمان شب تابید"));
		assertEquals(Arrays.asList(Color.WHITE, Color.RED), colors());
	}

	@Test
	public void aPoemShowsItsTitleAndVersesAlignedByOrderWithBlocksApart() {
		device.launch();
		device.start(list(PoemContents.class).putExtra("poem_id", "497")
				.putExtra("book_title", "Bustan").putExtra("part_title", "باب اول در داد")
				.putExtra("BOOKMARK", "گفت آبادی این شهر از داد توست"));

		assertEquals(Arrays.asList("شاه دادگر", "شاهی دادگر بود در شهری کهن",
				"مردم به سایه عدل او آسوده بودند", "باران داد بر کشت همه بارید", "", "***", "",
				"روزی درویشی به درگاه آمد", "شاه او را با مهر پذیرفت", "گفت آبادی این شهر از داد توست",
				"نام نیک ماند نه گنج و تاج"), Device.texts(device.rows()));
		List<Integer> sides = new ArrayList<Integer>();
		for (TextView row : device.rows())
			sides.add(row.getGravity() & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RELATIVE_LAYOUT_DIRECTION));
		int left = Gravity.LEFT, right = Gravity.RIGHT, centre = Gravity.CENTER_HORIZONTAL;
		// title; verses 1, 2, 3 (odd, ending its block); separator; verses 1 to 4 of the next block
		assertEquals(Arrays.asList(centre, left, right, centre, centre, centre, centre, left, right,
				left, right), sides);
		List<Integer> colors = colors();
		// Index 9 is the tenth row, the verse named by BOOKMARK.
		assertEquals(Color.RED, (int) colors.remove(9));
		assertTrue(colors.stream().allMatch(color -> color == Color.WHITE));
	}

	@Test
	public void aPoemOfOneVerseOrOfNoneOpens() throws Exception {
		// Leaves poem 1 with only its first verse.
		SampleDatabase.install("poemtime.db", SampleDatabase.COMPLETE_LENGTH,
				"DELETE FROM classicpoems__poem_contents WHERE poem_id = 1 AND verse_ord > 1");
		open("Hafez", "غزل 1 بیت 1");
		// The title and that one verse have the same text, so the row appears twice.
		assertEquals(Arrays.asList("غزل 1 بیت 1", "غزل 1 بیت 1"), Device.texts(device.rows()));

		// An unknown poem_id and a missing poem_id both open without a dialog and show one empty
		// row.
		for (Intent poem : new Intent[] { list(PoemContents.class).putExtra("poem_id", "9999"),
				list(PoemContents.class) }) {
			device.start(poem);
			assertNull(device.dialog());
			assertEquals(Arrays.asList(""), Device.texts(device.rows()));
		}
	}

	@Test
	public void aListOpenedWithoutItsExtrasIsEmpty() {
		device.launch();
		for (Class<? extends Activity> type : Arrays.asList(BooksList.class, PartsList.class,
				PoemsList.class)) {
			// Each list is started with no extras, then with only a BOOKMARK.
			for (Intent intent : new Intent[] { new Intent(), new Intent().putExtra("BOOKMARK", "Bustan") }) {
				device.start(intent.setClassName("com.jaldatia.poemtime", type.getName()));
				assertEquals(type, device.top().getClass());
				assertTrue(device.rows().isEmpty());
			}
		}
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void listTextIsTheSizeOfItsDimensionOnADenseScreen() {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// The final null leaves the poems list in place after its size is checked.
		String[] taps = { "Saadi", "Bustan", "باب اول در داد", null };
		int[] sizes = { R.dimen.poets_list_text_size, R.dimen.books_list_text_size,
				R.dimen.parts_list_text_size, R.dimen.poems_list_text_size };
		device.launch();
		for (int i = 0; i < taps.length; i++) {
			// On hdpi, getDimension returns the density-scaled pixel size, so matching it shows
			// the row size comes from that dimension and not from a fixed pixel count.
			assertEquals(resources.getDimension(sizes[i]), device.rows().get(0).getTextSize(), 0);
			if (taps[i] != null)
				device.tap(taps[i]);
		}
	}

	@Test
	public void theOmenOfEachListOpensAGhazalOfHafez() {
		// Omen is tried from the poets list, from Saadi's Bustan parts, and from Hafez's poems
		// list.
		for (String[] taps : new String[][] { {}, { "Saadi", "Bustan" }, { "Hafez" } }) {
			device.launch();
			for (String tap : taps)
				device.tap(tap);

			device.tap("Omen");

			int id = Integer.parseInt(device.top().getIntent().getStringExtra("poem_id"));
			// The id must name one of the 495 ghazals that Hafez's list shows.
			assertTrue(id >= 1 && id <= 495);
			assertEquals("PoemContents: Hafez » Divan-e Ashar » Ghazaliat | غزل " + id + " بیت 1",
					shown());
		}
	}
}
