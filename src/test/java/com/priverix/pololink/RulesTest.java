/*
 * Checks the data rules under the screens: how Repository merges downloaded jobs, reports and
 * report details into the stored lists, and what PoloUtils.parseJobs keeps from the server's job
 * list. It also checks when PoloUtils.enableDisableButton enables a submit button, and that
 * JobList copes with an unreadable storage file and a failed download. The tests act on the
 * storage of the Repository.getInstance() singleton, so the lists they change are the ones the app
 * reads.
 */
package com.priverix.pololink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.model.Report;
import com.priverix.pololink.utils.JsonHttpReader;
import com.priverix.pololink.utils.PoloUtils;
import com.priverix.pololink.utils.Repository;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/** The rules the jobs rest on: merges of downloaded data, the job parser and the submit button. */
public class RulesTest extends AppTest {

	/**
	 * A job with only its id and matter set, which is enough for merges keyed by id.
	 */
	private static JobDetails job(long id, String matter) {
		JobDetails job = new JobDetails();
		job.setId(id);
		job.setJobMatter(matter);
		return job;
	}

	private static Report serverReport(long id, boolean fromServer) {
		// The third argument is the same 7L in every report made here; only the id and fromServer
		// vary.
		return new Report(new Date(), id, 7L, fromServer);
	}

	@Test
	public void downloadedJobsReplaceTheStoredOnesAndReportsMergeByRemoteId() {
		Repository repository = Repository.getInstance();
		List<JobDetails> stored = repository.getStorage().getJobs();
		stored.addAll(Arrays.asList(job(1, "one"), job(2, "two")));
		// Stored jobs 1 and 2, merged with downloaded jobs 2 (renamed) and 3, give [2 renamed, 3]:
		// job 1 is dropped, job 2 takes the downloaded data and job 3 is added. stored is the list
		// read before the call, so the merge changes it in place.
		repository.checkDownloadedJobs(Arrays.asList(job(2, "two, renamed"), job(3, "three")), app);
		assertEquals(2, stored.size());
		assertEquals("two, renamed", stored.get(0).getJobMatter());
		assertEquals(Long.valueOf(3), stored.get(1).getId());

		JobDetails job = stored.get(0);
		job.getReports().add(serverReport(5, true));
		job.getReports().add(serverReport(6, false));
		// Two stored and three downloaded reports make five candidates and four remain, so exactly
		// one pair merges by remote id. Report 8 ends up last, at index 3, which the details merge
		// below relies on.
		repository.checkDownloadedReports(job, Arrays.asList(serverReport(5, true), serverReport(6, true), serverReport(8, true)));
		assertEquals(4, job.getReports().size());

		Report details = new Report(new Date(0), 8L, "comment", Arrays.asList("http://x/1.png"), "instructions", 9L, true);
		// Details for report 8 fill that stored report: it is marked fully downloaded and gets the
		// comment and one file, while report 5 at index 0 stays partial.
		repository.checkDownloadedReportDetails(job, details);
		Report merged = job.getReports().get(3);
		assertTrue(merged.isFullDownload());
		assertEquals("comment", merged.getReportComment());
		assertEquals(1, merged.getFiles().size());
		assertFalse(job.getReports().get(0).isFullDownload());
	}

	@Test
	public void parserSkipsInactiveJobsAndReadsMissingDatesAsNull() throws Exception {
		// Agent "7"'s server list parses to jobs 101, 102, 103 and 106, in that order, and
		// activeReport is false only for job 103.
		JSONArray downloaded = server("getJobs&agentId=7");
		List<Long> ids = new ArrayList<Long>();
		for (JobDetails job : PoloUtils.parseJobs(downloaded)) {
			ids.add(job.getId());
			assertEquals(job.getId() != 103L, job.getActiveReport());
			if (job.getId() == 102L) {
				// A job without an update or reminder date gets null fields rather than a parse
				// failure, while its last date still parses as a yyyy-MM-dd day.
				assertNull(job.getJobUpdated());
				assertNull(job.getJobReminderDate());
				assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-12-30"), job.getJobLastDate());
			}
		}
		assertEquals(Arrays.asList(101L, 102L, 103L, 106L), ids);
		// An agent without jobs gives an empty list, not null.
		assertTrue(PoloUtils.parseJobs(server("getJobs&agentId=99")).isEmpty());
	}

	@Test
	public void submitButtonIsOffWhileAReportIsPendingOrTheJobIsSubmitted() {
		Button submit = new Button(app);
		JobDetails job = job(1, "one");
		job.setActiveReport(true);
		// A job with activeReport set and no reports enables the button.
		PoloUtils.enableDisableButton(submit, job);
		assertTrue(submit.isEnabled());
		Report failed = serverReport(1, false);
		failed.setErrorDuringSending(true);
		job.getReports().add(failed);
		// One report flagged as failed in sending is enough to disable the button.
		PoloUtils.enableDisableButton(submit, job);
		assertFalse(submit.isEnabled());
		job.getReports().clear();
		job.setActiveReport(false);
		job.setActiveReportSent(true);
		// With no reports left, a job already submitted (activeReportSent set, activeReport
		// cleared) also disables the button.
		PoloUtils.enableDisableButton(submit, job);
		assertFalse(submit.isEnabled());
	}

	@Test
	public void jobListStartsEmptyFromAnUnreadableStoreAndOutlivesAFailedCall() throws Exception {
		signIn("7", "1234");
		// Overwrites the storage file with bytes that are not a stored storage. Clearing the
		// in-memory storage makes the next read come from that file.
		FileOutputStream file = app.openFileOutput("storageFile", Context.MODE_PRIVATE);
		file.write("not a storage".getBytes("UTF-8"));
		file.close();
		Repository.getInstance().setStorage(null);
		JobList jobList = start(new Intent(app, JobList.class));
		// JobList then starts with no jobs and shows the empty message rather than failing.
		assertEquals(View.VISIBLE, jobList.findViewById(R.id.youDontHaveJobs).getVisibility());
		// A null download result must pass without an exception; no assertion follows it.
		jobList.continueNext(null, JsonHttpReader.DOWNLOAD_SCHEDULE_JOBS);
	}
}
