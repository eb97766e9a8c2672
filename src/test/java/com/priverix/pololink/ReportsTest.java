/*
 * Drives the report screens through Robolectric. For agent "7", the position of job 106 in the
 * stored jobs opens UpdateReports. Its first row opens UpdateReportDetails with a photo grid, and
 * a grid tap opens Gallery; each helper waits for adapter counts before the tests read them. For
 * agent "8", a report goes from Job through InsertReport to a PDF, then to an upload the server
 * lists and to job flags that JobList shows. A second test flags reports left uploading too long
 * and sends them again. All tests read and change the jobs in Repository.getInstance() storage
 * directly, so the screens and the tests share that state.
 */
package com.priverix.pololink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.model.Report;
import com.priverix.pololink.utils.JsonHttpReader;
import com.priverix.pololink.utils.PoloUtils;
import com.priverix.pololink.utils.Repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReportsTest extends AppTest {

	/**
	 * Prefix that the grid adapter's items carry: each item is this string plus a photo file name,
	 * as the check of item 1 shows.
	 */
	static final String PHOTOS = "http://fieldagent.example/photos/";

	/** The reports of the seeded job 106, as Job's reports button opens them. */
	private UpdateReports openReportsOfJob106() throws Exception {
		signIn("7", "1234");
		storeJobsOf("7");
		// UpdateReports takes the job's position in the stored list as selectedJob, not its id, so
		// the loop looks that position up. The loop has no bound, so it ends in
		// IndexOutOfBoundsException if job 106 was not stored.
		int index = 0;
		while (Repository.getInstance().getStorage().getJobs().get(index).getId() != 106L) {
			index++;
		}
		final UpdateReports reports = start(new Intent(app, UpdateReports.class).putExtra("selectedJob", index));
		// The condition is exactly one row, the seeded report, so callers can read row 0 and item
		// 0 once this returns.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) reports.findViewById(R.id.reportList)).getAdapter().getCount() == 1;
			}
		});
		return reports;
	}

	private UpdateReportDetails openSeededReport() throws Exception {
		UpdateReports reports = openReportsOfJob106();
		((ListView) reports.findViewById(R.id.reportList)).performItemClick(null, 0, 0);
		// nextStarted gives the intent the row click launched; starting it opens the details of
		// that report.
		final UpdateReportDetails details = start(nextStarted(reports));
		// The grid count of 2 matches the two photos of the seeded report, so position 1 exists
		// for the gallery test.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((GridView) details.findViewById(R.id.gridViewReportPictures)).getAdapter().getCount() == 2;
			}
		});
		return details;
	}

	/**
	 * Feeds the animation two frames, at 0 and at 10000 ms. When the animation takes its start
	 * from the first frame, this runs it through to its end state, provided it lasts under ten
	 * seconds, before the test looks at the view.
	 */
	private static void finish(Animation animation) {
		animation.getTransformation(0, new Transformation());
		animation.getTransformation(10000, new Transformation());
	}

	@Test
	public void reportsComeFromTheServerAndTheLegendToggles() throws Exception {
		UpdateReports reports = openReportsOfJob106();
		// With one report listed, the empty-list message stays hidden.
		assertEquals(View.GONE, reports.findViewById(R.id.youDontHaveReports).getVisibility());
		Report report = (Report) ((ListView) reports.findViewById(R.id.reportList)).getAdapter().getItem(0);
		// 301 is the remote id of the seeded report, and isFromServer marks it as downloaded
		// rather than made on the device.
		assertEquals(Long.valueOf(301), report.getRemoteReportId());
		assertTrue(report.isFromServer());

		View legend = reports.findViewById(R.id.legendLayout);
		assertEquals(View.GONE, legend.getVisibility());
		// The legend is toggled from the options menu; the first click shows it and starts an
		// animation.
		shadowOf(reports).clickMenuItem(R.id.legend);
		assertEquals(View.VISIBLE, legend.getVisibility());
		finish(legend.getAnimation());
		// After the show animation ends, the legend's height is wrap_content, so it takes the size
		// of its content.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, legend.getLayoutParams().height);
		shadowOf(reports).clickMenuItem(R.id.legend);
		finish(legend.getAnimation());
		// The legend reads GONE once the second toggle's animation has run, which is why finish
		// comes before this check.
		assertEquals(View.GONE, legend.getVisibility());

		// A null result for the reports call keeps the list as it was, still with one row.
		reports.continueNext(null, JsonHttpReader.GET_REPORTS_FOR_JOB);
		assertEquals(1, ((ListView) reports.findViewById(R.id.reportList)).getAdapter().getCount());
	}

	@Test
	public void reportDetailsShowCommentInstructionsAndPhotos() throws Exception {
		UpdateReportDetails details = openSeededReport();
		assertEquals("Nobody came in or out between 9 and 5", ((TextView) details.findViewById(R.id.agentComment)).getText().toString());
		// The instructions block shows because the seeded report has instructions; the comment and
		// instruction texts come from the downloaded report.
		assertEquals(View.VISIBLE, details.findViewById(R.id.agentInstructionLayout).getVisibility());
		assertEquals("Stay in the car", ((TextView) details.findViewById(R.id.agentInstructions)).getText().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.gridViewReportPictures).getVisibility());
		// With photos present, the grid shows and the no-photos text is hidden.
		assertEquals(View.GONE, details.findViewById(R.id.noPhotos).getVisibility());
		// Grid items are the photo URLs as strings, in the report's order, so position 1 is the
		// second photo, site2.png.
		assertEquals(PHOTOS + "site2.png", ((GridView) details.findViewById(R.id.gridViewReportPictures)).getAdapter().getItem(1));

		// A null result for the single-report call writes the error text into the no-photos view.
		details.continueNext(null, JsonHttpReader.GET_REPORT_FOR_A_JOB);
		assertEquals(string(R.string.errorHappened), ((TextView) details.findViewById(R.id.noPhotos)).getText().toString());
	}

	@Test
	public void galleryShowsTheTappedPhotoAndATapMovesOn() throws Exception {
		UpdateReportDetails details = openSeededReport();
		((GridView) details.findViewById(R.id.gridViewReportPictures)).performItemClick(null, 1, 1);
		// Position 1 opens Gallery on site2.png, which is 48 pixels wide, so the first wait ends
		// when that photo shows.
		final Gallery gallery = start(nextStarted(details));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shownWidth(gallery) == 48;
			}
		});
		// A tap on the image moves on from position 1 to the other seeded photo, site1.png, which
		// is 64 pixels wide.
		gallery.findViewById(R.id.galleryImage).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shownWidth(gallery) == 64;
			}
		});
	}

	/** Width of the photo on screen: the seeded site1.png is 64 pixels wide, site2.png 48. */
	private static int shownWidth(Gallery gallery) {
		Drawable shown = ((ImageView) gallery.findViewById(R.id.galleryImage)).getDrawable();
		// A view with no drawable yet, or with a drawable that is not a bitmap, gives 0, so a wait
		// condition stays false until the photo is loaded.
		return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : 0;
	}

	@Test
	public void newReportMakesAPdfReachesTheServerAndMarksTheJobSubmitted() throws Exception {
		signIn("8", "5678");
		storeJobsOf("8");
		// selectedJob 0 is the first stored job of agent "8", the one later checked as job 201.
		Job job = start(new Intent(app, Job.class).putExtra("selectedJob", 0));
		job.findViewById(R.id.insertReportBtn).performClick();
		InsertReport insert = start(nextStarted(job));
		// Submitting before a photo and a comment are given only raises the all-fields-required
		// toast.
		insert.findViewById(R.id.submitReportBtn).performClick();
		assertEquals(string(R.string.allFieldsAreRequired), ShadowToast.getTextOfLatestToast());

		insert.findViewById(R.id.addPhotoBtn).performClick();
		// The add-photo button starts a content picker. The test answers it with a file URI of
		// site1.png, resolved against the working directory the tests run from.
		Intent pick = nextStarted(insert);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File photo = new File("stubs/server/site1.png");
		shadowOf(insert).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo.getAbsoluteFile())));
		assertEquals(string(R.string.photosAdded, 1), ((TextView) insert.findViewById(R.id.photoCount)).getText().toString());
		((EditText) insert.findViewById(R.id.reportComment)).setText("Demand served to the owner");
		// With one photo and a comment, the second submit goes through.
		insert.findViewById(R.id.submitReportBtn).performClick();

		// The report is read from storage as the first report of the first job, the one just made.
		final JobDetails job201 = Repository.getInstance().getStorage().getJobs().get(0);
		final Report report = job201.getReports().get(0);
		// The PDF path points at a non-empty file written during submit, and the chooser that
		// follows is how that PDF is offered.
		assertTrue(new File(report.getPdfReportPath()).length() > 0);
		assertEquals(Intent.ACTION_CHOOSER, nextStarted(insert).getAction());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted under the report's notification id holds a pending intent; its
		// saved intent opens UpdateReportDetails for this report at the end of the test.
		Intent uploading = shadowOf(shadowOf(notifications).getNotification(report.getNotificationId()).contentIntent).getSavedIntent();
		// The upload finishes after submit returns, so the test waits for the report's sent flag.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return report.isSended();
			}
		});
		// Once the report is sent, the job counts as submitted: activeReportSent is set and
		// activeReport is cleared.
		assertTrue(job201.getActiveReportSent() && !job201.getActiveReport());
		// The server's copy, looked up by the remote id the upload gave the report, holds the
		// comment and the one photo.
		JSONObject stored = server("getReport&reportId=" + report.getRemoteReportId()).getJSONObject(0);
		assertEquals("Demand served to the owner", stored.getString("descriptionData"));
		assertEquals(1, stored.getJSONArray("images").length());

		UpdateReportDetails details = start(uploading);
		assertEquals("Demand served to the owner", ((TextView) details.findViewById(R.id.agentComment)).getText().toString());
		// Without the send flag the PDF is only offered for e-mail, from any screen.
		PoloUtils.generatePDF(report, job201, details, false);
		// generatePDF with false starts a chooser from the screen passed in, here the details
		// screen.
		assertEquals(Intent.ACTION_CHOOSER, nextStarted(details).getAction());
		JobList jobList = start(new Intent(app, JobList.class));
		// The JobList row of job 201 shows the submitted status text.
		assertTrue(JobListTest.rowStatus(jobList, JobListTest.shownIds(jobList).indexOf(201L)).contains(string(R.string.updateSubmitedText)));
	}

	@Test
	public void reportsStuckUploadingOverFifteenMinutesAreSentAgain() throws Exception {
		signIn("8", "5678");
		storeJobsOf("8");
		// The job at position 1 gets two reports, one dated 16 and one dated 15 minutes back, both
		// marked uploading.
		JobDetails job = Repository.getInstance().getStorage().getJobs().get(1);
		final Report stuck = uploading(job, 16, "Sent late");
		Report recent = uploading(job, 15, "Still uploading");
		JobList jobList = start(new Intent(app, JobList.class));
		// Each date is taken from the clock when the report is made, so both are a few
		// milliseconds older by this check. The test therefore puts the cutoff between 15 and 16
		// minutes, not at an exact millisecond: the older report moves from uploading to error,
		// and the newer one is left as it is.
		PoloUtils.checkUnsentReports(jobList);
		assertTrue(stuck.isErrorDuringSending() && !stuck.isUploading());
		assertTrue(recent.isUploading() && !recent.isErrorDuringSending());
		// Submitting all unsent reports picks up the errored one and marks it uploading again.
		PoloUtils.submitAllUnsentReports(jobList);
		assertTrue(stuck.isUploading());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stuck.isSended();
			}
		});
		// The resent report counts as stored when the server's list for the job holds its remote
		// id under descriptionID.
		JSONArray listed = server("getReports&jobId=" + job.getId());
		boolean found = false;
		for (int i = 0; i < listed.length(); i++) {
			found |= listed.getJSONObject(i).getLong("descriptionID") == stuck.getRemoteReportId();
		}
		assertTrue(found);
		// The newer report, still marked uploading, was not sent by that pass.
		assertFalse(recent.isSended());
	}

	/**
	 * Builds a report with no files, a random UUID and a date minutesAgo back. 60000L makes the
	 * product a long, so 16 gives 960000 ms without int arithmetic.
	 */
	private Report uploading(JobDetails job, int minutesAgo, String comment) {
		Report report = new Report(comment, new ArrayList<String>(), new Date(System.currentTimeMillis() - minutesAgo * 60000L),
				UUID.randomUUID(), "");
		report.setUploading(true);
		// minutesAgo doubles as the notification id, which gives the two test reports distinct
		// ids, 16 and 15.
		report.setNotificationId(minutesAgo);
		job.getReports().add(report);
		return report;
	}
}
