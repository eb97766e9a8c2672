/*
 * Shows the reports of one job, picked by the "selectedJob" index from the repository's stored
 * jobs, and opens a report's detail screen when a row is tapped. onCreate fills the job header,
 * sorts the job's reports in place and binds them to the list. Each onResume starts a server fetch
 * and rebinds the list from local data straight away. The reply comes back through continueNext,
 * which hands the downloaded reports to the repository, saves, and rebuilds the list. The sorted
 * report list belongs to jobDetails and is shared with each adapter built from it.
 */
package com.priverix.pololink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priverix.pololink.adapters.ListReportViewAdapter;
import com.priverix.pololink.animations.ExpandCollapseAnimation;
import com.priverix.pololink.interfaces.Flow;
import com.priverix.pololink.interfaces.InitVariables;
import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.model.Report;
import com.priverix.pololink.receiver.LockScreenReceiver;
import com.priverix.pololink.utils.JsonHttpReader;
import com.priverix.pololink.utils.PoloUtils;
import com.priverix.pololink.utils.Repository;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateReports extends Activity implements InitVariables, Flow {

	/**
	 * Set to this activity in onCreate and reused for intents, adapters, toasts and repository
	 * calls.
	 */
	Context context;
	ListView lv;
	JobDetails jobDetails;
	/**
	 * Replaced with a new adapter on every refresh instead of being notified of changes.
	 */
	ListReportViewAdapter adapter;

	ConnectivityManager conn=null;
	// -------------------------------- Text views for displaying job informations -----------------------------------
	TextView jobLastDayOfService;
	TextView jobNameHeader;
	TextView jobInstructionsHeader;
	// -------------------------------- Text views for displaying job informations -----------------------------------

	// ------------------------ Texts views and relative layout for legend for the reports ---------------------------
	LinearLayout legendLayout;
	// ------------------------ Texts views and relative layout for legend for the reports ---------------------------

	// ----------------------------------------- DATE FORMAT -----------------------------------------
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat formater = new SimpleDateFormat("dd MMMMM yyyy");
	// ----------------------------------------- DATE FORMAT -----------------------------------------

	int indexOfJob;
	/**
	 * Non-null only between onResume and onPause; onPause checks it so the receiver is never
	 * unregistered twice.
	 */
	BroadcastReceiver receiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView or Android throws; it enables the title-bar spinner that
		// the fetch toggles.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_update_reports);
		context = this;
		setupActionBar();
		// Looks up the views, so it must run before fillJobDetailsInputs and the list binding
		// below use them.
		initVariables();
		// Integer.MAX_VALUE marks a missing extra; any other value is used directly as an index
		// into the stored jobs.
		indexOfJob = getIntent().getIntExtra("selectedJob", Integer.MAX_VALUE);
		if (indexOfJob != Integer.MAX_VALUE) {
			// This is the repository's own job object, so the in-place sort and the merge in
			// continueNext change the stored job itself.
			jobDetails = Repository.getInstance().getStorage().getJobs().get(indexOfJob);
			fillJobDetailsInputs();
			PoloUtils.setHeaderColor(jobDetails, this);
			PoloUtils.deleteLocalSentReportsForJob(jobDetails, context);
			// A Report instance serves as the comparator, and the list is sorted in place.
			Collections.sort(jobDetails.getReports(), new Report());
			adapter = new ListReportViewAdapter(context, R.layout.list_reports_item, jobDetails.getReports());
			lv.setAdapter(adapter);

			//click listener
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped position is passed as the report index; it matches the order of
					// jobDetails.getReports() as sorted here.
					Intent intent = new Intent(context, UpdateReportDetails.class);
					intent.putExtra("selectedJob", indexOfJob);
					intent.putExtra("selectedReport", position);
					startActivity(intent);
				}
			});
			// show the empty-list hint when the job has no reports
			if(jobDetails.getReports().size()==0){
				findViewById(R.id.youDontHaveReports).setVisibility(android.view.View.VISIBLE);
			}else{
				findViewById(R.id.youDontHaveReports).setVisibility(android.view.View.GONE);
			}
		}else{
			// Without a job index the screen has nothing to show, so it reports an error and
			// closes.
			Toast.makeText(context, R.string.errorHappened, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Method for getting the reports from current job
	 */
	private void getAllReportsForJob(){
		// Static, so the count covers fetches from every instance of this screen.
		countGettingReports++;
		// Stays visible until the finally block in continueNext hides it.
		setProgressBarIndeterminateVisibility(true);
		// The caller code lets continueNext recognise this reply; the activity itself receives the
		// result.
		JsonHttpReader httpReader = new JsonHttpReader(this, JsonHttpReader.GET_REPORTS_FOR_JOB);
		// The "[1]" placeholder is replaced by the job's id, so id 42 becomes jobId=42.
		String url = "https://reports-api.example/secure/api/index.php?action=getReports&jobId=[1]".replace("[1]", jobDetails.getId().toString());
		httpReader.execute(url);
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume(){
		super.onResume();

		// onResume also runs right after onCreate, so the fetch below starts on first display and
		// again each time the screen returns.
		PoloUtils.redirectToLogin(context);


		// here we get all reports for this job from the server
		getAllReportsForJob();

		PoloUtils.setHeaderColor(jobDetails, this);
		// Screen on and off events reach LockScreenReceiver only while the screen is in front;
		// onPause removes it.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		receiver = new LockScreenReceiver();
		registerReceiver(receiver, filter);

		// refresh the list with the locally stored reports
		Collections.sort(jobDetails.getReports(), new Report());
		// The local copy is shown at once; the fetched reports replace it later in continueNext.
		adapter = new ListReportViewAdapter(context, R.layout.list_reports_item, jobDetails.getReports());
		lv.invalidateViews();
		lv.setAdapter(adapter);

		if(jobDetails.getReports().size()==0){
			findViewById(R.id.youDontHaveReports).setVisibility(android.view.View.VISIBLE);
		}else{
			findViewById(R.id.youDontHaveReports).setVisibility(android.view.View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.legend, menu);
		// Returning true makes the legend menu appear.
		return true;
	}

	/**
	 * Starts false, so the first tap on the legend item takes the else branch below.
	 */
	boolean legendExpanded = false;
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation just closes this screen and returns to the previous one.
			finish();
			return true;
		case R.id.legend:
			// toggle the legend: 1 collapses, 0 expands
			Animation animation;
			if (legendExpanded) {               
				animation = new ExpandCollapseAnimation(legendLayout, 500, 1); 
				legendExpanded = false;               
			} else { 
				animation = new ExpandCollapseAnimation(legendLayout, 500, 0); 
				legendExpanded = true;               
			}  
			legendLayout.startAnimation(animation);
			return true;

		}
		// Items other than home and legend get the default handling.
		return super.onOptionsItemSelected(item);
	}

	// all necessary variables in one place
	@Override
	public void initVariables() {
		jobNameHeader = (TextView)findViewById(R.id.jobName);
		jobLastDayOfService = (TextView)findViewById(R.id.lastDayOfServce);
		jobInstructionsHeader = (TextView) findViewById(R.id.shortDesctiption);
		lv = (ListView)findViewById(R.id.reportList);
		// ------------------------------------------- Legend for the reports -------------------------------------------
		legendLayout = (LinearLayout)findViewById(R.id.legendLayout);
		// ------------------------------------------- Legend for the reports -------------------------------------------
		
		conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	// Method will fill up the text views for job details
	@Override
	public void fillJobDetailsInputs() {
		// filling up the fields with the data
		String jobNumber = jobDetails.getId()+": ";
		// An id of 42 and a name "Roof" give the header "42: Roof".
		jobNameHeader.setText(jobNumber + jobDetails.getJobName());
		// An empty instruction text hides the row instead of showing a blank line.
		if(!jobDetails.getJobInstruction().isEmpty()){
			jobInstructionsHeader.setText(PoloUtils.makeShortDescription(jobDetails.getJobInstructions()));
		}else{
			jobInstructionsHeader.setVisibility(android.view.View.GONE);
		}
		// A null last date leaves the label as "Last day of service: " with nothing after it.
		String lastDateForService = jobDetails.getJobLastDate()!=null?formater.format(jobDetails.getJobLastDate()):"";
		jobLastDayOfService.setText("Last day of service: " + lastDateForService);
	}

	
	@Override
	public void continueNext(JSONArray result, Integer caller) {
		try{
			// Replies for any other request, and a failed call, are ignored, but the finally block
			// still hides the spinner.
			if(caller==JsonHttpReader.GET_REPORTS_FOR_JOB && result != null){
				// If parsing throws JSONException, the catch below leaves the local list
				// unchanged.
				List<Report> reports = PoloUtils.parseReports(result);
				// What is shown next is whatever jobDetails.getReports() holds after the
				// repository has checked the downloaded reports against this job.
				Repository.getInstance().checkDownloadedReports(jobDetails, reports);
				// save the checked reports locally
				Repository.getInstance().save(context);
				// remove local copies of reports that were already sent
				PoloUtils.deleteLocalSentReportsForJob(jobDetails, context);
				if(jobDetails.getReports().size()==0){
					findViewById(R.id.youDontHaveReports).setVisibility(android.view.View.VISIBLE);
				}else{
					findViewById(R.id.youDontHaveReports).setVisibility(android.view.View.GONE);
				}
				refreshList();
			}
		}catch(JSONException ex){
			// The failure is only printed; the user sees no message.
			ex.printStackTrace();
		} finally {
			// Runs on success, on ignored callers, on a null result and on a parse failure alike.
			setProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**
	 * Sorts the shared list and binds a fresh adapter, the same steps onResume takes.
	 */
	private void refreshList(){
		Collections.sort(jobDetails.getReports(), new Report());
		adapter = new ListReportViewAdapter(context, R.layout.list_reports_item, jobDetails.getReports());
		lv.invalidateViews();
		lv.setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(receiver!=null){
			// Leaving the receiver registered after the activity is paused would leak it.
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	/**
	 * Shared by all instances and kept for the life of the process.
	 */
	static int countGettingReports = 0;
}
