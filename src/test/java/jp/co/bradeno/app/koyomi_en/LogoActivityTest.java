/*
 * These tests drive LogoActivity's update against StubServer. The update fetches /schedule.xml and
 * /config.json, saves the chosen issue's pages under data_en/img1, records the issue in the
 * preferences KOYOMI_EN, sets the next-issue alarm and opens MainActivity. start builds the
 * activity, runs the AsyncTasks it queued and returns whatever it started. record builds one plist
 * dict and answers its first page, and schedule serves such dicts in place of the default
 * schedule. With no answers set, every response comes from the files in stubs/server.
 */
package jp.co.bradeno.app.koyomi_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.io.File;
import java.util.GregorianCalendar;

import jp.co.bradeno.app.koyomi.R;
import jp.co.bradeno.app.koyomi.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoActivityTest {
	@Rule public StubServer server = new StubServer();
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences pref = app.getSharedPreferences("KOYOMI_EN", 0);
	ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

	/**
	 * The returned intent is null when the update opened nothing, which the failure tests check.
	 */
	Intent start() {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		StubServer.runTasks();
		return shadowOf(logo).getNextStartedActivity();
	}

	/**
	 * Only page 1 is answered for the date, though the record gives mainCount twice, first 9 and
	 * then 1; the link box is x by -23, 10 wide and 22 high.
	 */
	String record(String date, int number, int x) {
		server.answer("/data/" + date + "/iphone/1.jpg", "page");
		return "<dict><key>date</key><string>" + date + "</string><key>mainCount</key><integer>9</integer>"
			+ "<key>device</key><string>iPhone</string><key>mainCount</key><integer>1</integer>"
			+ "<key>number</key><integer>" + number + "</integer><key>url</key><string>https://www.example.com/" + number
			+ "</string><key>width</key><integer>10</integer><key>height</key><integer>22</integer><key>x</key><integer>"
			+ x + "</integer><key>y</key><integer>-23</integer></dict>\n";
	}

	void schedule(String... records) {
		server.answer("/schedule.xml", "<plist>\n<array>\n" + String.join("", records) + "</array>\n</plist>");
	}

	@Test
	public void updateSavesTheNewIssueAndOpensMain() {
		// Both the schedule and the pages come from the files in stubs/server.
		Intent main = start();

		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		for (int i = 1; i <= 3; i++) {
			assertTrue(new File(app.getFilesDir(), "data_en/img1/" + i + ".jpg").isFile());
		}
		assertEquals("img1", pref.getString("disp_dir", null));
		assertEquals("20261201", pref.getString("date", null));
		assertEquals(3, pref.getInt("count", 0));
		assertEquals(8, pref.getInt("number", 0));
		// The update day is kept as a yyyyMMdd int; the alarm below is set for the start of that
		// day.
		assertEquals(20991231, pref.getInt("update", 0));
		assertEquals(1, pref.getInt("url_cnt", 0));
		assertEquals("https://www.example.com/koyomi/december", pref.getString("url0", null));
		assertEquals(600, pref.getInt("url0top", 0));
		assertEquals(60, pref.getInt("url0left", 0));
		assertEquals(300, pref.getInt("url0width", 0));
		assertEquals(60, pref.getInt("url0height", 0));
		// -540 is one 540 px calendar page along.
		assertEquals(-540, pref.getInt("calendar", 0));
		// cur_view 1 makes MainActivity open today's issue.
		assertEquals(1, pref.getInt("cur_view", 0));
		assertEquals("Shop", pref.getString("head_toolbar_btn_title", null));
		// GregorianCalendar counts months from 0, so 11 here is December, matching setAlert's
		// month - 1.
		assertEquals(new GregorianCalendar(2099, 11, 31).getTimeInMillis(), alarms.getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void failureWithNothingSavedShowsTheToast() {
		// A 503 for the schedule on a first start leaves nothing saved, so nothing opens.
		server.answer("/schedule.xml", 503);

		assertNull(start());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update failed"));
	}

	@Test
	public void theRecordBeforeTheFirstFutureOneIsTaken() {
		// Records 1 and 2 are past, and 3 and 4 lie ahead: the last past one is shown, and the
		// first future one's day becomes the update.
		schedule(record("20200101", 1, 10), record("20200201", 2, 10), record("20990101", 3, 10), record("20990201", 4, 10));
		start();
		assertEquals("20200201", pref.getString("date", null));
		assertEquals(20990101, pref.getInt("update", 0));
		// Links are scaled by 30/23 and truncated; a negative place counts from the far edge.
		assertEquals(13, pref.getInt("url0left", 0));
		assertEquals(13, pref.getInt("url0width", 0));
		assertEquals(28, pref.getInt("url0height", 0));
		assertEquals(-30, pref.getInt("url0top", 0));

		// With the first record in the future, that record is taken and its date is the alarm.
		schedule(record("20990301", 5, 10), record("20990401", 6, 10));
		start();
		assertEquals("20990301", pref.getString("date", null));
		assertEquals(20990301, pref.getInt("update", 0));

		// With no future record, the last past one is taken, and an update of -1 makes setAlert
		// set no alarm.
		schedule(record("20200101", 1, 10), record("20200301", 7, 10));
		start();
		assertEquals("20200301", pref.getString("date", null));
		assertEquals(-1, pref.getInt("update", 0));
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void savedDataIsShownWithoutANewDownload() {
		// The first start saves the issue; the second may fetch only the schedule and the config,
		// and no pages.
		start();
		server.paths.clear();

		assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
		assertEquals("[/schedule.xml, /config.json]", server.paths.toString());
		assertEquals("img1", pref.getString("disp_dir", null));

		// Even with the schedule failing, the saved issue lets MainActivity open.
		server.answer("/schedule.xml", 503);
		assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
	}

	@Test
	public void aFailedPageKeepsTheShownIssue() {
		start();
		// A newer record whose only page answers 404.
		schedule(record("20261202", 9, 10));
		server.answer("/data/20261202/iphone/1.jpg", 404);
		server.answer("/config.json", "{\"android\": {\"title\": \"Shop\"}}");

		// The failed update opens nothing and keeps the folder and date of the issue already
		// shown.
		assertNull(start());
		assertEquals("img1", pref.getString("disp_dir", null));
		assertEquals("20261201", pref.getString("date", null));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update failed"));
		// The config without a url removes the header button.
		assertFalse(pref.contains("head_toolbar_btn_title"));
		assertFalse(pref.contains("head_toolbar_btn_url"));
		assertFalse(pref.contains("head_toolbar_btn_fallback"));
	}

	@Test
	public void backOrLeavingTheScreenCancels() {
		// Back pressed during the update: once the tasks run, nothing is opened.
		ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
		logo.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		StubServer.runTasks();
		assertNull(shadowOf(logo.get()).getNextStartedActivity());

		// Pausing finishes the activity without a toast, so a cancel is not reported as a failed
		// update.
		logo = Robolectric.buildActivity(LogoActivity.class).setup().pause();
		StubServer.runTasks();
		assertTrue(logo.get().isFinishing());
		assertNull(shadowOf(logo.get()).getNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void nextIssueNotice() {
		// setAlert splits 20270105 by / 10000, / 100 % 100 - 1 and % 100 into 2027, 0 and 5, the
		// same fields as the expected calendar.
		AlertReceiver.setAlert(app, 20270105);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(new GregorianCalendar(2027, 0, 5).getTimeInMillis(), alarm.getTriggerAtMs());

		// Firing delivers the broadcast, and idling the main looper lets onReceive post the
		// notification under app_name's id.
		alarms.fireAlarm(alarm);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Intent open = shadowOf(shadowOf(nm).getNotification(R.string.app_name).contentIntent).getSavedIntent();
		assertEquals(LogoActivity.class.getName(), open.getComponent().getClassName());

		// -1 only cancels the alarm; building LogoActivity then clears the notification posted
		// under that id.
		AlertReceiver.setAlert(app, -1);
		assertNull(alarms.peekNextScheduledAlarm());
		Robolectric.buildActivity(LogoActivity.class).setup();
		assertEquals(0, shadowOf(nm).size());
	}
}
