/*
 * Shows one report of one job: the job header, the report's comment, agent instructions and a
 * photo grid, with a tap on a photo opening the gallery. The job and report are picked by list
 * indexes taken from intent extras and looked up in Repository storage. If the report came from
 * the server and is not fully downloaded, details are fetched through JsonHttpReader. The answer
 * comes back to continueNext, which merges it into the repository, saves, and redraws through
 * fillJobDetailsInputs. A shared ImageLoader, set up in onCreate, feeds the grid adapter, and its
 * memory cache is cleared in onDestroy.
 */
package com.priverix.pololink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.priverix.pololink.adapters.GridViewImageAdapter;
import com.priverix.pololink.interfaces.Flow;
import com.priverix.pololink.interfaces.InitVariables;
import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.model.Report;
import com.priverix.pololink.receiver.LockScreenReceiver;
import com.priverix.pololink.utils.JsonHttpReader;
import com.priverix.pololink.utils.PoloUtils;
import com.priverix.pololink.utils.Repository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateReportDetails extends Activity implements InitVariables, Flow{
	
	TextView jobNameHeader, jobInstructionsHeader, jobLastDayOfService, agentComment, agentInstructions, noPhotos;
	Button inputReport;
	GridView gridView;
	GridViewImageAdapter adapter;
	JobDetails jobDetails;
	ImageLoaderConfiguration config;
	Context context;
	/**
	 * Positions in the repository's job list and in that job's report list, read once from the
	 * intent in onCreate.
	 */
	int indexOfJob, indexOfReport;
	LinearLayout agentInstructionsLayout;
	Report report;
	DisplayImageOptions options;
	BroadcastReceiver receiver = null;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Formats the last day of service as day, full month name and year.
	 */
	@SuppressLint("SimpleDateFormat") SimpleDateFormat formater = new SimpleDateFormat("dd MMMMM yyyy");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts window features requested before setContentView, so this line must
		// stay ahead of it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_update_report_details);
		context=this;
		Repository.getInstance().init(context);
		config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
		// Initialises the shared ImageLoader with default settings for this context before the
		// grid adapter is given it in fillJobDetailsInputs.
		imageLoader.init(config);
		initVariables();
		
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.white_bg)
		.resetViewBeforeLoading()
		.showImageForEmptyUri(R.drawable.image_for_empty_url)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// Integer.MAX_VALUE is the default when the extra is missing, and the check below uses it
		// to detect a missing job.
		indexOfJob = getIntent().getExtras().getInt("selectedJob", Integer.MAX_VALUE);
		indexOfReport = getIntent().getExtras().getInt("selectedReport", Integer.MAX_VALUE);
		
		if(indexOfJob != Integer.MAX_VALUE){
			jobDetails = Repository.getInstance().getStorage().getJobs().get(indexOfJob);
			report = jobDetails.getReports().get(indexOfReport);
			fillJobDetailsInputs();
			gridViewListeners();
			PoloUtils.setHeaderColor(jobDetails, this);
			// Reports that are only partly downloaded from the server stay in the loading state,
			// since fillJobDetailsInputs set noPhotos to loading. The other branch stops the
			// spinner and decides between grid and placeholder from the local file list.
			if(!report.isFullDownload() && report.isFromServer()){
				getReportDetails();
			}else{
				setProgressBarIndeterminateVisibility(false);
				if(report.getFiles().size() == 0){
					gridView.setVisibility(View.GONE);
					noPhotos.setVisibility(View.VISIBLE);
					noPhotos.setText(R.string.noPhotos);
				}else if(report.getFiles().size() != 0){
					gridView.setVisibility(View.VISIBLE);
					noPhotos.setVisibility(View.GONE);
				}
			}
		}else{
			Toast.makeText(context, R.string.errorHappened, Toast.LENGTH_SHORT).show();
			finish();
		}
		setupActionBar();
	}
	
	private void getReportDetails(){
		setProgressBarIndeterminateVisibility(true);
		JsonHttpReader reader = new JsonHttpReader(this, JsonHttpReader.GET_REPORT_FOR_A_JOB);
		// Requests by the report's remote id. The GET_REPORT_FOR_A_JOB constant routes the answer
		// into continueNext's merge path.
		reader.execute("http://fieldagent.example/secure/api/index.php?action=getReport&reportId=[1]".replace("[1]", report.getRemoteReportId().toString()));
	}
	
	private void gridViewListeners() {
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startGalleryActivity(position);
			}
		});
	}
	
	
	private void startGalleryActivity(int position) {
		Intent galleryIntent = new Intent(this, Gallery.class);
		// The cast needs report.getFiles() to be an ArrayList at runtime, or a ClassCastException
		// is thrown. The tapped position tells the gallery which image to open first.
		galleryIntent.putStringArrayListExtra("galleryImages", (ArrayList<String>) report.getFiles());
		galleryIntent.putExtra("galleryImageSelected", position);
		startActivity(galleryIntent);
		
	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home :
			finish();
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void initVariables() {
		jobLastDayOfService = (TextView) findViewById(R.id.lastDayOfServce);
		agentComment = (TextView) findViewById(R.id.agentComment);
		agentComment.setMovementMethod(new ScrollingMovementMethod());
		jobNameHeader = (TextView) findViewById(R.id.jobName);
		jobInstructionsHeader = (TextView) findViewById(R.id.shortDesctiption);
		gridView = (GridView) findViewById(R.id.gridViewReportPictures);
		inputReport = (Button) findViewById(R.id.insertReportBtn);
		agentInstructionsLayout = (LinearLayout) findViewById(R.id.agentInstructionLayout);
		agentInstructions = (TextView) findViewById(R.id.agentInstructions);
		agentInstructions.setMovementMethod(new ScrollingMovementMethod());
		noPhotos = (TextView) findViewById(R.id.noPhotos); // text view that will show when there are no photos for the job
	}

	@Override
	public void fillJobDetailsInputs() {
		
		String jobNumber = jobDetails.getId()+ ": ";
		// A placeholder while a download is pending. Both the local branch in onCreate and
		// continueNext overwrite it once the photo state is known.
		noPhotos.setText(R.string.loading);
		jobNameHeader.setText(jobNumber + jobDetails.getJobName());
		
		if(!jobDetails.getJobInstruction().isEmpty()){
			jobInstructionsHeader.setText(PoloUtils.makeShortDescription(jobDetails.getJobInstructions()));
		}else{
			jobInstructionsHeader.setVisibility(View.GONE);
		}
		String date="";
		if(jobDetails.getJobLastDate() != null){
			date= formater.format(jobDetails.getJobLastDate());
		}
		// With no last date, the label ends after the colon with an empty date.
		jobLastDayOfService.setText("Last day of service: " + date);
		agentInstructions.setText(report.getAgentInstructions());
		agentComment.setText(report.getReportComment());
		adapter = new GridViewImageAdapter(context, report.getFiles(),R.layout.gridview_image, imageLoader, options);
		gridView.setAdapter(adapter);
		
		inputReport.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//open new activity where we will insert new report
				Intent newReportActivity = new Intent(UpdateReportDetails.this.context, InsertReport.class);
				// Only the job index is passed, so the new report is tied to the job and not to
				// the report shown here.
				newReportActivity.putExtra("selectedJob", indexOfJob);
				startActivity(newReportActivity);
			}
		});
		
		// Both an empty string and the literal text "null" count as no instructions. In that case
		// the layout keeps whatever visibility the XML gives it.
		if(!report.getAgentInstructions().equals("") && !report.getAgentInstructions().equals("null")){
			agentInstructionsLayout.setVisibility(View.VISIBLE);
			agentInstructions.setText(report.getAgentInstructions());
		}
		
		
		if(report.getFiles().size() == 0){
			gridView.setVisibility(View.GONE);
			noPhotos.setVisibility(View.VISIBLE);
		}else if(report.getFiles().size() != 0){
			gridView.setVisibility(View.VISIBLE);
			noPhotos.setVisibility(View.GONE);
		}
	}

	@Override
	public void continueNext(JSONArray result, Integer caller) {
		try {
		// A failed request only changes the placeholder text. The report stays as it was and is
		// not saved.
		if(result == null){
			noPhotos.setText(R.string.errorHappened);
		}else if(caller==JsonHttpReader.GET_REPORT_FOR_A_JOB){
				Report reportFullDetails = PoloUtils.parseReportDetails(result);
				// The parsed details are merged into the job in the repository and saved, so a
				// later visit can use the stored copy.
				Repository.getInstance().checkDownloadedReportDetails(jobDetails, reportFullDetails);
				Repository.getInstance().save(context);
				fillJobDetailsInputs();
				// Visibility is decided from the freshly parsed report, overriding what
				// fillJobDetailsInputs just set from the report field.
				if(reportFullDetails.getFiles().size() == 0){
					gridView.setVisibility(View.GONE);
					noPhotos.setVisibility(View.VISIBLE);
					noPhotos.setText(R.string.noPhotos);
				}else if(reportFullDetails.getFiles().size() != 0){
					gridView.setVisibility(View.VISIBLE);
					noPhotos.setVisibility(View.GONE);
				}
		}
		}catch (JSONException e) {
			e.printStackTrace();
			noPhotos.setText(R.string.errorHappened);
		}finally{
			// Runs on every path, including null and malformed responses, so the title-bar spinner
			// never stays on.
			setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PoloUtils.redirectToLogin(context);
		//register screen off and on
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        receiver = new LockScreenReceiver();
        registerReceiver(receiver,filter);
		// Re-evaluated on every resume, so the button state follows the job after returning from
		// InsertReport.
		PoloUtils.enableDisableButton(inputReport, jobDetails);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the ImageLoader singleton's cached bitmaps, which would otherwise outlive this
		// screen.
		imageLoader.clearMemoryCache();
	}
}
