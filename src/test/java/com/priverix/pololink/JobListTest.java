/*
 * Tests the job list, the job screen and push handling for a signed-in agent "7". They check that
 * polling merges the server's jobs into storage and leaves out some ids, orders the rest, shows
 * each row's status, and runs again on refresh and on a recreated screen. They also check that a
 * row opens its job, that push registration stores and sends its id, and that each push message
 * posts a notification opening its own job.
 */
package com.priverix.pololink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.utils.PoloConstants;
import com.priverix.pololink.utils.Repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class JobListTest extends AppTest {

	static List<JobDetails> jobs() {
		return Repository.getInstance().getStorage().getJobs();
	}

	/**
	 * Reads the list's adapter rather than storage, so it sees what the screen shows.
	 */
	static List<Long> shownIds(JobList jobList) {
		ListView list = (ListView) jobList.findViewById(R.id.jobList);
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((JobDetails) list.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	static String rowStatus(JobList jobList, int position) {
		return rowText(jobList, position, R.id.status);
	}

	static String rowText(JobList jobList, int position, int id) {
		ListView list = (ListView) jobList.findViewById(R.id.jobList);
		// getView with a null convertView builds a fresh row, so the text reflects the job's
		// fields at the moment of the call.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void pollingMergesJobsSortsThemAndDropsClosedOnes() throws Exception {
		signIn("7", "1234");
		storeJobsOf("7");
		for (JobDetails job : jobs()) {
			// Only job 103 is marked as having its active report sent, so only its row should show
			// the submitted status.
			job.setActiveReportSent(job.getId() == 103L);
		}
		// Job 105 exists only locally, with an active report; after polling, it is expected to be
		// missing from the list, like job 104.
		JobDetails closed = new JobDetails();
		closed.setId(105L);
		closed.setJobMatter("Closed Matter");
		closed.setActiveReport(true);
		jobs().add(closed);
		// Cleared so that this JobList starts polling.
		JobList.pollingStarted = false;
		ActivityController<JobList> controller = Robolectric.buildActivity(JobList.class, new Intent(app, JobList.class)).setup();
		final JobList jobList = controller.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Four rows, a sync date after the epoch and no running async tasks together mean
				// the first polling round has finished.
				return shownIds(jobList).size() == 4 && prefs().getSyncDate().getTime() > 0 && jobList.countAsyncTasks == 0;
			}
		});
		List<Long> ids = shownIds(jobList);
		assertFalse(ids.contains(104L) || ids.contains(105L));
		// 102 is listed before 101, and 103, the only job marked sent, is last.
		assertTrue(ids.indexOf(102L) < ids.indexOf(101L));
		assertEquals(Long.valueOf(103), ids.get(3));
		assertTrue(rowStatus(jobList, 3).contains(string(R.string.updateSubmitedText)));
		assertTrue(rowStatus(jobList, ids.indexOf(101L)).contains(string(R.string.updateRequestText)));
		assertEquals(View.GONE, jobList.findViewById(R.id.youDontHaveJobs).getVisibility());
		// The sent flag is cleared only while reading the name, then restored, so the later steps
		// still see job 103 as sent.
		jobs().get(3).setActiveReportSent(false);
		assertEquals("103: Green Tenancy", rowText(jobList, 3, R.id.jobName));
		jobs().get(3).setActiveReportSent(true);

		// The refresh hides its spinner once both downloads are in (the count is back at 0).
		jobs().remove(0);
		// One stored job was removed just before, so the refresh has to download it again to get
		// back to four rows.
		shadowOf(jobList).clickMenuItem(R.id.action_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shownIds(jobList).size() == 4 && jobList.countAsyncTasks == 0;
			}
		});

		// A recreated screen polls again, and the old screen's polling stops.
		jobs().remove(0);
		controller.recreate();
		final JobList recreated = controller.get();
		// Recreating the screen must shut down the old screen's scheduler.
		assertTrue(jobList.scheduler.isShutdown());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shownIds(recreated).size() == 4;
			}
		});
	}

	@Test
	public void rowOpensItsJob() throws Exception {
		signIn("7", "1234");
		storeJobsOf("7");
		JobList jobList = start(new Intent(app, JobList.class));
		ListView list = (ListView) jobList.findViewById(R.id.jobList);
		// Clicks row 1; the next started intent should open Job for stored job 1.
		list.performItemClick(null, 1, 1);
		Job job = start(nextStarted(jobList));
		JobDetails shown = jobs().get(1);
		assertEquals(shown.getId() + ": " + shown.getJobMatter(), ((TextView) job.findViewById(R.id.jobName)).getText().toString());
		assertEquals(shown.getJobInstruction(), ((TextView) job.findViewById(R.id.jobInstructions)).getText().toString());
		assertTrue(job.findViewById(R.id.insertReportBtn).isEnabled());
		job.findViewById(R.id.reportsBtn).performClick();
		Intent reports = nextStarted(job);
		assertEquals(UpdateReports.class.getName(), reports.getComponent().getClassName());
		// The job screen forwards its index unchanged to the reports screen.
		assertEquals(1, reports.getIntExtra("selectedJob", -1));
	}

	@Test
	public void pushRegistrationSendsTheNewIdToTheServer() throws Exception {
		signIn("7", "1234");
		start(new Intent(app, JobList.class));
		waitForToast("Updated device id");
		// The stored registration id starts with the project number and a colon, version 1 is
		// stored, and the sent flag is set after the server's reply.
		assertTrue(prefs().getRegistrationId().startsWith(PoloConstants.PROJECT_NUMBER + ":"));
		assertEquals(1, prefs().getAppVersion());
		assertTrue(prefs().getDeviceIdSendToServer());
	}

	private void push(String message) {
		// Sent as the push receive broadcast; idling the main looper lets the receiver handle it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("message", message);
		app.sendBroadcast(push);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void pushMessagesStoreTheirJobsAndEachNotificationOpensItsOwn() throws Exception {
		signIn("7", "1234");
		// The two job pushes differ only in id, and a third push carries text that is not JSON.
		String pushed = "{\"message\":\"New job\",\"content\":{\"amActive\":1,\"jobID\":555,\"jobMatter\":\"Pushed Matter\","
				+ "\"jobType\":\"Service\",\"jobState\":\"NSW\",\"jobClient\":\"C\",\"jobServed\":\"No\",\"jobStatus\":\"Open\","
				+ "\"jobReceived\":\"2026-12-01\",\"jobUpdated\":\"null\",\"jobLastDate\":\"2026-12-24\",\"jobReminderDate\":\"\","
				+ "\"jobInstruction\":\"Serve it\",\"jobNotes\":\"\",\"jobsSendCCemails\":\"\",\"agentInstructions\":\"Knock\"}}";
		push(pushed);
		push(pushed.replace("555", "556"));
		push("not a job");
		// Storage is reloaded from disk, so the check sees what the receiver saved rather than an
		// in-memory list.
		Repository.getInstance().setStorage(null);
		Repository.getInstance().init(app);
		assertEquals(Long.valueOf(556), jobs().get(jobs().size() - 1).getId());
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// One notification for each push, including the unreadable one, whose intent carries no
		// job.
		assertEquals(3, shown.size());
		List<Long> opened = new ArrayList<Long>();
		for (Notification notification : shown) {
			// Each notification's PendingIntent must still be live, so a later notification does
			// not cancel an earlier one's intent.
			assertFalse(shadowOf(notification.contentIntent).isCanceled());
			Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
			JobDetails job = (JobDetails) intent.getSerializableExtra("notificationObject");
			opened.add(job == null ? null : job.getId());
			if (job != null && job.getId() == 555L) {
				assertEquals("555: Pushed Matter", ((TextView) start(intent).findViewById(R.id.jobName)).getText().toString());
			}
		}
		assertTrue(opened.containsAll(Arrays.asList(555L, 556L, null)));
	}
}
