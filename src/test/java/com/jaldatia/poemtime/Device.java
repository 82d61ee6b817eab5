package com.jaldatia.poemtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.jaldatia.adad.AdView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the host's part for the start and the tests, and no more: the device's external storage
 * and settings, Android's launcher, the activity stack that startActivity and finish move, the end
 * of the app when one of its threads throws, and a user's taps by visible text on a dialog button,
 * a menu item, a list row or the ad, and the query typed into the search dialog (SearchDialog).
 */
class Device {

	final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents the app started that no activity of its own answers, such as an ad's URL. */
	final List<Intent> opened = new ArrayList<Intent>();
	/** What a thread of the app threw; on a device that ends the app. */
	private static volatile Throwable crash;

	Device(File externalStorage) {
		if (externalStorage != null) {
			externalStorage.mkdirs();
			ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath());
		}
		// A device answers WIFI_ON from its settings; Robolectric leaves it unset.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.WIFI_ON, "1");
		crash = null;
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		if (crash != null)
			throw new AssertionError("The app crashed", crash);
	}

	void launch() {
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.jaldatia.poemtime", PoetsList.class.getName()));
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Starts the activity that the intent names, as startActivity does on a device. */
	@SuppressWarnings("unchecked")
	void start(Intent intent) {
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			stack.add(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		settle();
	}

	/**
	 * Runs the main looper until the app's background work has posted back (no progress dialog
	 * shows and nothing has run for a moment), then follows the activities it started or finished.
	 */
	void settle() {
		long end = System.currentTimeMillis() + 300000;
		for (int quiet = 0; quiet < 6 && System.currentTimeMillis() < end;) {
			idle();
			Dialog dialog = dialog();
			quiet = dialog instanceof ProgressDialog ? 0 : quiet + 1;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		Activity top = top();
		if (top == null)
			return;
		Intent next = shadowOf(top).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			start(next);
		} else if (next != null) {
			opened.add(next);
		} else if (top.isFinishing()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			if (!stack.isEmpty())
				stack.get(stack.size() - 1).restart().resume();
		}
	}

	/** The showing dialog of the activity on top. */
	Dialog dialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Object owner = dialog.getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity))
				owner = ((ContextWrapper) owner).getBaseContext();
			if (dialog.isShowing() && owner == top())
				return dialog;
		}
		return null;
	}

	private static List<Button> buttons(Dialog dialog) {
		List<Button> buttons = new ArrayList<Button>();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
				AlertDialog.BUTTON_NEUTRAL }) {
			Button button = ((AlertDialog) dialog).getButton(which);
			if (button != null && button.isShown())
				buttons.add(button);
		}
		return buttons;
	}

	List<MenuItem> menu() {
		RoboMenu menu = new RoboMenu(top());
		top().onCreateOptionsMenu(menu);
		top().onPrepareOptionsMenu(menu);
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				items.add(menu.getItem(i));
		return items;
	}

	private static final String CHILD = "child";

	/** The list rows as shown: for search results each group, then its children (tagged). */
	List<TextView> rows() {
		List<TextView> rows = new ArrayList<TextView>();
		View list = top() == null ? null : top().findViewById(android.R.id.list);
		if (list instanceof ExpandableListView) {
			ExpandableListView tree = (ExpandableListView) list;
			ExpandableListAdapter adapter = tree.getExpandableListAdapter();
			for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
				rows.add(text(adapter.getGroupView(g, true, null, tree)));
				for (int c = 0; c < adapter.getChildrenCount(g); c++) {
					TextView child = text(adapter.getChildView(g, c, false, null, tree));
					child.setTag(CHILD);
					rows.add(child);
				}
			}
		} else if (list instanceof ListView) {
			ListAdapter adapter = ((ListView) list).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
				rows.add(text(adapter.getView(i, null, (ListView) list)));
		}
		return rows;
	}

	static List<String> texts(List<TextView> views) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : views)
			texts.add(view.getText().toString());
		return texts;
	}

	/** Runs the main looper until the condition holds, for work whose end shows nowhere else. */
	void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The first view of the type in the tree, or null. */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The ad view of the screen on top when it shows an ad, or null. */
	AdView ad() {
		AdView ad = find(top().getWindow().getDecorView(), AdView.class);
		return ad != null && ad.isShown() ? ad : null;
	}

	/** The text views of the ad. */
	static List<TextView> texts(AdView ad) {
		List<TextView> views = new ArrayList<TextView>();
		for (int i = 0; i < ad.getChildCount(); i++)
			views.add((TextView) ad.getChildAt(i));
		return views;
	}

	private static TextView text(View row) {
		while (!(row instanceof TextView))
			row = ((ViewGroup) row).getChildAt(0);
		return (TextView) row;
	}

	/**
	 * Taps what reads text: a button of the showing dialog, a menu item, a list row or the ad;
	 * with the search dialog up, the text is the query typed into it.
	 */
	void tap(String text) {
		if (SearchDialog.isShowing()) {
			try {
				start(SearchDialog.submit(text));
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
			return;
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			for (Button button : buttons(dialog)) {
				if (text.equals(button.getText().toString())) {
					button.performClick();
					settle();
					return;
				}
			}
			throw new IllegalArgumentException("The dialog has no button " + text);
		}
		for (MenuItem item : menu()) {
			if (text.equals(item.getTitle().toString())) {
				shadowOf(top()).clickMenuItem(item.getItemId());
				settle();
				return;
			}
		}
		View list = top().findViewById(android.R.id.list);
		if (list instanceof ExpandableListView) {
			ExpandableListView tree = (ExpandableListView) list;
			ExpandableListAdapter adapter = tree.getExpandableListAdapter();
			for (int g = 0; g < adapter.getGroupCount(); g++) {
				for (int c = 0; c < adapter.getChildrenCount(g); c++) {
					View child = adapter.getChildView(g, c, false, null, tree);
					if (text.equals(text(child).getText().toString())) {
						tree.expandGroup(g);
						tree.performItemClick(child, tree.getFlatListPosition(
								ExpandableListView.getPackedPositionForChild(g, c)), c);
						settle();
						return;
					}
				}
			}
		} else if (list instanceof ListView) {
			List<String> rows = texts(rows());
			int position = rows.indexOf(text);
			if (position >= 0) {
				ListView listView = (ListView) list;
				listView.performItemClick(listView.getAdapter().getView(position, null, listView),
						position, position);
				settle();
				return;
			}
		}
		AdView ad = ad();
		if (ad != null && texts(texts(ad)).contains(text)) {
			ad.performClick();
			settle();
			return;
		}
		throw new IllegalArgumentException("Nothing on the screen reads " + text);
	}

	/** What the screen shows: the title, the list rows, the ad, and a showing dialog. */
	String screen() {
		Activity top = top();
		if (top == null)
			return "(the app is closed)";
		StringBuilder screen = new StringBuilder("== " + top.getTitle() + "  ["
				+ top.getClass().getSimpleName() + "]\n");
		List<TextView> rows = rows();
		List<String> sides = new ArrayList<String>();
		for (TextView row : rows) {
			int gravity = row.getGravity();
			int side = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			sides.add((gravity & Gravity.RELATIVE_LAYOUT_DIRECTION) != 0
					? (side == Gravity.LEFT ? "start " : "end   ")
					: side == Gravity.RIGHT ? "right " : side == Gravity.LEFT ? "left  " : "centre");
		}
		for (int i = 0; i < rows.size(); i++) {
			// The alignment is shown where the rows differ in it, as the verses of a poem do.
			screen.append(rows.get(i).getTag() == CHILD ? "      " : "  ")
					.append(new HashSet<String>(sides).size() < 2 ? "" : sides.get(i) + " | ")
					.append(rows.get(i).getText())
					.append(rows.get(i).getCurrentTextColor() == Color.RED ? "   (red)" : "").append('\n');
		}
		if (!(top.findViewById(android.R.id.list) instanceof ListView)) {
			View content = top.findViewById(android.R.id.content);
			if (content instanceof ViewGroup && ((ViewGroup) content).getChildAt(0) instanceof TextView)
				screen.append("  ").append(((TextView) ((ViewGroup) content).getChildAt(0)).getText()).append('\n');
		}
		if (SearchDialog.isShowing())
			screen.append("-- search dialog: type a query\n");
		if (ad() != null)
			screen.append("-- ad: ").append(String.join(" / ", texts(texts(ad())))).append('\n');
		Dialog dialog = dialog();
		if (dialog != null) {
			screen.append("-- dialog: ").append(shadowOf((AlertDialog) dialog).getMessage());
			for (Button button : buttons(dialog))
				screen.append("  [").append(button.getText()).append(']');
			screen.append('\n');
		}
		return screen.toString();
	}
}
