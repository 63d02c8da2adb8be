package jp.co.bradeno.app.koyomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The content server on the port that the URL strings name, serving stubs/server with the answers
 * a test puts in place of its files; AsyncTasks wait until the test runs them.
 */
public class StubServer extends ExternalResource {
	public final MockWebServer server = new MockWebServer();
	public final Map<String, MockResponse> answers = new HashMap<>();
	public final List<String> paths = new ArrayList<>();
	static final List<Runnable> tasks = new ArrayList<>();

	@Override
	protected void before() throws Throwable {
		Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				paths.add(request.getPath());
				File file = new File("stubs/server" + request.getPath());
				try {
					return answers.containsKey(request.getPath()) ? answers.get(request.getPath())
						: !file.isFile() ? new MockResponse().setResponseCode(404)
						: new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
				} catch (Exception e) {
					return new MockResponse().setResponseCode(500);
				}
			}
		});
		server.start(8642);
		tasks.clear();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	@Override
	protected void after() {
		try {
			server.shutdown();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void answer(String path, String body) {
		answers.put(path, new MockResponse().setBody(body));
	}

	public void answer(String path, int code) {
		answers.put(path, new MockResponse().setResponseCode(code));
	}

	/** Answers path with a body that breaks off midway, as a network error does. */
	public void breakOff(String path) {
		answers.put(path, new MockResponse().setBody("page").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
	}

	/** Draws the view as the screen would, which sets the matrix that its taps are mapped by. */
	public static void draw(View roll) {
		roll.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
	}

	/** Draws the view, then taps it where the image point (x, y) lies by the matrix it drew with. */
	public static void tap(View roll, float[] values, float x, float y) {
		draw(roll);
		x = x * values[Matrix.MSCALE_X] + values[Matrix.MTRANS_X];
		y = y * values[Matrix.MSCALE_Y] + values[Matrix.MTRANS_Y];
		roll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		roll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Answers the download dialog with its positive button, then runs the download. */
	public static void confirmDownload() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
	}

	/** The archive of stubs/server, its three pages whole and the index written last, is saved in dir. */
	public static void assertArchiveSaved(File dir) {
		for (String name : new String[] {"1.jpg", "2.jpg", "3.jpg"}) {
			assertEquals(new File("stubs/server/archives/01", name).length(), new File(dir, name).length());
		}
		assertTrue(new File(dir, "index").isFile());
	}

	/** Runs what waits on the main thread, the AsyncTasks started so far, then what they left there. */
	public static void runTasks() {
		shadowOf(Looper.getMainLooper()).idle();
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
