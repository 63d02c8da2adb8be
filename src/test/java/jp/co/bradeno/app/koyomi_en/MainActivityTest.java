/*
 * These tests check the English edition's MainActivity after a real LogoActivity update against
 * StubServer, which runs before each test and fills KOYOMI_EN. main(view, pos) saves a view and
 * its scroll place, then builds the activity, so onCreate opens exactly there. The tests cover
 * link taps on today's pages and issue downloads from the calendar, with their dialog and purchase
 * check. They also cover failed and broken downloads, the header button's URL and fallback, and
 * how the view and place left are restored on the next start.
 */
package jp.co.bradeno.app.koyomi_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;

import java.io.File;

import jp.co.bradeno.app.koyomi.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	@Rule public StubServer server = new StubServer();
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences pref = app.getSharedPreferences("KOYOMI_EN", 0);

	/**
	 * Discards the intent the update started, so each test's getNextStartedActivity sees only what
	 * that test caused.
	 */
	@Before
	public void update() {
		Robolectric.buildActivity(LogoActivity.class).setup();
		StubServer.runTasks();
		shadowOf(app).getNextStartedActivity();
	}

	MainActivity main(int view, int pos) {
		// commit writes before the activity is built, so its onCreate reads these values.
		pref.edit().putInt("cur_view", view).putInt(MainActivity.VIEW_KEYS[view], pos).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void aTapOnALinkOfTodaysPageOpensItsUrl() {
		MainActivity main = main(MainActivity.VIEW_TODAY, 0);
		// The saved link spans top 600 to 660 and left 60 to 360: image y 700 misses it, while y
		// 630 falls inside.
		StubServer.tap(main.roll, main.roll.values, 100, 700);
		assertNull(shadowOf(main).getNextStartedActivity());

		StubServer.tap(main.roll, main.roll.values, 100, 630);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.example.com/koyomi/december", view.getDataString());
	}

	@Test
	public void aTapOnAnIssueDownloadsAndShowsItsArchive() {
		MainActivity main = main(MainActivity.VIEW_CALENDAR, 0);
		// The point lands on issue 01; confirming the dialog saves it under archives_en/01.
		StubServer.tap(main.roll, main.roll.values, 300, 229);
		StubServer.confirmDownload();
		StubServer.assertArchiveSaved(new File(app.getFilesDir(), "archives_en/01"));
		assertEquals(3, main.roll.img_cnt);
		assertEquals(1, main.roll.disp_data.contents);
		// The archive's pages start no download.
		StubServer.tap(main.roll, main.roll.values, 300, 229);
		// Still only the first dialog: a tap on the archive's pages asked nothing.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// Back in the calendar, the downloaded issue opens without asking.
		shadowOf(main).clickMenuItem(MainActivity.VIEW_CALENDAR);
		StubServer.tap(main.roll, main.roll.values, 300, 229);
		// No new dialog: the saved issue opens directly, and the only request it sends is
		// /purchase_info.json.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		server.paths.clear();
		StubServer.runTasks();
		assertEquals("[/purchase_info.json]", server.paths.toString());
		assertEquals(1, main.roll.disp_data.contents);

		// Today is rebuilt from the preferences.
		shadowOf(main).clickMenuItem(MainActivity.VIEW_TODAY);
		// Today's link and its three pages come back from the preferences, replacing the archive.
		assertEquals(1, main.roll.disp_data.hlink.size());
		assertEquals(3, main.roll.img_cnt);
	}

	@Test
	public void aFailedDownloadShowsTheToastAndWritesNoIndex() {
		// With this purchase info, the download of issue 02 fails.
		server.answer("/purchase_info.json", "{\"02\": {\"android\": 2}}");
		MainActivity main = main(MainActivity.VIEW_CALENDAR, 0);
		StubServer.tap(main.roll, main.roll.values, 300, 340);
		StubServer.confirmDownload();

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update failed"));
		// A failed download writes no index and leaves the calendar on screen (contents 2).
		assertFalse(new File(app.getFilesDir(), "archives_en/02/index").exists());
		assertEquals(2, main.roll.disp_data.contents);

		// A page broken off midway is fetched again, whole, on the next try.
		server.answers.clear();
		server.breakOff("/archives/01/2.jpg");
		StubServer.tap(main.roll, main.roll.values, 300, 229);
		StubServer.confirmDownload();
		// A page broken off midway also leaves no index.
		assertFalse(new File(app.getFilesDir(), "archives_en/01/index").exists());
		server.answers.clear();
		StubServer.tap(main.roll, main.roll.values, 300, 229);
		StubServer.confirmDownload();
		StubServer.assertArchiveSaved(new File(app.getFilesDir(), "archives_en/01"));
	}

	@Test
	public void theHeaderButtonOpensItsUrlOrItsFallback() {
		MainActivity main = main(MainActivity.VIEW_TODAY, 0);
		// RoboMenu lets the test build the menu and read the header title saved from the config.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("Shop", menu.findItem(MainActivity.MENU_HEADER).getTitle());

		// Makes startActivity throw ActivityNotFoundException for intents that no activity
		// resolves.
		shadowOf(app).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/koyomi/shop"));
		// Only the fallback resolves, so the header URL throws and the fallback is opened.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(fallback, browser);
		shadowOf(main).clickMenuItem(MainActivity.MENU_HEADER);
		assertEquals(fallback.getData(), shadowOf(main).getNextStartedActivity().getData());

		Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse("koyomi-shop://issues"));
		// Once the header URL resolves as well, it is opened first.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(url, browser);
		shadowOf(main).clickMenuItem(MainActivity.MENU_HEADER);
		assertEquals(url.getData(), shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void theViewAndPlaceLeftAreWhereTheNextStartOpens() {
		// Opens the view LogoActivity saved, today's issue, at its saved place.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		RollView roll = controller.get().roll;
		StubServer.draw(roll);
		roll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		// A gesture that a parent took over ends in a cancel, and the next drag still scrolls.
		roll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 200, 100, 0));
		roll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		roll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 100, 0));
		StubServer.draw(roll);
		int place = roll.getImagePosition();
		assertNotEquals(-540, place);
		// The switch saves today's place; the pause below then saves about as cur_view.
		shadowOf(controller.get()).clickMenuItem(MainActivity.VIEW_ABOUT);
		assertEquals(0, roll.disp_data.contents);
		controller.pause().stop().destroy();

		// The new start reopens about; switching back to today restores the place saved before
		// leaving it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(0, main.roll.disp_data.contents);
		shadowOf(main).clickMenuItem(MainActivity.VIEW_TODAY);
		StubServer.draw(main.roll);
		assertEquals(place, main.roll.getImagePosition());
	}
}
