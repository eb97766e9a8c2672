/*
 * Shows one stored job and leads to its report screens. onCreate settles which stored job to show,
 * reading a list index from the intent or finding a pushed job by id, and closes with an error
 * toast when the index is outside the stored list. That same index is forwarded as "selectedJob"
 * to UpdateReports and InsertReport, so they read the same stored job. fillJobHeader is static so
 * that other screens fill their header the same way. onResume re-applies the header colour and the
 * insert button state and registers a lock-screen receiver that onPause removes.
 */
package com.priverix.pololink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.priverix.pololink.interfaces.InitVariables;
import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.receiver.LockScreenReceiver;
import com.priverix.pololink.utils.PoloUtils;
import com.priverix.pololink.utils.Repository;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * One job: its header, instructions and agent instructions, with the way to its reports and to a
 * new report. Opened from JobList with "selectedJob" (index into the stored jobs) or from a push
 * notification with "notificationObject" (the pushed job, found among the stored jobs by id).
 */
public class Job extends Activity implements InitVariables {

	Context context;
	JobDetails jobDetails;
	/**
	 * Index into Repository's stored jobs; it is the only key handed to the report screens, so it
	 * must point at the same job there.
	 */
	int indexOfJob;
	TextView jobInstructions, agentInstructions;
	Button reportsBtn, insertReportBtn;
	BroadcastReceiver receiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job);
		context = this;
		Repository.getInstance().init(context);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		initVariables();

		List<JobDetails> jobs = Repository.getInstance().getStorage().getJobs();
		// Integer.MAX_VALUE as the default fails the size check below when the intent gives no
		// index and no pushed job matches.
		indexOfJob = getIntent().getIntExtra("selectedJob", Integer.MAX_VALUE);
		JobDetails pushedJob = (JobDetails) getIntent().getSerializableExtra("notificationObject");
		if (pushedJob != null) {
			// The loop has no break, so if ids repeat, the last match wins. If the pushed id is
			// not stored, indexOfJob keeps the intent's value. Example: pushed id 555 stored at
			// index 4 gives indexOfJob 4.
			for (int i = 0; i < jobs.size(); i++) {
				if (jobs.get(i).getId().equals(pushedJob.getId())) {
					indexOfJob = i;
				}
			}
		}
		// A single bounds check covers both ways in; a match from the loop is always below
		// jobs.size().
		if (indexOfJob < jobs.size()) {
			jobDetails = jobs.get(indexOfJob);
			fillJobDetailsInputs();
		} else {
			Toast.makeText(context, R.string.errorHappened, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void initVariables() {
		jobInstructions = (TextView) findViewById(R.id.jobInstructions);
		agentInstructions = (TextView) findViewById(R.id.agentInstructions);
		reportsBtn = (Button) findViewById(R.id.reportsBtn);
		insertReportBtn = (Button) findViewById(R.id.insertReportBtn);
	}

	@Override
	public void fillJobDetailsInputs() {
		fillJobHeader(this, jobDetails);
		jobInstructions.setText(jobDetails.getJobInstructions());
		agentInstructions.setText(jobDetails.getAgentInstructions());
		reportsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UpdateReports.class);
				intent.putExtra("selectedJob", indexOfJob);
				startActivity(intent);
			}
		});
		insertReportBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, InsertReport.class);
				intent.putExtra("selectedJob", indexOfJob);
				startActivity(intent);
			}
		});
	}

	/**
	 * Fills the job header (jobName "id: name", shortDesctiption, lastDayOfServce) as the report
	 * screens do.
	 */
	@SuppressLint("SimpleDateFormat")
	static void fillJobHeader(Activity activity, JobDetails jobDetails) {
		((TextView) activity.findViewById(R.id.jobName)).setText(jobDetails.getId() + ": " + jobDetails.getJobName());
		TextView shortDescription = (TextView) activity.findViewById(R.id.shortDesctiption);
		// An empty instruction hides the short description view instead of leaving a blank line.
		if (!jobDetails.getJobInstruction().isEmpty()) {
			shortDescription.setText(PoloUtils.makeShortDescription(jobDetails.getJobInstructions()));
		} else {
			shortDescription.setVisibility(View.GONE);
		}
		// "MMMMM" prints the full month name in the default locale. A missing date leaves the
		// label ending right after the colon.
		String date = jobDetails.getJobLastDate() != null
				? new SimpleDateFormat("dd MMMMM yyyy").format(jobDetails.getJobLastDate()) : "";
		((TextView) activity.findViewById(R.id.lastDayOfServce)).setText("Last day of service: " + date);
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
		// Evaluated on every resume rather than once in onCreate, so returning from a report
		// screen shows the job's current header colour and insert button state.
		PoloUtils.setHeaderColor(jobDetails, this);
		PoloUtils.enableDisableButton(insertReportBtn, jobDetails);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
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
