/*
 * Static helpers that move job and report data between server JSON, the shared Repository storage
 * and the device. The parsers turn server JSON arrays into JobDetails and Report objects. The
 * mutators change flags on stored jobs and reports (uploading, errorDuringSending, sended, active)
 * and then persist with Repository.getInstance().save(context). The upload paths start a
 * JsonHttpReader and post an ongoing notification keyed by the report's notification id.
 * parseServerResponseResult handles an upload reply, marks the matching report sent and replaces
 * that notification under the same id. Other helpers write a PDF of a report, offer it by email,
 * and set header colors and button state from the job flags.
 */
package com.priverix.pololink.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Patterns;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.priverix.pololink.InsertReport;
import com.priverix.pololink.Login;
import com.priverix.pololink.R;
import com.priverix.pololink.UpdateReportDetails;
import com.priverix.pololink.interfaces.Flow;
import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.model.Report;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, and every method is static, so all shared state lives in the Repository singleton
 * or in the objects passed in.
 */
public class PoloUtils {
	/**
	 * Method which shortening description
	 * @param description - job description
	 * @return description
	 */
	public static String makeShortDescription(String description){
		// Text longer than 30 characters is cut to its first 30 plus "...", so the result is at
		// most 33 characters; a 45-character description returns 33. A null description throws
		// NullPointerException here.
		if (description.length()>30){
			return description.substring(0, 30) + "...";
		}else {
			return description;
		}
	}
	
