package com.jaldatia.poemtime;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * Stand-in for the system's search dialog, for the start and the tests (robolectric.properties
 * names it): it takes what an activity hands to startSearch and, given the typed query, makes the
 * intent that starts the searchable activity of the activity's default_searchable meta-data, as
 * the system does.
 */
@Implements(SearchManager.class)
public class SearchDialog extends ShadowSearchManager {

	private static ComponentName launchActivity;
	private static Bundle appSearchData;

	@Implementation
	protected void startSearch(String initialQuery, boolean selectInitialQuery,
			ComponentName launchActivity, Bundle appSearchData, boolean globalSearch) {
		SearchDialog.launchActivity = launchActivity;
		SearchDialog.appSearchData = appSearchData;
	}

	static boolean isShowing() {
		return launchActivity != null;
	}

	/** The query typed and submitted: the intent that starts the searchable activity. */
	static Intent submit(String query) throws PackageManager.NameNotFoundException {
		Bundle metaData = RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(launchActivity, PackageManager.GET_META_DATA).metaData;
		String searchable = metaData.getString("android.app.default_searchable");
		Intent intent = new Intent(Intent.ACTION_SEARCH)
				.setClassName(launchActivity.getPackageName(), searchable.startsWith(".")
						? launchActivity.getPackageName() + searchable : searchable)
				.putExtra(SearchManager.QUERY, query);
		if (appSearchData != null)
			intent.putExtra(SearchManager.APP_DATA, appSearchData);
		launchActivity = null;
		return intent;
	}
}
