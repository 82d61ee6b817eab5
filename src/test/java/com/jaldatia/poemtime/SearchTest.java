/*
 * Checks the search of each list level on the complete sample database. The search helper launches
 * the app, taps through the given rows, taps Search and then the query, and reads the top
 * activity's ExpandableListView into a map from each group label to its child labels. The open
 * helper taps one result and reports the top activity's class name along with the rows drawn in
 * red, which mark the bookmarked match. Children join a path with », as in part » poem » verse.
 */
package com.jaldatia.poemtime;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each list's search, from its menu item through the search dialog's stand-in, on the sample
 * database; a tap on a result opens what it points to with the match bookmarked.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * JUnit makes a new instance for each test, so each test has its own Device, shared by every
	 * search and open in that test.
	 */
	private final Device device = new Device(null);

	@Before
	public void installTheCompleteDatabase() throws Exception {
		// The database is rebuilt before each test, so the title changes made by one test never
		// reach another.
		SampleDatabase.install("poemtime.db", SampleDatabase.COMPLETE_LENGTH);
	}

	/** The results of the query typed after the taps and Search: each group and its children. */
	private Map<String, List<String>> search(String query, String... taps) {
		// Every call launches again, so a test that searches twice starts each search with a fresh
		// launch and its own taps.
		device.launch();
		for (String tap : taps)
			device.tap(tap);
		device.tap("Search");
		device.tap(query);
		ExpandableListAdapter adapter = ((ExpandableListView) device.top()
				.findViewById(android.R.id.list)).getExpandableListAdapter();
		// A HashMap makes group order irrelevant to the comparisons, while each child list keeps
		// the adapter's order.
		Map<String, List<String>> results = new HashMap<String, List<String>>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			List<String> children = new ArrayList<String>();
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				children.add(adapter.getChild(g, c).toString());
			// Groups with equal labels collapse into the last one's children.
			results.put(adapter.getGroup(g).toString(), children);
		}
		return results;
	}

	/** After a tap on the result: the screen and its rows in red. */
	private String open(String result) {
		device.tap(result);
		List<String> red = new ArrayList<String>();
		// Only an exact match with Color.RED counts.
		for (TextView row : device.rows())
			if (row.getCurrentTextColor() == Color.RED)
				red.add(row.getText().toString());
		// For example, "PoemsList [شاه دادگر]" means the PoemsList opened with one red row.
		return device.top().getClass().getSimpleName() + " " + red;
	}

	@Test
	public void thePoetsListFindsBooksPartsAndPoemsOfEveryPoet() {
		Map<String, List<String>> expected = new HashMap<String, List<String>>();
		expected.put("Attar", Arrays.asList("Manteq-ot-Teyr » Prologue » The Ghazal of the Birds"));
		expected.put("Hafez", Arrays.asList("Divan-e Ashar » Ghazaliat"));
		expected.put("Saadi", Arrays.asList("Ghazaliat"));

		assertEquals(expected, search("Ghazal"));
		assertEquals("Search in PoemTime", device.top().getTitle());
		// From the poets' results, Saadi's Ghazaliat opens the BooksList with that row in red.
		assertEquals("BooksList [Ghazaliat]", open("Ghazaliat"));
	}

	@Test
	public void theBooksListFindsThePoetsPartsPoemsAndVersesByBook() {
		Map<String, List<String>> expected = new HashMap<String, List<String>>();
		expected.put("Bustan", Arrays.asList("باب اول در داد", "باب اول در داد » شاه دادگر",
				"باب اول در داد » شاه دادگر » شاهی دادگر بود در شهری کهن",
				"باب اول در داد » شاه دادگر » باران داد بر کشت همه بارید",
				"باب اول در داد » شاه دادگر » گفت آبادی این شهر از داد توست",
				"باب اول در داد » حاکم ستمگر » حاکمی بود که بر مردم بیداد کرد",
				"باب دوم در احسان » مرد بخشنده » نان خود را به درویش داد"));
		expected.put("Golestan", Arrays.asList("دیباچه » بلبل در باغ داد سخن داد",
				"دیباچه » بلبل در باغ داد سخن داد » بلبل در باغ داد سخن داد"));

		// Tapping Saadi first makes the search run over Saadi's books, so the groups are books
		// rather than poets.
		assertEquals(expected, search("داد", "Saadi"));
		assertEquals("PoemContents [گفت آبادی این شهر از داد توست]",
				open("باب اول در داد » شاه دادگر » گفت آبادی این شهر از داد توست"));
		// The opened poem arrives as the string extra "497", not as an int.
		assertEquals("497", device.top().getIntent().getStringExtra("poem_id"));
	}

	@Test
	public void thePartsListFindsTheBooksPoemsAndVersesByPart() {
		Map<String, List<String>> expected = new HashMap<String, List<String>>();
		expected.put("باب اول در داد", Arrays.asList("شاه دادگر", "شاه دادگر » شاهی دادگر بود در شهری کهن",
				"شاه دادگر » باران داد بر کشت همه بارید", "شاه دادگر » گفت آبادی این شهر از داد توست",
				"حاکم ستمگر » حاکمی بود که بر مردم بیداد کرد"));
		expected.put("باب دوم در احسان", Arrays.asList("مرد بخشنده » نان خود را به درویش داد"));

		assertEquals(expected, search("داد", "Saadi", "Bustan"));
		assertEquals("PoemsList [شاه دادگر]", open("شاه دادگر"));
	}

	@Test
	public void thePoemsListFindsThePartsVersesByPoem() {
		Map<String, List<String>> expected = new HashMap<String, List<String>>();
		expected.put("شاه دادگر", Arrays.asList("شاهی دادگر بود در شهری کهن",
				"باران داد بر کشت همه بارید", "گفت آبادی این شهر از داد توست"));
		expected.put("حاکم ستمگر", Arrays.asList("حاکمی بود که بر مردم بیداد کرد"));

		assertEquals(expected, search("داد", "Saadi", "Bustan", "باب اول در داد"));
		assertEquals("PoemContents [حاکمی بود که بر مردم بیداد کرد]",
				open("حاکمی بود که بر مردم بیداد کرد"));
	}

	@Test
	public void aTitleThatBeginsWithAParenthesisIsShownWhole() throws Exception {
		// Reinstalls over the @Before database. Part 3's title and its copy in poem_header for
		// poems 497 and 498 get the same prefix, so both tables agree.
		SampleDatabase.install("poemtime.db", SampleDatabase.COMPLETE_LENGTH,
				"UPDATE classicpoems__part_header SET part_title = '(1) ' || part_title WHERE part_id = 3",
				"UPDATE classicpoems__poem_header SET part_title = '(1) ' || part_title WHERE poem_id IN (497, 498)",
				"UPDATE classicpoems__poem_header SET poem_title = '(شاه) دادگر' WHERE poem_id = 497");

		assertEquals("(1) باب اول در داد", search("داد", "Saadi").get("Bustan").get(0));
		// The second search launches afresh and taps into Bustan, where the changed part is a
		// group and the changed poem is its first child.
		assertEquals("(شاه) دادگر", search("داد", "Saadi", "Bustan").get("(1) باب اول در داد").get(0));
		assertEquals("PoemsList [(شاه) دادگر]", open("(شاه) دادگر"));
	}

	@Test
	public void aQueryThatMatchesNothingShowsAnEmptyResult() {
		// A query that matches nothing still opens the search results screen, only with no groups.
		assertEquals(Collections.emptyMap(), search("no such words"));
		assertEquals("Search in PoemTime", device.top().getTitle());
	}
}
