/*
 * Shows the signed-in agent's settings: email, last sync time and a passcode-screen switch read
 * from PreferenceManager, plus buttons for passcode change, manual sync and logout. Every server
 * call goes through a JsonHttpReader built with this activity and a caller constant. Each response
 * comes back to continueNext, which dispatches on that constant, stamps the sync time and redraws
 * the fields. Changing the passcode takes two chained dialogs, a local check of the current
 * passcode and then a server request. A static, non-cancelable loading dialog covers a sync until
 * the first response is handled. onResume and onPause register and unregister a screen on/off
 * receiver as a pair.
 */
package com.priverix.pololink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.priverix.pololink.interfaces.Flow;
import com.priverix.pololink.interfaces.InitVariables;
import com.priverix.pololink.model.JobDetails;
import com.priverix.pololink.model.Storage;
import com.priverix.pololink.receiver.LockScreenReceiver;
import com.priverix.pololink.utils.JsonHttpReader;
import com.priverix.pololink.utils.NetworkUtil;
import com.priverix.pololink.utils.PoloUtils;
import com.priverix.pololink.utils.PreferenceManager;
import com.priverix.pololink.utils.Repository;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Activity implements Flow, InitVariables{

	ConnectivityManager conn = null;
	TextView agentEmail, lastSyncDate; 
	Button changePasscode,synchronize, logoutBtn;
	Switch passcodeScreen;
	Context context;
	/**
	 * Static so the static dissmissSyncDialog can reach it; it holds the latest dialog created by
	 * synchronizingDialog and is null until the first sync.
	 */
	static Dialog synchronizingDialog;
	/**
	 * Set in onResume and cleared in onPause, so at most one registration is live at a time.
	 */
	BroadcastReceiver receiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		context=this;
		setupActionBar();
		// Must run before fillJobDetailsInputs and listeners, because both dereference the views
		// looked up here.
		initVariables();
		fillJobDetailsInputs();
		// Attached after fillJobDetailsInputs so that the switch's initial setChecked does not
		// fire the listener and rewrite the preference.
		listeners();
	}

	private void listeners() {
		changePasscode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changePasscodeDialog();
			}
		});
		
		passcodeScreen.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the new switch state right away. A later refresh that sets the same value
				// will not fire this again.
				PreferenceManager.getInstance(context).setPasscodeScreenVisibility(isChecked);
				
			}
		});
		
		synchronize.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				synchronizingDialog();
				
			}
		});
		
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu has no items. Only the home
		// arrow from setupActionBar is handled.
		return true;
	}

	/**
	 * Guards against both a dialog never created and one already closed, so it can be called after
	 * every response without checking which request it belongs to.
	 */
	public static void dissmissSyncDialog(){
		if(synchronizingDialog != null && synchronizingDialog.isShowing()){
			synchronizingDialog.dismiss();
		}
	}
	
	public void synchronizingDialog() {
		
		// conn comes from initVariables. With no connection, only a toast is shown and no dialog
		// or request is started.
		if(conn!=null && NetworkUtil.haveNetworkConnection(conn)){
			synchronizingDialog = new Dialog(context);
			synchronizingDialog.setContentView(R.layout.loading_dialog);
			synchronizingDialog.setTitle(R.string.pleaseWait);
			// Not cancelable, so the only way out is a dismissal from continueNext's success
			// branch or its finally block.
			synchronizingDialog.setCancelable(false);
		 
			
			synchronizingDialog.show();
			
			
			//Send server some data
			//get all pending data from unsent report folder and send it to the server
			PoloUtils.checkUnsentReports(this);
			// The SYNCHRONIZE constant is how continueNext recognises this response as the job
			// list and runs the parse, merge and save path.
			JsonHttpReader reader = new JsonHttpReader(this, JsonHttpReader.SYNCHRONIZE);
			reader.execute("http://fieldagent.example/secure/api/index.php?action=getJobs&agentId=[1]".replace("[1]", PreferenceManager.getInstance(context).getUserId()));
			
			
			
			//download all closed jobs
			PoloUtils.downloadAllClosedJobs(this);
			// These calls are made in order, but their responses come back through continueNext.
			// Whichever response is handled first closes the dialog, because continueNext's
			// finally block always calls dissmissSyncDialog.
			PoloUtils.submitAllUnsentReports(this);
			
		}else{
			Toast.makeText(context, R.string.internetConnectionFaild, Toast.LENGTH_LONG).show();
		}	
	}

	public void changePasscodeDialog() {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.change_passcode);
		dialog.setTitle(R.string.enterCurrentPasscode);
		final EditText currentPasscode = (EditText) dialog.findViewById(R.id.currentPasscodeInput);
		
		Button confirm = (Button) dialog.findViewById(R.id.confirmBtn);
		confirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field is rejected before the stored passcode is read, so an empty input
				// never reaches the comparison.
				if(currentPasscode.getText().toString().equals("")){
					Toast.makeText(context, R.string.passcodeRequired, Toast.LENGTH_SHORT).show();
				}else{
					String inputPasscode = currentPasscode.getText().toString();
					String storedPasscode = PreferenceManager.getInstance(context).getPassCode();
					// The second dialog opens only after this local match. The server is not
					// contacted until the new passcode is confirmed there.
					if(inputPasscode.equals(storedPasscode)){
						dialog.dismiss();
						typeNewPasscodeDialog();
					}else{
						Toast.makeText(context, R.string.wrongPasscode, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		Button cancel = (Button) dialog.findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	public void typeNewPasscodeDialog(){
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.new_passcode_dialog);
		dialog.setTitle(R.string.typeNewPasscode);
		final EditText passcode1 = (EditText) dialog.findViewById(R.id.passcode1);
		final EditText passcode2 = (EditText) dialog.findViewById(R.id.passcode2);
		
		Button confirm = (Button) dialog.findViewById(R.id.confirmNewPasscodeBtn);
		confirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(passcode1.getText().toString().equals("")){
					Toast.makeText(context, R.string.allFieldsAreRequired, Toast.LENGTH_SHORT).show();
				}else if(passcode2.getText().toString().equals("")){
					Toast.makeText(context, R.string.allFieldsAreRequired, Toast.LENGTH_SHORT).show();
				}else if(passcode2.length() == 4){
					String passcodeNew1 = passcode1.getText().toString();
					String passcodeNew2 = passcode2.getText().toString();
					if(passcodeNew1.equals(passcodeNew2)){
						if(conn!=null && NetworkUtil.haveNetworkConnection(conn)){
							//start connecting to the server
							dialog.dismiss();
							JsonHttpReader reader = new JsonHttpReader(Settings.this, JsonHttpReader.CHANGE_PASSCODE);
							String agentId = PreferenceManager.getInstance(context).getUserId();
							// Sends the new passcode to the server. The local copy changes only in
							// parseResult, when the server answers status 1, and it uses the
							// server's "newPasscode" value.
							reader.setHttpPostParams("agentID=[1]&passcode=[2]".replace("[1]", agentId).replace("[2]", passcodeNew2));
							reader.execute("https://fieldagent.example/secure/api/index.php?action=changePasscode");
						}else{
							Toast.makeText(context, R.string.internetConnectionFaild, Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(context, R.string.fieldsDidNotMatch, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(context, R.string.passcodeMustBe4Chars, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		Button cancel = (Button) dialog.findViewById(R.id.cancelNewPasscodeBtn);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	@Override
	public void continueNext(JSONArray result, Integer caller) {
		
		try {
			// A null result skips all processing, including the sync-date update. The finally
			// block still closes the loading dialog.
			if(result!=null){
				
				if(caller==JsonHttpReader.SYNCHRONIZE){
					
					List<JobDetails> jobs = PoloUtils.parseJobs(result);
					Repository.getInstance().checkDownloadedJobs(jobs, context);
					Repository.getInstance().save(context);
					//dismiss dialog
					synchronizingDialog.dismiss();
				}else if(caller==JsonHttpReader.SUBMIT_REPORT){
					PoloUtils.parseServerResponseResult(result, context);
				}else if(caller == JsonHttpReader.GET_ALL_CLOSED_JOBS){
					PoloUtils.parseClosedJobs(result, context);
				}else{
					parseResult(result, caller);
				}
					
				// Stamped after any non-null response, whatever the caller, and
				// fillJobDetailsInputs then shows the new time.
				PreferenceManager.getInstance(context).setSyncDate(new Date());	
				fillJobDetailsInputs();
			}
		}catch(JSONException je) {
			// A parse failure is only logged, so the screen keeps its old values and the sync date
			// is not updated.
			Log.e("login_parse_json", je.getMessage());
			je.printStackTrace();
		}finally{
			dissmissSyncDialog();
		}	
	}
	
	public void parseResult(JSONArray array, Integer caller) throws JSONException{
		
		// Only the first element is inspected. An empty array throws JSONException, which
		// continueNext catches.
		JSONObject oneMainElement = array.getJSONObject(0);
		if(oneMainElement.has("status")){
			int status = oneMainElement.getInt("status");
			// Status 0, or a missing "status" key, shows a generic error. Status 1 acts only for
			// CHANGE_PASSCODE, and any other status value is ignored without a message.
			if(status == 0){
				Toast.makeText(context, R.string.errorHappened, Toast.LENGTH_SHORT).show();
			}else if(status == 1){
				if(caller == JsonHttpReader.CHANGE_PASSCODE){
					String passcode = oneMainElement.getString("newPasscode");
					PreferenceManager.getInstance(context).setPassCode(passcode);
					Toast.makeText(context, R.string.passcodeSuccessfullyChanged, Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			Toast.makeText(context, R.string.errorHappened, Toast.LENGTH_SHORT).show();
		}

				
	}

	@Override
	public void initVariables() {
		conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		agentEmail = (TextView) findViewById(R.id.agentEmail);
		changePasscode = (Button) findViewById(R.id.changePasscodeBtn);
		passcodeScreen = (Switch) findViewById(R.id.turnPasscodeOnSwitch);
		synchronize = (Button) findViewById(R.id.synchronizeBtn);
		lastSyncDate = (TextView) findViewById(R.id.lastSyncDate);
		logoutBtn = (Button) findViewById(R.id.logoutBtn);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void fillJobDetailsInputs() {
		agentEmail.setText(PreferenceManager.getInstance(context).getEmail());
		passcodeScreen.setChecked(PreferenceManager.getInstance(context).getPasscodeScreenVisibility());
		StringBuilder builder = new StringBuilder(getString(R.string.lastSyncDate));
		// Four or more M letters make SimpleDateFormat print the full month name, so the label
		// reads as a two-digit day, the month name, the four-digit year, then 24-hour time.
		builder.append(" " + new SimpleDateFormat("dd MMMMM yyyy HH:mm:ss").format(PreferenceManager.getInstance(context).getSyncDate()));
		lastSyncDate.setText(builder.toString());
				
		// Runs on every refresh, not only at creation, and each time replaces the listener with an
		// equivalent one.
		logoutBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logoutDialog();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called before the receiver is registered, on every return to the screen.
		PoloUtils.redirectToLogin(context);
		//register screen off and on
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        receiver = new LockScreenReceiver();
        registerReceiver(receiver,filter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The null check and reset keep unregisterReceiver from being called twice for one
		// registration, which Android would reject.
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public void logoutDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
 
			// set title
			alertDialogBuilder.setTitle(R.string.logout);
		 
			// set dialog message
			alertDialogBuilder
				.setMessage(R.string.doYouWantToLogout)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// clear stored data and send the app to the background
						dialog.dismiss();
						// Replaces the repository with an empty Storage and writes it out, so the
						// jobs stored on the device are removed as well as the in-memory ones.
						Repository.getInstance().setStorage(new Storage());
						Repository.getInstance().save(context);
						PreferenceManager.getInstance(context).clearData();
						// Resets the static flag on JobList along with the cleared preferences and
						// storage.
						JobList.pollingStarted = false;
						// Sends the whole task to the background instead of finishing this
						// activity.
						moveTaskToBack(true);
						
					}
				  })
				.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});
		 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
		 
				// show it
				alertDialog.show();
	}
}
