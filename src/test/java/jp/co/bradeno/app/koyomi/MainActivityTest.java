/*
 * These tests drive the Japanese edition's calendar under Robolectric, with StubServer answering
 * content requests from stubs/server. The label links the calendar offers depend on the purchase
 * records in the preferences KOYOMI, which buy writes before an activity is rebuilt. The tests
 * check that a tap on an unbought season's label opens the store screen for that season. They also
 * check that only a bought season's issue downloads, that a broken page is fetched again, and how
 * issue numbers map to seasons.
 */
package jp.co.bradeno.app.koyomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	@Rule public StubServer server = new StubServer();
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Writes the record that Util.isBought reads; only activities built afterwards see it, hence
	 * the rebuild after each call.
	 */
	void buy(String season) {
		app.getSharedPreferences("KOYOMI", 0).edit().putBoolean(season, true).commit();
	}

	@Test
	public void theCalendarOffersEachUnboughtSeason() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The 20 repeated calendar pages set in onCreate.
		assertEquals(20, main.roll.img_cnt);
		assertEquals(2, main.roll.disp_data.contents);
		// 24 links for four unbought seasons; buying summer leaves 18, so each season offers six.
		assertEquals(24, main.roll.season_links.size());

		// A gesture that a parent took over ends in a cancel, and the next drag still scrolls.
		StubServer.draw(main.roll);
		int place = main.roll.getImagePosition();
		main.roll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		main.roll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 200, 100, 0));
		main.roll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		main.roll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 100, 0));
		StubServer.draw(main.roll);
		assertNotEquals(place, main.roll.getImagePosition());

		buy("summer");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(18, main.roll.season_links.size());
	}

	@Test
	public void aTapOnAnUnboughtSeasonsLabelOpensTheStore() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// tap maps the image point (200, 370), on spring's label, to the screen by the matrix the
		// view drew with.
		StubServer.tap(main.roll, main.roll.values, 200, 370);
		Intent buy = shadowOf(main).getNextStartedActivity();
		assertEquals(BuyDetailActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("spring", buy.getStringExtra("jp.co.bradeno.app.koyomi.BUY"));
	}

	@Test
	public void onlyABoughtSeasonsIssueIsDownloaded() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// (360, 640) is a spring issue; while spring is unbought, the tap raises no dialog and
		// sends no request.
		StubServer.tap(main.roll, main.roll.values, 360, 640);
		StubServer.runTasks();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(server.paths.isEmpty());

		buy("spring");
		// A page broken off midway is fetched again, whole, on the next try.
		server.breakOff("/archives/01/2.jpg");
		StubServer.tap(main.roll, main.roll.values, 360, 640);
		StubServer.confirmDownload();
		// With the answer cleared, the page comes whole from stubs/server on the second try.
		server.answers.clear();
		StubServer.tap(main.roll, main.roll.values, 360, 640);
		StubServer.confirmDownload();
		StubServer.assertArchiveSaved(new File(app.getFilesDir(), "archives/01"));
		// The archive's three pages replace the calendar, shown as link pages (contents 1).
		assertEquals(3, main.roll.img_cnt);
		assertEquals(1, main.roll.disp_data.contents);
	}

	@Test
	public void eighteenIssuesToASeason() {
		// The boundaries by (index - 1) / 18: 17/18 = 0 spring, 18/18 = 1 summer, 53/18 = 2
		// autumn, 54/18 = 3 winter.
		assertEquals("spring", Util.getNowSeason(18));
		assertEquals("summer", Util.getNowSeason(19));
		assertEquals("autumn", Util.getNowSeason(54));
		assertEquals("winter", Util.getNowSeason(55));
	}
}
