package com.jaldatia.poemtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PoetsListTest {

	static PoetsList launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.jaldatia.poemtime", PoetsList.class.getName());
		return Robolectric.buildActivity(PoetsList.class, intent).setup().get();
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add(((TextView) ((ViewGroup) adapter.getView(i, null, list)).getChildAt(0))
					.getText().toString());
		return rows;
	}

	@Test
	public void launcherListsThePoetsOfTheCompleteDatabaseByFame() throws Exception {
		SampleDatabase.install("poemtime.db", SampleDatabase.COMPLETE_LENGTH);

		PoetsList poets = launch();

		assertEquals(Arrays.asList("Attar", "Hafez", "Saadi"),
				rows((ListView) poets.findViewById(android.R.id.list)));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
