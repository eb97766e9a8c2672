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
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class JobListTest extends AppTest {

	static List<JobDetails> jobs() {
		return Repository.getInstance().getStorage().getJobs();
	}

	static List<Long> shownIds(JobList jobList) {
		ListView list = (ListView) jobList.findViewById(R.id.jobList);
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((JobDetails) list.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	static String rowStatus(JobList jobList, int position) {
		ListView list = (ListView) jobList.findViewById(R.id.jobList);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.status)).getText().toString();
	}

	@Test
	public void pollingMergesJobsSortsThemAndDropsClosedOnes() throws Exception {
		signIn("7", "1234");
		storeJobsOf("7");
		for (JobDetails job : jobs()) {
			job.setActiveReportSent(job.getId() == 103L);
		}
		JobDetails closed = new JobDetails();
		closed.setId(105L);
		closed.setJobMatter("Closed Matter");
		closed.setActiveReport(true);
		jobs().add(closed);
		JobList.poolingStarted = false;
		final JobList jobList = start(new Intent(app, JobList.class));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shownIds(jobList).size() == 4 && prefs().getSyncDate().getTime() > 0;
			}
		});
		List<Long> ids = shownIds(jobList);
		assertFalse(ids.contains(104L) || ids.contains(105L));
		assertTrue(ids.indexOf(102L) < ids.indexOf(101L));
		assertEquals(Long.valueOf(103), ids.get(3));
		assertTrue(rowStatus(jobList, 3).contains(string(R.string.updateSubmitedText)));
		assertTrue(rowStatus(jobList, ids.indexOf(101L)).contains(string(R.string.updateRequestText)));
		assertEquals(View.GONE, jobList.findViewById(R.id.youDontHaveJobs).getVisibility());

		jobs().remove(0);
		shadowOf(jobList).clickMenuItem(R.id.action_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shownIds(jobList).size() == 4;
			}
		});
	}

	@Test
	public void rowOpensItsJob() throws Exception {
		signIn("7", "1234");
		storeJobsOf("7");
		JobList jobList = start(new Intent(app, JobList.class));
		ListView list = (ListView) jobList.findViewById(R.id.jobList);
		list.performItemClick(null, 1, 1);
		Job job = start(nextStarted(jobList));
		JobDetails shown = jobs().get(1);
		assertEquals(shown.getId() + ": " + shown.getJobMatter(), ((TextView) job.findViewById(R.id.jobName)).getText().toString());
		assertEquals(shown.getJobInstruction(), ((TextView) job.findViewById(R.id.jobInstructions)).getText().toString());
		assertTrue(job.findViewById(R.id.insertReportBtn).isEnabled());
		job.findViewById(R.id.reportsBtn).performClick();
		Intent reports = nextStarted(job);
		assertEquals(UpdateReports.class.getName(), reports.getComponent().getClassName());
		assertEquals(1, reports.getIntExtra("selectedJob", -1));
	}

	@Test
	public void pushRegistrationSendsTheNewIdToTheServer() throws Exception {
		signIn("7", "1234");
		start(new Intent(app, JobList.class));
		waitForToast("Updated device id");
		assertTrue(prefs().getRegistrationId().startsWith(PoloConstants.PROJECT_NUMBER + ":"));
		assertEquals(1, prefs().getAppVersion());
		assertTrue(prefs().getDeviceIdSendToServer());
	}

	@Test
	public void pushMessageStoresTheJobAndItsNotificationOpensIt() throws Exception {
		signIn("7", "1234");
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("message", "{\"message\":\"New job\",\"content\":{\"amActive\":1,\"jobID\":555,\"jobMatter\":\"Pushed Matter\","
				+ "\"jobType\":\"Service\",\"jobState\":\"NSW\",\"jobClient\":\"C\",\"jobServed\":\"No\",\"jobStatus\":\"Open\","
				+ "\"jobReceived\":\"2026-12-01\",\"jobUpdated\":\"null\",\"jobLastDate\":\"2026-12-24\",\"jobReminderDate\":\"\","
				+ "\"jobInstruction\":\"Serve it\",\"jobNotes\":\"\",\"jobsSendCCemails\":\"\",\"agentInstructions\":\"Knock\"}}");
		app.sendBroadcast(push);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Repository.getInstance().setStorage(null);
		Repository.getInstance().init(app);
		assertEquals(Long.valueOf(555), jobs().get(jobs().size() - 1).getId());
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		Job job = start(shadowOf(shown.get(0).contentIntent).getSavedIntent());
		assertEquals("555: Pushed Matter", ((TextView) job.findViewById(R.id.jobName)).getText().toString());
	}
}
