/*
 * onCreate opens the view saved under cur_view, or today's issue before any save. showView then
 * builds a fresh DispData for that view. For today, it reads the page count, the number and the
 * flat url<i> link keys, and loads the pages from the files dir under data_en/<disp_dir>. For
 * about and the calendar, it repeats a single drawable. savePosition writes the current view's
 * scroll place and cur_view back before every menu switch and on every pause. Menu item ids double
 * as view numbers, apart from the optional header button, which opens a saved URL or its fallback.
 */
package jp.co.bradeno.app.koyomi_en;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;

import jp.co.bradeno.app.koyomi.BaseActivity;
import jp.co.bradeno.app.koyomi.R;

/**
 * Shows what LogoActivity saved in the preferences KOYOMI_EN: the about page, today's issue or the
 * calendar, each from its saved position.
 */
public class MainActivity extends BaseActivity {
	// The views, in the order of their DispData contents and of the saved positions' keys.
	static final int VIEW_ABOUT = 0, VIEW_TODAY = 1, VIEW_CALENDAR = 2, VIEW_ARCHIVE = 3;
	/**
	 * Indexed by view number; VIEW_ARCHIVE has no key, which is why savePosition skips it.
	 */
	static final String[] VIEW_KEYS = {"about", "today", "calendar"};
	static final String[] VIEW_TITLES = {"About", "Today", "Calendar"};
	/**
	 * Follows the view items 0-2, so its id never reaches showView as a view number.
	 */
	static final int MENU_HEADER = 3;

	SharedPreferences pref;
	RollView roll;
	/**
	 * VIEW_ARCHIVE once showArchiveView runs; otherwise the number whose key savePosition writes.
	 */
	int cur_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_en);
		pref = getSharedPreferences("KOYOMI_EN", MODE_PRIVATE);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		roll = (RollView) findViewById(R.id.roll);
		roll.setBounds(size.x, size.y);
		// cur_view is only ever saved as 0-2, so every start opens one of the three views.
		showView(pref.getInt("cur_view", VIEW_TODAY));
	}

	void showView(int view) {
		cur_view = view;
		int pos = pref.getInt(VIEW_KEYS[view], (int) RollView.INIT_SCALE);
		DispData disp_data = new DispData();
		disp_data.contents = view;
		disp_data.mNumber = pref.getInt("number", 0);
		if (view == VIEW_TODAY) {
			disp_data.mDate = pref.getString("date", "0");
			disp_data.mCount = pref.getInt("count", 0);
			// Link i lives in six flat keys, url<i> plus top, left, width and height; the loop
			// stops at url_cnt.
			for (int i = 0; i < pref.getInt("url_cnt", 0); i++) {
				LinkData l = new LinkData();
				l.link = pref.getString("url" + i, "");
				l.top = pref.getInt("url" + i + "top", 0);
				l.left = pref.getInt("url" + i + "left", 0);
				l.width = pref.getInt("url" + i + "width", 0);
				l.height = pref.getInt("url" + i + "height", 0);
				disp_data.hlink.add(l);
			}
			String[] paths = new String[disp_data.mCount];
			for (int i = 0; i < paths.length; i++) {
				// Pages are numbered from 1: with count 3 and disp_dir img1, the paths are
				// data_en/img1/1.jpg to 3.jpg.
				paths[i] = getFilesDir() + "/data_en/" + pref.getString("disp_dir", "img1") + "/" + (i + 1) + ".jpg";
			}
			// A load failure is only logged, and disp_data is still set below.
			try {
				roll.setImages(paths, pos);
			} catch (Exception e) {
				Log.e("koyomi_en", "cannot show today's issue: " + e);
			}
		} else {
			// The calendar: 72 issues, six to a 540 px page.
			int[] ids = new int[view == VIEW_CALENDAR ? 12 : 1];
			// The calendar repeats one drawable over 12 pages; about is a single page.
			Arrays.fill(ids, view == VIEW_CALENDAR ? R.drawable.calendar : R.drawable.about);
			roll.setImages(ids, pos, RollView.DIRECT_YOKO);
		}
		roll.disp_data = disp_data;
	}

	/** Keeps the place in the view being left, so the next start returns there. */
	void savePosition() {
		// An archive keeps no place of its own, and cur_view is never saved as 3, so the next
		// start reopens the view left before the archive.
		if (cur_view != VIEW_ARCHIVE) {
			pref.edit().putInt(VIEW_KEYS[cur_view], roll.getImagePosition()).putInt("cur_view", cur_view).commit();
		}
	}

	/** RollView has put an archive's pages on screen: taps on them start no download. */
	public void showArchiveView() {
		// Saves the place in the view being left while cur_view still names it; after that,
		// savePosition writes nothing until the menu switches views.
		savePosition();
		cur_view = VIEW_ARCHIVE;
		roll.disp_data.contents = 1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids and orders equal the view numbers 0-2, which onOptionsItemSelected hands straight to
		// showView.
		for (int i = 0; i < VIEW_TITLES.length; i++) {
			menu.add(Menu.NONE, i, i, VIEW_TITLES[i]);
		}
		// The header button appears only when a title was saved.
		String title = pref.getString("head_toolbar_btn_title", null);
		if (title != null) {
			menu.add(Menu.NONE, MENU_HEADER, MENU_HEADER, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_HEADER) {
			try {
				// The saved URL is tried first; when no activity handles it, the fallback URL is
				// opened instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pref.getString("head_toolbar_btn_url", ""))));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pref.getString("head_toolbar_btn_fallback", ""))));
			}
		} else {
			// Saves the place in the current view first, so the chosen view opens at its own saved
			// place.
			savePosition();
			showView(item.getItemId());
		}
		return true;
	}
}