	/**
	 * Method which shorten title
	 * @param title - job title
	 * @return title
	 */
	public static String shortenTitle(String title){
		// Same rule as makeShortDescription with a limit of 20: a 28-character title becomes its
		// first 20 characters plus "...", 23 in all.
		if (title.length()>20){
			return title.substring(0, 20) + "...";
		}else {
			return title;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public static ArrayList<JobDetails> parseJobs(JSONArray jArray)
			throws JSONException {
		// Dates are read only at day precision in the pattern yyyy-MM-dd, so each parsed Date is
		// midnight in the device's default time zone.
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		ArrayList<JobDetails> jobs = new ArrayList<JobDetails>();
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject oneMainElement = jArray.getJSONObject(i);
			int activeReportInt = oneMainElement.getInt("amActive");
			if (activeReportInt == 0) {
				continue;
			}
			// getLong and getString throw JSONException when a key is missing, and that aborts the
			// parse of the whole array because the method rethrows it.
			Long jobId = oneMainElement.getLong("jobID");
			String jobMatter = oneMainElement.getString("jobMatter");
			String jobType = oneMainElement.getString("jobType");
			String jobState = oneMainElement.getString("jobState");
			String jobClient = oneMainElement.getString("jobClient");
			String jobServed = oneMainElement.getString("jobServed");
			String jobStatus = oneMainElement.getString("jobStatus");
			Date jobRecieved = null;
			Date jobUploaded = null;
			Date jobLastDate = null;
			Date jobReminderDate = null;

			String dateRecived = oneMainElement.getString("jobReceived");
			String dateUploaded = oneMainElement.getString("jobUpdated");
			String dateLastDate = oneMainElement.getString("jobLastDate");
			String dateReminderDate = oneMainElement
					.getString("jobReminderDate");
			
			// org.json's getString returns the text "null" for a JSON null, which is why that
			// literal and the empty string both become a null Date. All four dates share one try,
			// so a ParseException on one leaves it and every later date null, earlier ones keep
			// their values, and the job is still built.
			try {
				jobRecieved = dateRecived != null
						&& !dateRecived.equals("")
						&& !dateRecived.equals("null") ? dateFormater
						.parse(dateRecived) : null;
						jobUploaded = dateUploaded != null
								&& !dateUploaded.equals("")
								&& !dateUploaded.equals("null") ? dateFormater
										.parse(dateUploaded) : null;
										jobLastDate = dateLastDate != null
												&& !dateLastDate.equals("")
												&& !dateLastDate.equals("null") ? dateFormater
														.parse(dateLastDate) : null;
														jobReminderDate = dateReminderDate != null
																&& !dateReminderDate.equals("")
																&& !dateReminderDate.equals("null") ? dateFormater
																		.parse(dateReminderDate) : null;

			} catch (ParseException e) {
				Log.e("parse_dates_error", e.toString());
			}
			String jobInstructions = oneMainElement.getString("jobInstruction");
			String jobNotes = oneMainElement.getString("jobNotes");
			String jobSendCCEmails = oneMainElement.getString("jobsSendCCemails");
			Boolean activeReport = activeReportInt == 1 ? true : false;
			String agentInstructions = oneMainElement.getString("agentInstructions");

			JobDetails job = new JobDetails(jobId, jobMatter, jobType, jobState,
					jobClient, jobRecieved, jobUploaded, jobServed, jobStatus, jobInstructions, 
					jobNotes, jobLastDate, jobReminderDate, jobSendCCEmails, activeReport, agentInstructions);
			jobs.add(job);
		}
		return jobs;
	}

	public static JobDetails parseJob(JSONObject oneMainElement)
			throws JSONException {
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		oneMainElement.getInt("amActive");
		Long jobId = oneMainElement.getLong("jobID");
		String jobMatter = oneMainElement.getString("jobMatter");
		String jobType = oneMainElement.getString("jobType");
		String jobState = oneMainElement.getString("jobState");
		String jobClient = oneMainElement.getString("jobClient");
		String jobServed = oneMainElement.getString("jobServed");
		String jobStatus = oneMainElement.getString("jobStatus");
		Date jobRecieved = null;
		Date jobUploaded = null;
		Date jobLastDate = null;
		Date jobReminderDate = null;
		String dateRecived = oneMainElement.getString("jobReceived");
		String dateUploaded = oneMainElement.getString("jobUpdated");
		String dateLastDate = oneMainElement.getString("jobLastDate");
		String dateReminderDate = oneMainElement.getString("jobReminderDate");
		try {
			jobRecieved = dateRecived != null && !dateRecived.equals("")
					&& !dateRecived.equals("null") ? dateFormater
					.parse(dateRecived) : null;
					jobUploaded = dateUploaded != null
							&& !dateUploaded.equals("")
							&& !dateUploaded.equals("null") ? dateFormater
									.parse(dateUploaded) : null;
									jobLastDate = dateLastDate != null
											&& !dateLastDate.equals("")
											&& !dateLastDate.equals("null") ? dateFormater
													.parse(dateLastDate) : null;
															jobReminderDate = dateReminderDate != null
																	&& !dateReminderDate.equals("")
																	&& !dateReminderDate.equals("null") ? dateFormater
																			.parse(dateReminderDate) : null;
		} catch (ParseException e) {
			Log.e("parse_dates_error", e.toString());
		}
		String jobInstructions = oneMainElement.getString("jobInstruction");
		String jobNotes = oneMainElement.getString("jobNotes");
		String jobSendCCEmails = oneMainElement.getString("jobsSendCCemails");
		Boolean activeReport = true;

		String agentInstructions = oneMainElement.getString("agentInstructions");
		
		JobDetails job = new JobDetails(jobId, jobMatter, jobType, jobState,
				jobClient, jobRecieved, jobUploaded, jobServed, jobStatus, jobInstructions,
				jobNotes, jobLastDate, jobReminderDate, jobSendCCEmails, activeReport, agentInstructions);
		return job;
	}

	/**
	 * Looks for the stored job with this id, then for its report whose local id text equals uuid.
	 * It marks that report sent, stamps it with the current time, stores the server id, clears
	 * uploading and flips the job from active to sent. It then saves and swaps the uploading
	 * notification for the success one. Returns false, with nothing saved, when no job or report
	 * matches.
	 */
	public static boolean saveServerResponseForReport(Long serverReportId,
			Long jobId, String uuid, Context context) {
		boolean result = false;
		// The labeled break ends both loops at the first matching report, so save and the
		// notification run at most once per call.
		root: 
			for (JobDetails jobDetails : Repository.getInstance().getStorage().getJobs()) {
				if (jobDetails.getId().equals(jobId)) {
					for (Report report : jobDetails.getReports()) {
						// The comparison uses the local id's toString, so uuid must equal that
						// exact text, and an empty local id never matches.
						if (report.getLocaleReportId() != null && !report.getLocaleReportId().toString().equals("") && report.getLocaleReportId().toString().equals(uuid)) {
							report.setSended(true);
							report.setDate(new Date());
							report.setRemoteReportId(serverReportId);
							report.setUploading(false);
							result = true;
							// These two flags decide what setHeaderColor and enableDisableButton
							// show for the job from then on.
							jobDetails.setActiveReportSent(true);
							jobDetails.setActiveReport(false);
							Repository.getInstance().save(context);
							PoloUtils.successNotification(report, context, jobDetails);
							break root;
						}
					}
				}
			}

		return result;
	}

	public static void parseServerResponseResult(JSONArray jArray,
			Context context) throws JSONException {
		// Only the first element is read; an empty array throws JSONException.
		JSONObject oneMainElement = jArray.getJSONObject(0);
		if (oneMainElement.has("status")) {
			int status = oneMainElement.getInt("status");
			// Status 0 or a missing status key shows the error toast, status 1 records the ids,
			// and any other status does nothing.
			if (status == 0) {
				Toast.makeText(context, R.string.errorHappened,
						Toast.LENGTH_SHORT).show();
			} else if (status == 1) {
				// A missing reportId, jobId or localReportId key throws JSONException out of the
				// method. The boolean from saveServerResponseForReport is ignored, so an unmatched
				// reply has no visible effect.
				Long serverReportId = oneMainElement.getLong("reportId");
				Long jobId = oneMainElement.getLong("jobId");
				String localeReportId = oneMainElement.getString("localReportId");
				PoloUtils
						.saveServerResponseForReport(serverReportId, jobId, localeReportId, context);
			}
		} else {
			Toast.makeText(context, R.string.errorHappened, Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Builds summary reports from date, id and agent only. Unlike parseReportDetails, it leaves
	 * the full-download flag unset.
	 */
	@SuppressLint("SimpleDateFormat")
	public static ArrayList<Report> parseReports(JSONArray jArray)
			throws JSONException {
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		ArrayList<Report> reports = new ArrayList<Report>();
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject oneMainElement = jArray.getJSONObject(i);
			String agentIdString = oneMainElement.getString("agentID");
			String reportIdString = oneMainElement.getString("descriptionID");
			String dateRecived = oneMainElement.getString("descriptionDate");
			Long agentId = null;
			Long reportId = null;
			Date reportDate = null;
			try {
				// Long.valueOf throws NumberFormatException on non-numeric text such as "12a". The
				// ParseException handler does not catch that, so it leaves the method.
				agentId = agentIdString != null && !agentIdString.equals("")
						&& !agentIdString.equals("null") ? Long
				.valueOf(agentIdString) : null;
						reportId = reportIdString != null
								&& !reportIdString.equals("")
								&& !reportIdString.equals("null") ? Long
										.valueOf(reportIdString) : null;
										reportDate = dateRecived != null
												&& !dateRecived.equals("")
												&& !dateRecived.equals("null") ? dateFormater
														.parse(dateRecived) : null;
			} catch (ParseException e) {
				Log.e("parse_dates_error", e.toString());
			}

			Report report = new Report(reportDate, reportId, agentId, true);

			reports.add(report);
		}
		return reports;
	}

	@SuppressLint("SimpleDateFormat")
	public static Report parseReportDetails(JSONArray jArray)
			throws JSONException {
		// Reads only the first element, so an empty array throws JSONException.
		JSONObject oneMainElement = jArray.getJSONObject(0);
		List<String> images = new ArrayList<String>();
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		Date reportDate = null;
		Long agentId = null;
		Long reportId = null;
		String reportComment = oneMainElement.getString("descriptionData");
		String agentIdString = oneMainElement.getString("agentID");
		// agentInstructions is optional and defaults to an empty string, while every other key is
		// required and throws when missing.
		String agentInstructions = oneMainElement.has("agentInstructions") ? oneMainElement.getString("agentInstructions") : "";
		String dateRecived = oneMainElement.getString("descriptionDate");
		String reportIdString = oneMainElement.getString("descriptionID");
		JSONArray imagesJson = oneMainElement.getJSONArray("images");
		for (int i = 0; i < imagesJson.length(); i++) {
			// Each image entry is stored as its text form, whatever its JSON type.
			images.add(imagesJson.get(i).toString());
		}

		try {
			agentId = agentIdString != null && !agentIdString.equals("")
					&& !agentIdString.equals("null") ? Long
			.valueOf(agentIdString) : null;
					reportId = reportIdString != null
							&& !reportIdString.equals("")
							&& !reportIdString.equals("null") ? Long
									.valueOf(reportIdString) : null;
									reportDate = dateRecived != null
											&& !dateRecived.equals("")
											&& !dateRecived.equals("null") ? dateFormater
													.parse(dateRecived) : null;
		} catch (ParseException e) {
			Log.e("parse_dates_error", e.toString());
		}
		Report report = new Report(reportDate, reportId, reportComment, images, agentInstructions,
				agentId, true);
		// Marks the report as holding full details, which parseReports never does.
		report.setFullDownload(true);
		return report;
	}

	/**
	 * Collects the closed job ids first, then removes each stored job whose id is among them. It
	 * saves only when at least one job was removed and returns whether any was.
	 */
	public static boolean parseClosedJobs(JSONArray jArray, Context context)
			throws JSONException {
		boolean someChanges = false;
		ArrayList<Long> closedJobs = new ArrayList<Long>();
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject oneMainElement = jArray.getJSONObject(i);
			Long jobId = oneMainElement.getLong("jobID");
			closedJobs.add(jobId);
		}
		Iterator<JobDetails> it = Repository.getInstance().getStorage().getJobs().iterator();
		while(it.hasNext()) {
			JobDetails job = it.next();
			// contains compares with Long.equals, so ids must match by value. Each check scans the
			// whole list, so the cost is stored jobs times closed ids.
			if(closedJobs.contains(job.getId())){
				// Removal goes through the iterator; removing from the list directly while
				// iterating would throw ConcurrentModificationException.
				it.remove();
				someChanges = true;
			}
		}
			if (someChanges) {
				Repository.getInstance().save(context);
			}
		return someChanges;
	}

	/**
	 * Leaves the report unsent and flagged as failed, which is exactly the state
	 * submitAllUnsentReports selects for a retry.
	 */
	public static void saveReportAsNotSent(Report report, Context context) {
		report.setUploading(false);
		report.setErrorDuringSending(true);
		Repository.getInstance().save(context);
		
	}
	
	/**
	 * True only when the first element has a status key equal to 1. An empty array throws
	 * JSONException.
	 */
	public static boolean checkIfReportIsSubmited(JSONArray jArray, Context context) throws JSONException{
		boolean result = false;
		JSONObject oneMainElement = jArray.getJSONObject(0);
		if (oneMainElement.has("status")) {
			int status = oneMainElement.getInt("status");
			if (status == 1) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Drops every report already marked sent from this job's list and saves only when something
	 * was removed.
	 */
	public static boolean deleteLocalSentReportsForJob(JobDetails job, Context context) {
		boolean changes = false;
			Iterator<Report> it = job.getReports().iterator();
			while (it.hasNext()) {
				Report report = it.next();
				if(report.isSended()){
					changes = true;
					it.remove();
					
				}
			}
			if (changes) {
				Repository.getInstance().save(context);
			}
		
		return changes;
	}

	/**
	 * Removes null entries from the stored job list and saves only if there were any.
	 */
	public static boolean deleteNullJobs(Context context) {
		boolean changes = false;
		Iterator<JobDetails> it = Repository.getInstance().getStorage().getJobs().iterator();
		while (it.hasNext()) {
			JobDetails jobDetails = it.next();
			if (jobDetails == null) {
				changes = true;
				it.remove();
			}
		}
		if (changes) {
			Repository.getInstance().save(context);
		}
		return changes;
	}

	public static void downloadAllClosedJobs(Flow activity) {
		// The [1] placeholder in the query is replaced by the stored user id. The Flow is also
		// cast to Context, so the caller must be both.
		JsonHttpReader readerClosedJobs = new JsonHttpReader(activity,
				JsonHttpReader.GET_ALL_CLOSED_JOBS);
		readerClosedJobs
				.execute("https://portal.example/secure/api/index.php?action=getClosedJobs&agentId=[1]"
						.replace(
								"[1]",
								PreferenceManager.getInstance(
										(Context) activity).getUserId()));
	}

	public static void submitAllUnsentReports(Flow activity) {
		boolean changes = false;
		for (JobDetails job : Repository.getInstance().getStorage().getJobs()) {
			for(Report report : job.getReports()){
				// Only reports that are unsent and flagged as failed are retried. Switching them
				// to uploading before submitting keeps chechIfSomeReportIsUploading true and lets
				// checkUnsentReports time them out again.
				if (!report.isSended() && report.isErrorDuringSending()) {
					changes = true;
					report.setErrorDuringSending(false);
					report.setUploading(true);
					submitReport(activity, report, job);
				}
			}
			
		}
		
		// One save after the loop covers all changed reports.
		if (changes) {
			Repository.getInstance().save((Context) activity);
		}
	}

	/**
	 * Uploads the report to the server and shows its uploading notification.
	 */
	public static void submitReport(Flow activity, Report report, JobDetails job) {
		// The report and job are attached before execute is called. The notification is posted
		// right after execute, without waiting for the upload, and tapping it opens
		// UpdateReportDetails.
		JsonHttpReader submitReport = new JsonHttpReader(activity, JsonHttpReader.SUBMIT_REPORT);
		submitReport.setReportAndJobDetails(report, job);
		submitReport.execute("https://portal.example/secure/api/index.php?action=insertReport");
		PoloUtils.sendReportNotification(report, (Context) activity, UpdateReportDetails.class, job);
	}

	public static void setHeaderColor(JobDetails jobDetails, Activity activity) {
		 LinearLayout ll = (LinearLayout)activity.findViewById(R.id.jobHeaderLayout);
         // The active flag is checked before the sent flag, so a job with both set gets the first
         // color. A job with neither gets the third.
         if (jobDetails.getActiveReport()){
             ll.setBackgroundColor(Color.parseColor("#ed8c8c"));
         }else if(jobDetails.getActiveReportSent()){
             ll.setBackgroundColor(Color.parseColor("#9eed8c"));
         }else{
             ll.setBackgroundColor(Color.parseColor("#c8c8c8"));
         }
	}

	public final static boolean isValidEmail(CharSequence target) {
	    // A null target is invalid. Otherwise the whole sequence must match the platform's email
	    // address pattern.
	    return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	public static void enableDisableButton(Button submitBtn, JobDetails jobDetails) {
		// Any report that is uploading or failed disables the button. Otherwise it is enabled only
		// when the job has an active report; sent and inactive jobs both get the disabled
		// drawable.
		boolean isUploadingSomeReport = chechIfSomeReportIsUploading(jobDetails);
		if (jobDetails.getActiveReport() && !isUploadingSomeReport) {
			submitBtn.setEnabled(true);
		}else if (isUploadingSomeReport){
			submitBtn.setEnabled(false);
			submitBtn.setBackgroundResource(R.drawable.disabled_button_style);
		}else if(jobDetails.getActiveReportSent()){
			submitBtn.setEnabled(false);
			submitBtn.setBackgroundResource(R.drawable.disabled_button_style);
		}else{
			submitBtn.setEnabled(false);
			submitBtn.setBackgroundResource(R.drawable.disabled_button_style);
		}
		
	}

	/**
	 * A failed report counts as uploading here too, so a job with a failed upload keeps its submit
	 * button disabled until the retry path clears the flag. The loop does not stop early; the
	 * result is the same either way.
	 */
	private static boolean chechIfSomeReportIsUploading(JobDetails jobDetails) {
		boolean uploadingReport = false;
		for(Report report : jobDetails.getReports()){
			if (report.isUploading() || report.isErrorDuringSending()) {
				uploadingReport = true;
			}
		}
		return uploadingReport;
	}

	public static int minutesDiff(Date earlierDate, Date laterDate) {
		// Either date being null yields 0 minutes.
		if( earlierDate == null || laterDate == null ) return 0;
		// Each time is floored to whole minutes before subtracting, so the result counts minute
		// boundaries crossed. For example, 59,999 ms to 60,000 ms gives 1 - 0 = 1, while 0 ms to
		// 59,999 ms gives 0.
		return (int) ((laterDate.getTime()/60000) - (earlierDate.getTime()/60000));
	}

	public static void checkUnsentReports(Flow activity) {
		Date dateNow = new Date();
		boolean changes = false;
		for (JobDetails job : Repository.getInstance().getStorage().getJobs()) {
			for(Report report : job.getReports()){
				if (report.isUploading()) {
					// A report still uploading more than 15 minutes after its date becomes failed.
					// At exactly 15 minutes it stays uploading, at 16 it is flagged. A null date
					// gives 0, so such a report is never timed out.
					if ( PoloUtils.minutesDiff(report.getDate(),dateNow) > 15) {
						report.setUploading(false);
						report.setErrorDuringSending(true);
						changes = true;
					}
				}
			}
		}
		// Saves once, and only if at least one report was timed out.
		if (changes) {
			Repository.getInstance().save((Context) activity);
		}
		
	}

	/**
	 * Posts an ongoing "uploading" notification under the report's notification id, which
	 * successNotification and unsuccessNotification later reuse to replace it. Tapping it opens
	 * activityClass with the job and report indexes.
	 */
	public static void sendReportNotification(Report report, Context context,
			Class<?> activityClass, JobDetails jobDetails) {
		Intent intent = new Intent(context, activityClass);
		// The job's position in the stored jobs and the report's position in its job's list are
		// passed as ints, the indexes UpdateReportDetails reads. The report's is -1 when it is not
		// in the list.
		intent.putExtra("selectedJob", Repository.getInstance().getStorage().getJobs().indexOf(jobDetails));
		intent.putExtra("selectedReport", jobDetails.getReports().indexOf(report));
		// The notification id is the request code, so each report's notification keeps its own
		// PendingIntent and extras.
		PendingIntent pIntent = PendingIntent.getActivity(context, report.getNotificationId(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification noti = new NotificationCompat.Builder(context)
				.setContentTitle(
						context.getString(R.string.notificationTitleSendingReport) + " "
								+ jobDetails.getJobMatter())
				.setContentText(
						context.getString(R.string.notificationStatusUploading))
				.setSmallIcon(R.drawable.uploading_white)
				.setContentIntent(pIntent).build();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// FLAG_NO_CLEAR stops the user from swiping the notification away, so it stays until
		// something cancels or replaces that id.
		noti.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(report.getNotificationId(), noti);

		
	}

	public static void hideNotification(Report report, Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the notification with this report's id; other reports' notifications are
		// untouched.
		notificationManager.cancel(report.getNotificationId());
	}

	/**
	 * Clears the uploading notification and posts a dismissible "sent" notification under the same
	 * id. FLAG_NO_CLEAR is not set on it, and FLAG_ONLY_ALERT_ONCE keeps later updates to that id
	 * from sounding again.
	 */
	public static void successNotification(Report report, Context context,
			JobDetails jobDetails) {
		PoloUtils.hideNotification(report, context);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(report.getNotificationId());
		Notification noti = new NotificationCompat.Builder(context)
				.setContentTitle(
						context.getString(R.string.notificationTitleReportSent)
								+ " " + jobDetails.getJobMatter())
				.setContentText(
						context.getString(R.string.notificationStatusUpdateSubmitted))
				.setSmallIcon(R.drawable.from_user_white).build();
		noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notificationManager.notify(report.getNotificationId(), noti);

	}

	/**
	 * Same replacement as successNotification, with error text and icon, so a failed upload also
	 * leaves a notification the user can dismiss.
	 */
	public static void unsuccessNotification(Report report, Context context,
			JobDetails jobDetails) {
		PoloUtils.hideNotification(report, context);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(report.getNotificationId());
		Notification noti = new NotificationCompat.Builder(context)
				.setContentTitle(
						context.getString(R.string.notificationTitleReportNotSent) + " "
								+ jobDetails.getJobMatter())
				.setContentText(
						context.getString(R.string.notificationStatusErrorHappend))
				.setSmallIcon(R.drawable.error_sending_white).build();
		noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notificationManager.notify(report.getNotificationId(), noti);

	}
	
	public static void newJobNotification(JobDetails jobDetails, Context context){
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = new NotificationCompat.Builder(context)
		.setContentTitle(
				"You have a new job")
		.setContentText(jobDetails.getJobMatter())
		.setSmallIcon(R.drawable.ic_launcher).build();
		// Each new-job notification gets a random id in [0, Integer.MAX_VALUE), so they do not
		// replace one another, though two could share an id by chance.
		Random generator = new Random();
		noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notificationManager.notify(generator.nextInt(Integer.MAX_VALUE), noti);
	}

	// paths without a scheme are turned into file URIs
	public static String parseImageURL(String url) {
		if (!url.startsWith("http")) {
			url = "file://" + url;
		}
		return url;
	}
	
	/**
	 * Method which redirect user to login if there is 
	 * problem with registration id
	 * 
	 * @param context
	 */
	public static void redirectToLogin(Context context){
		// Login opens only when the stored registration flag is false; otherwise nothing happens.
		if(!PreferenceManager.getInstance(context).isRegistered()){
			Intent intent = new Intent(context, Login.class);
			context.startActivity(intent);
		}
	}
	
	public static boolean deleteNotActiveJobs(Context context) throws JSONException {
		boolean someChanges = false;
		Iterator<JobDetails> it = Repository.getInstance().getStorage().getJobs().iterator();
		while(it.hasNext()) {
			JobDetails job = it.next();
			// Keeps only jobs that have an active report or an already sent one, removing the rest
			// through the iterator, and saves only if something was removed.
			if(!job.getActiveReport() && !job.getActiveReportSent()){
				it.remove();
				someChanges = true;
			}
		}
			if (someChanges) {
				Repository.getInstance().save(context);
			}
		return someChanges;
	}

	@SuppressLint("ShowToast")
	public static void generatePDF(Report report, JobDetails jobDetails,
			Context context, boolean sendReportToServer) {
		// Writes a PDF with a logo or title, date, job name and matter, then the report's images.
		// It offers the file by email, and in the finally block optionally hands the report to the
		// server whether or not the PDF succeeded.
		Font fontHelvetica20Bold = new Font(Font.FontFamily.HELVETICA, 20, Font.BOLD);
		Font fontHelvetica12Normal = new Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL);
		Document document = new Document();
		FileOutputStream fileout = null;
		Image logoImage = null;
		try {
			 logoImage = PoloUtils.getImageFromDrowable(context, R.drawable.logo_new);
		} catch (BadElementException e1) {
			e1.printStackTrace();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			// Creates the output folder on external storage on first use.
			File folder = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "SampleAgencyReportPDF");
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// The name ends with the current epoch milliseconds plus ".pdf", so each call writes a
			// new file rather than overwriting an earlier one.
			File f = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "SampleAgencyReportPDF" + File.separator
					+ "sampleAgency_report_"
					+ (new Date()).getTime() + ".pdf");
			// The path is stored on the report and saved before any content is written.
			report.setPdfReportPath(f.getAbsolutePath());
			Repository.getInstance().save(context);
			fileout = new FileOutputStream(f);
			// The writer must be attached before document.open for the content to reach fileout.
			PdfWriter.getInstance(document, fileout);
			document.addAuthor("Sample Agency");
			document.addTitle("Sample Agency");
			document.open();
			
			Chunk chunk = new Chunk();
			// The preface is centered with 50 points of space above and below.
			Paragraph preface = new Paragraph(chunk);
			preface.setAlignment(Paragraph.ALIGN_CENTER);
			preface.setSpacingAfter(50);
			preface.setSpacingBefore(50);
			
			if (logoImage != null) {
				document.add(logoImage);
			}else{
				preface.add(new Paragraph("SAMPLE AGENCY", fontHelvetica20Bold));
				PoloUtils.addEmptyLine(preface, 2);
			}
			// The creation time uses the device's default locale and time zone.
			preface.add(new Paragraph("Date created: " + new SimpleDateFormat("dd MMMMM yyyy HH:mm:ss").format(new Date()), fontHelvetica12Normal));
			preface.add(new Paragraph("Job Name: " + jobDetails.getJobName(), fontHelvetica12Normal));
			preface.add(new Paragraph("Job Matter: " + jobDetails.getJobMatter(), fontHelvetica12Normal));
			PoloUtils.addEmptyLine(preface, 1);
			document.add(preface);
			Paragraph imagesParagraph = new Paragraph(chunk);
			
			imagesParagraph.add(new Paragraph("Images", fontHelvetica20Bold));
			PoloUtils.addEmptyLine(imagesParagraph, 2);
			document.add(imagesParagraph);
			// Only paths that exist on disk are added. Each is loaded through a file URL, and a
			// failing image is logged and skipped without stopping the PDF.
			if (report.getFiles() != null) {
				for (String urlPicture : report.getFiles()) {
					File image = new File(urlPicture);
					if (image.exists()) {
						try {
							Image img = Image.getInstance(new URL("file:///"
									+ image.getPath()));
							// Images wider or taller than 500 are fitted into a 500 by 500 box.
							// For 1000 by 750, the factors are 2 and 1.5, so the fit box is 500 by
							// 500, and scaleToFit keeps the aspect ratio, giving 500 by 375.
							if (img.getScaledWidth() > 500
									|| img.getScaledHeight() > 500) {
								float cofHeight = img.getScaledHeight() / 500;
								float cofWidth = img.getScaledWidth() / 500;
								img.scaleToFit(img.getScaledWidth() / cofWidth,
										img.getScaledHeight() / cofHeight);
							}
							document.add(img);
						} catch (Exception e) {
							Log.e("Problematic picture: ", image.getAbsolutePath());
							e.printStackTrace();
						}
					}
				}
			}
			// Closing the document finishes the file, and only then is it attached to the email.
			document.close();
			PoloUtils.sendEmail(jobDetails, context, f);
			Toast.makeText(context, "PDF is created", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "Error happpend during creating PDF", Toast.LENGTH_LONG).show();
		} finally {
			
			// The stream is closed whether or not the PDF succeeded. After that the report is
			// handed to the server when sendReportToServer is set; the context must then be an
			// InsertReport.
			if (fileout != null) {
				try {
					fileout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (sendReportToServer) {
				((InsertReport) context).sendReportToServer(report);
			}

		}

	}
	
	public static Image getImageFromDrowable(Context context, int imageResource) throws BadElementException, MalformedURLException, IOException{
		// Decodes the drawable to a Bitmap, re-encodes it as JPEG at quality 100 into memory, and
		// wraps those bytes as an iText Image. Any transparency is lost because JPEG has no alpha
		// channel.
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), imageResource);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return Image.getInstance(stream.toByteArray());
	}
	
	private static void addEmptyLine(Paragraph paragraph, int number) {
	    // Adds number paragraphs holding a single space as blank lines; zero or a negative count
	    // adds none.
	    for (int i = 0; i < number; i++) {
	      paragraph.add(new Paragraph(" "));
	    }
	  }

	private static void sendEmail(JobDetails jobDetails, Context context,
			File pdfFile) {
		 // Opens a chooser for an ACTION_SEND with no preset recipients, a subject built from the
		 // job name, and the PDF attached as a file URI.
		 Intent emailIntent = new Intent(Intent.ACTION_SEND);
		  emailIntent.setType("text/plain");
		  emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
		  emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SAMPLE AGENCY PDF REPORT : " + jobDetails.getJobName());
		  Uri attachment = Uri.parse("file://" + pdfFile);
		  emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
		  context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	public static void updateDevideIdOnServer(Flow context, Map<String, String> params) {
			// Sends the device registration params built by updateDeviceParams, using the
			// UPDATE_DEVICE_REGISTER_ID request type.
			JsonHttpReader updateDeviceId = new JsonHttpReader(context,
					JsonHttpReader.UPDATE_DEVICE_REGISTER_ID, params);
			updateDeviceId
					.execute("https://portal.example/secure/api/index.php?action=updateDevice");
	}

	public static Map<String, String> updateDeviceParams(String deviceID, String deviceType, String agentId) {
		Map<String, String> params;
		// The keys deviceID, deviceType and agentId are the request parameter names; null
		// arguments are stored as given.
		params = new HashMap<String, String>();
		params.put("deviceID", deviceID);
		params.put("deviceType", deviceType);
		params.put("agentId", agentId);
		return params;
	}

}
