package net.ixroto.qualitystore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

import net.ixroto.qualitystore.activities.MainTabActivity;
import net.ixroto.qualitystore.data.GVars;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: starts the store-API stand-in (stubs/store_api.py) when nothing answers at the
 * port that config.json names, stops what it started when the JVM ends, and waits for the
 * AsyncTasks that call it.
 */
public final class TestHelper {
	public static final int PORT = 8765;

	private TestHelper() {}

	public static synchronized void startStoreApi() throws Exception {
		if (answers())
			return;
		final Process server = new ProcessBuilder("python3", "stubs/store_api.py", Integer.toString(PORT))
				.redirectErrorStream(true).redirectOutput(new File("target/store_api.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 100 && !answers(); i++)
			Thread.sleep(100);
		if (!answers())
			fail("the store-API stand-in did not start, see target/store_api.log");
	}

	private static boolean answers() {
		try (Socket socket = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Starts the app as Android does: the launcher reads config.json and strings_it into GVars. */
	public static MainTabActivity startApp() {
		return Robolectric.buildActivity(MainTabActivity.class).setup().get();
	}

	/** Chooses the tab from the tab bar, as a user would, and returns its fragment once it is there. */
	public static Fragment chooseTab(final MainTabActivity main, int tab) throws Exception {
		final String tag = Integer.toString(tab);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		await(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Points the API url at a port where nothing answers, so that the calls get no reply. */
	public static final String NO_REPLY_API = "http://127.0.0.1:1/api?call=";

	/** Takes the step while the API gives no reply, waits for the error toast, then gives the API back. */
	public static void withoutAReply(Activity activity, Runnable step) throws Exception {
		GVars gvars = (GVars) activity.getApplication();
		String api = gvars.getApi_url();
		gvars.setApi_url(NO_REPLY_API);
		step.run();
		await(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		gvars.setApi_url(api);
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
