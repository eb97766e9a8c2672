/*
 * Collects a comment and picked photos for one stored job and submits them as a new report. Each
 * picked photo is copied into the app's private files, and its path is gathered in files. On
 * submit, the report is added to the job and saved through Repository before PDF generation and
 * upload begin. The upload's reply comes back through continueNext, which parses it and closes the
 * screen. While the screen is resumed, a LockScreenReceiver listens for the screen turning on and
 * off.
 */
package com.priverix.pololink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priverix.pololink.interfaces.Flow;
import com.priverix.pololink.interfaces.InitVariables;
import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.model.Report;
import com.priverix.pololink.receiver.LockScreenReceiver;
import com.priverix.pololink.utils.PoloUtils;
import com.priverix.pololink.utils.Repository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * New report for the job at "selectedJob": a comment and photos, stored as uploading, turned into
 * a PDF by PoloUtils.generatePDF, which then hands it to sendReportToServer.
 */
public class InsertReport extends Activity implements Flow, InitVariables {

	/**
	 * Request code that onActivityResult checks to know that a result comes from the photo picker.
	 */
	static final int PICK_PHOTO_REQUEST = 1;

	Context context;
	JobDetails jobDetails;
	EditText comment;
	TextView photoCount;
	Button addPhotoBtn, submitReportBtn;
	/**
	 * Absolute paths of the copied photos, in pick order; this same list is passed to the Report
	 * constructor on submit.
	 */
	List<String> files = new ArrayList<String>();
	/**
	 * Kept from onResume to onPause so that onPause unregisters the receiver that was registered;
	 * null while paused.
	 */
	BroadcastReceiver receiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert_report);
		context = this;
		// Repository has to be initialised before getStorage is read a few lines below.
		Repository.getInstance().init(context);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		initVariables();
		// Integer.MAX_VALUE as the default makes a missing extra fail the size check, so the
		// screen shows the error toast and closes instead of reading a job.
		int indexOfJob = getIntent().getIntExtra("selectedJob", Integer.MAX_VALUE);
		if (indexOfJob < Repository.getInstance().getStorage().getJobs().size()) {
			jobDetails = Repository.getInstance().getStorage().getJobs().get(indexOfJob);
			fillJobDetailsInputs();
		} else {
			Toast.makeText(context, R.string.errorHappened, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void initVariables() {
		comment = (EditText) findViewById(R.id.reportComment);
		photoCount = (TextView) findViewById(R.id.photoCount);
		addPhotoBtn = (Button) findViewById(R.id.addPhotoBtn);
		submitReportBtn = (Button) findViewById(R.id.submitReportBtn);
	}

	@Override
	public void fillJobDetailsInputs() {
		Job.fillJobHeader(this, jobDetails);
		PoloUtils.setHeaderColor(jobDetails, this);
		addPhotoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PHOTO_REQUEST);
			}
		});
		submitReportBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the comment is required; a report with no photos passes this check.
				if (comment.getText().toString().equals("")) {
					Toast.makeText(context, R.string.allFieldsAreRequired, Toast.LENGTH_SHORT).show();
				} else {
					Report report = new Report(comment.getText().toString(), files, new Date(),
							UUID.randomUUID(), jobDetails.getAgentInstructions());
					// The report is flagged as uploading before it is saved, so the stored copy
					// shows the upload in progress. nextInt(Integer.MAX_VALUE) gives 0 to
					// Integer.MAX_VALUE - 1, never a negative id.
					report.setUploading(true);
					report.setNotificationId(new Random().nextInt(Integer.MAX_VALUE));
					jobDetails.getReports().add(report);
					// Saving before generatePDF keeps the report in storage even if the PDF or the
					// upload fails later.
					Repository.getInstance().save(context);
					PoloUtils.generatePDF(report, jobDetails, InsertReport.this, true);
				}
			}
		});
	}

	/**
	 * The picked photo is copied into the app's files, and that copy's path joins the report.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PHOTO_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				// The millisecond timestamp in the name keeps later picks from overwriting earlier
				// copies in getFilesDir().
				File photo = new File(getFilesDir(), "photo_" + System.currentTimeMillis() + ".jpg");
				InputStream in = getContentResolver().openInputStream(data.getData());
				FileOutputStream out = new FileOutputStream(photo);
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				for (int read; (read = in.read(buffer)) != -1;) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.close();
				// The path is added only after the whole copy succeeded, so a failed copy never
				// reaches files or the photo count.
				files.add(photo.getAbsolutePath());
				photoCount.setText(getString(R.string.photosAdded, files.size()));
			} catch (Exception e) {
				Toast.makeText(context, R.string.errorHappened, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Uploads the report to the server and shows the uploading notification.
	 */
	public void sendReportToServer(Report report) {
		PoloUtils.submitReport(this, report, jobDetails);
	}

	@Override
	public void continueNext(JSONArray result, Integer caller) {
		try {
			if (result != null) {
				PoloUtils.parseServerResponseResult(result, context);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PoloUtils.redirectToLogin(context);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// A new receiver on each resume, matched by the unregister in onPause.
		receiver = new LockScreenReceiver();
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
