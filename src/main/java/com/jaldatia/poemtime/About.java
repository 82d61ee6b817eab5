package com.jaldatia.poemtime;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The About screen, opened from the poets list menu: the app's name and what it is.
 */
public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_about);

		TextView text = new TextView(this);
		text.setText(getString(R.string.app_name) + "\n\n"
				+ getString(R.string.about_text));
		int padding = getResources().getDimensionPixelSize(
				R.dimen.list_item_padding_left);
		text.setPadding(padding, padding, padding, padding);
		setContentView(text);
	}
}
