/*
 * Base class for the app's Robolectric tests. Before each test it clears the PreferenceManager
 * singleton, reloads Repository storage, marks JobList polling as started and destroys an
 * initialised ImageLoader, so no state carries over between tests. Helpers sign an agent in, store
 * jobs read from the server, start activities from intents, and run the main looper until a
 * condition or a toast appears.
 */
package com.priverix.pololink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.priverix.pololink.utils.PoloUtils;
import com.priverix.pololink.utils.PreferenceManager;
import com.priverix.pololink.utils.Repository;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Base of the app's tests: fresh singletons per test, and helpers to drive screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	Context app;

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The static field is nulled through reflection so that the next getInstance builds a
		// fresh instance for this test's application.
		Field preferences = PreferenceManager.class.getDeclaredField("preferenceManager");
		preferences.setAccessible(true);
		preferences.set(null, null);
		Repository.getInstance().setStorage(null);
		Repository.getInstance().init(app);
		// Tests that need JobList's polling set this back to false before building the screen, as
		// JobListTest does.
		JobList.pollingStarted = true;
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	PreferenceManager prefs() {
		return PreferenceManager.getInstance(app);
	}

	/** The agent as Login leaves it: id, passcode, registered. */
	void signIn(String agentId, String passcode) {
		prefs().setUserId(agentId);
		prefs().setPassCode(passcode);
		prefs().setIsRegisteres(true);
	}

	/** Stores the agent's jobs as JobList's download does. */
	void storeJobsOf(String agentId) throws Exception {
		Repository.getInstance().checkDownloadedJobs(PoloUtils.parseJobs(server("getJobs&agentId=" + agentId)), app);
	}

	static JSONArray server(String query) throws Exception {
		try (InputStream in = new URL("http://fieldagent.example/secure/api/index.php?action=" + query).openStream()) {
			// The "\\A" delimiter makes next() return the whole stream as one token.
			return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/** Runs the main looper until the condition holds, while background calls finish. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling the main looper runs posted work such as AsyncTask onPostExecute, which a
			// background call needs before its result is visible. The 20 ms sleep lets worker
			// threads progress, and the test fails after 30 s.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		// The class named in the intent's component is started with the intent, and setup drives
		// it through create, start and resume.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	String string(int id, Object... args) {
		return app.getString(id, args);
	}
}
