/*
 * Shows the agent's stored jobs in a list and keeps them in step with the server. A single-thread
 * scheduler fires every five minutes and posts one round to the main thread: check unsent reports,
 * download scheduled jobs, download closed jobs, submit unsent reports. Each answer returns
 * through continueNext with a caller code. Scheduled jobs are merged into the Repository, saved,
 * sorted and shown; closed jobs are applied and redrawn only when something changed. The spinner
 * goes off once two download answers are counted. onCreate also reads or requests a cloud
 * messaging registration ID, stored together with the app version code.
 */
package com.priverix.pololink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.priverix.pololink.adapters.AllJobsListViewAdapter;
import com.priverix.pololink.interfaces.Flow;
import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.receiver.LockScreenReceiver;
import com.priverix.pololink.utils.JsonHttpReader;
import com.priverix.pololink.utils.PoloConstants;
import com.priverix.pololink.utils.PoloUtils;
import com.priverix.pololink.utils.PreferenceManager;
import com.priverix.pololink.utils.Repository;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.comparators.ComparatorChain;
import org.json.JSONArray;
import org.json.JSONException;

public class JobList extends Activity implements Flow
{

	AllJobsListViewAdapter adapter;
	ListView lv;
	Context context;
	/**
	 * Registered in every onResume and unregistered in onPause, so at most one LockScreenReceiver
	 * is registered while the screen is in front.
	 */
	BroadcastReceiver receiver = null;
	/**
	 * Static, so it outlives this activity instance: the five-minute polling is scheduled once per
	 * process, not once per onCreate. Cleared when the screen that started it is destroyed.
	 */
	public static boolean pollingStarted = false;
	/** The polling this screen started, if any; shut down in onDestroy. */
	ScheduledExecutorService scheduler;
	/**
	 * Set by the first back press and cleared 2000 ms later by a delayed runnable.
	 */
	boolean doubleBackToExitPressedOnce = false;
	/**
	 * Counts answers to the scheduled-jobs and closed-jobs downloads; report submissions and
	 * device updates are not counted. Reaching 2 turns the spinner off and resets it, and a null
	 * answer or a JSONException also resets it to 0.
	 */
	int countAsyncTasks = 0;
	/**
	 * Bound to the main looper so that work posted from the scheduler thread runs on the UI
	 * thread.
	 */
	private Handler handler;
	SharedPreferences prefs;

	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	String regid;
	public static final String EXTRA_MESSAGE = "message";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * True from onCreate until the first onResume, which then skips its manual refresh; every
	 * later resume refreshes.
	 */
	private boolean firstLoad = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_job_list);

		context = this;
		handler = new Handler(Looper.getMainLooper());
		firstLoad = true;

		// Login puts this extra after a first successful sign-in; the toast swaps the "[1]"
		// placeholder in the message for the stored passcode.
		if (getIntent().hasExtra(
				"firstTimeLoginShowPasscode")
				&& getIntent().getBooleanExtra(
						"firstTimeLoginShowPasscode", false))
		{
			String message = getString(R.string.yourCurrentPasscodeMessage);
			Toast.makeText(
					context,
					message.replace("[1]", PreferenceManager.getInstance(context)
							.getPassCode()), Toast.LENGTH_LONG).show();
		}
		// The Repository must be initialised before the deleteNotActiveJobs and getStorage calls
		// below.
		Repository.getInstance().init(context);
		try
		{
			// A JSONException here is only printed and the screen carries on loading.
			PoloUtils.deleteNotActiveJobs(context);
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		lv = (ListView) findViewById(R.id.jobList);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Intent intent = new Intent(context, Job.class);
				// The position indexes the Repository job list, which is the list the adapter is
				// built on, so it stays valid while that list keeps its order.
				intent.putExtra("selectedJob", position);
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);

			}

		});

		// Shows the no-jobs message only when the stored list is empty; continueNext repeats this
		// check after each scheduled-jobs download.
		if (Repository.getInstance().getStorage().getJobs().size() > 0)
		{
			findViewById(R.id.youDontHaveJobs).setVisibility(View.GONE);
		} else
		{
			findViewById(R.id.youDontHaveJobs).setVisibility(View.VISIBLE);
		}

		// The static flag keeps a recreated JobList from adding a second schedule while one is
		// already running.
		if (!pollingStarted)
		{
			schedulePolling();
			// Turned off in continueNext once both downloads have answered or one has failed.
			setProgressBarIndeterminateVisibility(true);
			pollingStarted = true;

		}

		// Registration is attempted only when Play services are available; otherwise
		// checkPlayServices may already have shown a resolution dialog.
		if (checkPlayServices())
		{
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);

			// Empty means no ID is stored or it was stored under another app version code, so a
			// new registration is requested.
			if (regid.isEmpty())
			{
				registerInBackground();
			}
		} else
		{
			Log.i("Error: ", "No valid Google Play Services APK found.");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.job_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.action_refresh:
			// Refresh starts the downloads at once and does not wait for the next five-minute
			// round.
			refreshListView();
			break;
		case R.id.accountSettings:
			Intent intent = new Intent(this,Settings.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void schedulePolling()
	{
		scheduler = Executors
				.newSingleThreadScheduledExecutor();
		// Initial delay 0 and period 5 * 60 = 300 seconds. The executor thread only posts to
		// handler, so every round runs on the main thread, where the activity's views and the
		// readers are used.
		scheduler.scheduleAtFixedRate(new Runnable()
		{
			public void run()
			{
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						// Unsent reports are checked before the downloads and submitted after them
						// in each round.
						PoloUtils.checkUnsentReports(JobList.this);
						downloadScheduleJobs();
						PoloUtils.downloadAllClosedJobs(JobList.this);
						PoloUtils.submitAllUnsentReports(JobList.this);

					}

				});
			}
		}, 0, 5 * 60, TimeUnit.SECONDS);

	}

	private void downloadScheduleJobs()
	{
		// The answer comes back to continueNext with DOWNLOAD_SCHEDULE_JOBS as caller.
		JsonHttpReader httpReader = new JsonHttpReader(this,
				JsonHttpReader.DOWNLOAD_SCHEDULE_JOBS);

		// The "[1]" placeholder in the query is replaced with the user ID from preferences.
		httpReader.execute(new String[]
		{ "https://api.example/secure/api/index.php?action=getJobs&agentId=[1]".replace(
				"[1]",
				PreferenceManager.getInstance(context).getUserId()) });
	}

	@Override
	public void continueNext(JSONArray array, Integer caller)
	{
		if (array == null)
		{
			// The call failed: nothing to merge, and the spinner goes as on a parse failure.
			setProgressBarIndeterminateVisibility(false);
			countAsyncTasks = 0;
			return;
		}
		try
		{
			if (caller == JsonHttpReader.DOWNLOAD_SCHEDULE_JOBS)
			{
				// Counted before parsing, so a parse failure still leaves the reset to the catch
				// block below.
				countAsyncTasks++;
				List<JobDetails> listJobs = PoloUtils.parseJobs(array);

				// The download is merged into the stored jobs and saved before the in-memory list
				// is sorted for display.
				Repository.getInstance().checkDownloadedJobs(listJobs, context);
				Repository.getInstance().save(context);
				// ComparatorChain uses each comparator only to break ties left by the one before.
				// For example, two jobs with equal active-report values and equal sent values are
				// ordered by last date, newest first.
				ComparatorChain chain = new ComparatorChain();
				chain.addComparator(new ActiveReportComparator());
				chain.addComparator(new ActiveReportSentComparator());
				chain.addComparator(new JobDateComparator());
				// Null entries are removed first, because each comparator casts the elements and
				// calls getters on them.
				PoloUtils.deleteNullJobs(context);
				try
				{
					// Sorts the Repository list in place, so the adapter built next shows the new
					// order. A failure is only logged and the list keeps its previous order.
					Collections.sort(Repository.getInstance().getStorage()
							.getJobs(), chain);
				} catch (Exception ex)
				{
					Log.e("COLLECTIONS_SORT_JOBS", ex.getMessage());
				}

				resetListView();
				if (Repository.getInstance().getStorage().getJobs().size() > 0)
				{
					findViewById(R.id.youDontHaveJobs).setVisibility(View.GONE);
				} else
				{
					findViewById(R.id.youDontHaveJobs)
							.setVisibility(View.VISIBLE);
				}
				// The sync date is updated by both download kinds, whichever answers.
				PreferenceManager.getInstance(context).setSyncDate(new Date());
			} else if (caller == JsonHttpReader.SUBMIT_REPORT)
			{
				// Report submissions redraw the list but do not count toward the spinner.
				PoloUtils.parseServerResponseResult(array, context);
				resetListView();
			} else if (caller == JsonHttpReader.GET_ALL_CLOSED_JOBS)
			{
				countAsyncTasks++;
				boolean changesWereMade = PoloUtils.parseClosedJobs(array,
						context);
				// Only a change reported by parseClosedJobs rebuilds the adapter.
				if (changesWereMade)
				{
					resetListView();
				}
				PreferenceManager.getInstance(context).setSyncDate(new Date());
			} else if (caller == JsonHttpReader.UPDATE_DEVICE_REGISTER_ID)
			{
				Toast.makeText(context, "Updated device id", Toast.LENGTH_LONG)
						.show();
				// Records that the device ID reached the server.
				PreferenceManager.getInstance(context).setDeviceIdSendToServer(
						true);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
			setProgressBarIndeterminateVisibility(false);
			countAsyncTasks = 0;
		}
		// Example: scheduled jobs answer (1), then closed jobs (2), and the spinner goes off; the
		// order of the two answers does not matter.
		if (countAsyncTasks == 2)
		{
			setProgressBarIndeterminateVisibility(false);
			countAsyncTasks = 0;
		}
	}

	private void resetListView()
	{
		// A fresh adapter is built over the Repository list each time instead of notifying the old
		// one.
		adapter = new AllJobsListViewAdapter(context, R.layout.list_jobs_item,
				Repository.getInstance().getStorage().getJobs());
		lv.invalidateViews();
		lv.setAdapter(adapter);
	}

	private void refreshListView()
	{
		// Unlike the polling round, a manual refresh does not submit unsent reports.
		setProgressBarIndeterminateVisibility(true);
		PoloUtils.checkUnsentReports(JobList.this);
		downloadScheduleJobs();
		PoloUtils.downloadAllClosedJobs(JobList.this);

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (!firstLoad)
		{
			refreshListView();
		}
		firstLoad = false;
		PoloUtils.redirectToLogin(context);

		// Same three-level order as in continueNext, so returning from another screen shows the
		// list freshly sorted.
		ComparatorChain chain = new ComparatorChain();
		chain.addComparator(new ActiveReportComparator());
		chain.addComparator(new ActiveReportSentComparator());
		chain.addComparator(new JobDateComparator());

		// register for screen on/off events
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// A new receiver is registered on each resume; onPause unregisters it and clears the
		// field.
		receiver = new LockScreenReceiver();
		registerReceiver(receiver, filter);

		// Null jobs are removed before sorting for the same reason as in continueNext.
		PoloUtils.deleteNullJobs(context);
		try
		{
			Collections.sort(Repository.getInstance().getStorage().getJobs(),
					chain);
		} catch (Exception ex)
		{
			Log.e("COLLECTIONS_SORT_JOBS", ex.getMessage());
		}
		resetListView();

	}

	@Override
	public void onBackPressed()
	{
		// The second press within 2000 ms sends the task to the back without finishing it.
		if (doubleBackToExitPressedOnce)
		{
			moveTaskToBack(true);
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getString(R.string.pleaseClickBackAgain),
				Toast.LENGTH_SHORT).show();

		// Posting to a handler on the UI thread clears the flag 2000 ms later, so a slower second
		// press only shows the toast again.
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				doubleBackToExitPressedOnce = false;

			}
		}, 2000);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The null check and the reset below keep the receiver from being unregistered twice.
		if (receiver != null)
		{
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops this screen's polling, so the next JobList schedules its own.
		if (scheduler != null)
		{
			scheduler.shutdownNow();
			pollingStarted = false;
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID or the app version has changed.
	 */
	// **********************Google Cloud Messaging**********************\\
	private String getRegistrationId(Context context)
	{
		String registrationId = PreferenceManager.getInstance(context)
				.getRegistrationId();

		// An empty stored ID means this device has never completed a registration.
		if (registrationId.isEmpty())
		{
			Log.i("Error : ", "Registration not found.");
			return "";
		}
		// The stored registration ID is only used for the app version it
		// was stored with.
		int registeredVersion = PreferenceManager.getInstance(context)
				.getAppVersion();
		int currentVersion = getAppVersion(context);
		// An ID stored under another version code is treated as missing, which makes onCreate
		// register again.
		if (registeredVersion != currentVersion)
		{
			Log.i("", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			// A missing own package is rethrown unchecked, so callers never see a version code for
			// it.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't and the error is recoverable, display the Google Play Services
	 * error dialog.
	 */
	private boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false. The dialog is shown only for errors the
		// user can resolve, and only a log line for the rest.
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else
			{
				Log.i("Info: ", "This device is not supported.");

			}
			return false;
		}
		return true;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * preferences.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId)
	{
		// The version code is stored with the ID so that getRegistrationId can spot an app update
		// later.
		int appVersion = getAppVersion(context);
		PreferenceManager.getInstance(context).setAppVersion(appVersion);
		PreferenceManager.getInstance(context).setRegistrationId(regId);
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Sends the registration ID to the server and stores it with the app
	 * versionCode in the application's preferences.
	 */
	private void registerInBackground()
	{
		new AsyncTask()
		{
			// Runs off the main thread, because gcm.register blocks on the network.
			protected Object doInBackground(Object... params)
			{
				String msg = "";
				try
				{
					if (gcm == null)
					{
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// If register throws IOException, the send and store steps are skipped, so the
					// ID stays empty and the next onCreate tries again.
					regid = gcm.register(PoloConstants.PROJECT_NUMBER);
					msg = "Device registered, registration ID=" + regid;

					// Send the registration ID to the server.
					sendRegistrationIdToBackend(regid, PreferenceManager
							.getInstance(context).getUserId());

					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);
				} catch (IOException ex)
				{
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);
			}

		}.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend(String deviceId, String agentId)
	{
		// The parameters hold the device ID, the fixed platform string "android" and the agent ID.
		Map<String, String> params = PoloUtils.updateDeviceParams(deviceId,
				"android", agentId);
		PoloUtils.updateDevideIdOnServer(JobList.this, params);

	}

	// **********************Google Cloud Messaging**********************\\

	class ActiveReportComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			JobDetails job1 = (JobDetails) o1;
			JobDetails job2 = (JobDetails) o2;

			// Operands swapped for descending order, so a job whose active-report value compares
			// greater comes first.
			return job2.getActiveReport().compareTo(job1.getActiveReport());
		}
	}

	/**
	 * Descending by getActiveReportSent(); only decides between jobs tied by ActiveReportComparator.
	 */
	class ActiveReportSentComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			JobDetails job1 = (JobDetails) o1;
			JobDetails job2 = (JobDetails) o2;

			return job2.getActiveReportSent().compareTo(job1.getActiveReportSent());
		}
	}

	class JobDateComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			// Stays 0 when either date is null, so such jobs tie here and keep their relative
			// order, since Collections.sort is stable.
			int jobDate = 0;
			JobDetails job1 = (JobDetails) o1;
			JobDetails job2 = (JobDetails) o2;
			if (job1.getJobLastDate() != null && job2.getJobLastDate() != null)
			{
				jobDate = job2.getJobLastDate().compareTo(job1.getJobLastDate());
			}
			return jobDate;
		}
	}

}
