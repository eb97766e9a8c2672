/*
 * Signs an agent in with username and password, or asks the server to email the login details.
 * Both send form-encoded POST bodies through JsonHttpReader. continueNext passes any non-null
 * answer to login and always closes the loading dialog. login reads the first element's status. On
 * a successful login it stores the agent ID, passcode, email and registered flag, then opens
 * JobList with the first-login passcode flag. A device already registered is sent to Passcode from
 * onCreate.
 */
package com.priverix.pololink;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priverix.pololink.interfaces.Flow;
import com.priverix.pololink.interfaces.InitVariables;
import com.priverix.pololink.utils.JsonHttpReader;
import com.priverix.pololink.utils.NetworkUtil;
import com.priverix.pololink.utils.PoloUtils;
import com.priverix.pololink.utils.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements Flow, View.OnClickListener, InitVariables
{

	Context context;
	Button login;
	EditText username;
	EditText password;
	ConnectivityManager conn = null;
	TextView forgotUsernameOrPass;
	Dialog forgotUsernamePassDialog;
	/**
	 * Static so that the static dissmissLoginDialog can reach it; each loginDialog call replaces
	 * it.
	 */
	static Dialog loginDialog;
	boolean doubleBackToExitPressedOnce = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		context = this;
		conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The registered flag is set by login after a successful sign-in; the views below are
		// still set up after Passcode is started.
		if(PreferenceManager.getInstance(context).isRegistered())
		{
			Intent intent = new Intent(context, Passcode.class);
			startActivity(intent);
		}
		initVariables();
		
	}
	
	


	/**
	 * Required by InitVariables; this screen has no job inputs to fill.
	 */
	@Override
	public void fillJobDetailsInputs()
	{
	}

	@Override
	public void continueNext(JSONArray array,Integer caller)
	{
		
		try
		{
			// A null answer is not parsed, but the finally block still closes the dialog.
			if(array != null)
			{
				login(array,caller);
			}
		} catch (JSONException e)
		{
			Log.e("login_parse_json", e.getMessage());
		} 
		finally
		{
			// In finally, so the dialog also closes after a JSONException.
			dissmissLoginDialog();
		}
		
	}

	public static void dissmissLoginDialog()
	{
		// Does nothing if no dialog has been created yet or it is already closed.
		if (loginDialog != null && loginDialog.isShowing())
		{
			loginDialog.dismiss();
		}
	}
	
	public void login(JSONArray array,Integer caller) throws JSONException
	{
		// An empty array makes getJSONObject throw JSONException, which continueNext catches.
		JSONObject oneMainElement = array.getJSONObject(0);
		// An answer without a status shows the generic error toast; a status other than 0 or 1
		// shows nothing.
		if (oneMainElement.has("status"))
		{
			int status = oneMainElement.getInt("status");
			if (status == 0)
			{
				if(caller == JsonHttpReader.FORGOT_USERNAME_OR_PASSWORD)
				{
					Toast.makeText(context, R.string.loginInfoHasNotBeenSentToYourEmail,
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					loginDialog.dismiss();
					Toast.makeText(context, R.string.wrongUsernameOrPassword,
							Toast.LENGTH_SHORT).show();
						loginDialog.dismiss();
				}
				
			} else if (status == 1)
			{
				if(caller == JsonHttpReader.FORGOT_USERNAME_OR_PASSWORD)
				{
					Toast.makeText(context, R.string.loginInfoHasBeenSentToYourEmail,
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					loginDialog.dismiss();
					// Both values are read before any preference is written, so a missing key
					// throws JSONException and leaves the stored account unchanged.
					String userId = oneMainElement.getString("agentID");
					String passcode = oneMainElement.getString("agentPasscode");
					
					PreferenceManager.getInstance(context).setUserId(userId);
					PreferenceManager.getInstance(context).setPassCode(passcode);
					// The email stored is the text typed in the username field.
					PreferenceManager.getInstance(context).setEmail(username.getText().toString());
					PreferenceManager.getInstance(context).setIsRegisteres(true);
					
					Intent mainIntent = new Intent(this, JobList.class);
					mainIntent.putExtra("firstTimeLoginShowPasscode", true);
					startActivity(mainIntent);
				}
				
			}
		}
		else
		{
			Toast.makeText(context, R.string.errorHappened, Toast.LENGTH_SHORT).show();
		}
	}
	

	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{
		case R.id.loginBtn:
			// Username and password are checked for emptiness in that order, so only one message
			// is shown per tap.
			if(username.getText().toString().equals(""))
			{
				Toast.makeText(context, R.string.usernameRequred, Toast.LENGTH_SHORT).show();
			}
			else if(password.getText().toString().equals(""))
			{
				Toast.makeText(context, R.string.passwordRequred, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// conn can be null if the connectivity service was not returned; the request is
				// then refused as offline.
				if (conn != null && NetworkUtil.haveNetworkConnection(conn))
				{
					
					JsonHttpReader httpReader = new JsonHttpReader(this,JsonHttpReader.ACTION_LOGIN);
					// Values are encoded before substitution, so an "&" or "=" in a credential
					// cannot split the body; for example "a&b" is sent as "a%26b".
					String data = "username=[1]&password=[2]".replace("[1]", encode(username.getText().toString()))
							.replace("[2]", encode(password.getText().toString()));
					
					httpReader.setHttpPostParams(data);

					httpReader.execute(new String[]
					{ "https://api.example/secure/api/index.php?action=login" });
					// Shown after the request starts; continueNext closes it when the answer
					// arrives.
					loginDialog();
				} else
				{
					Toast.makeText(context,
							R.string.internetConnectionFaild,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.forgotUsernameOrPasswordTxt:
			forgotUsernameOrPasswordDialog();
			break;
		default:
			break;
		}
		
	}

	// Form-encodes a value for the POST body
	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			// Java guarantees UTF-8 support, so in practice this branch is never reached.
			return value;
		}
	}

	
	@Override
	public void initVariables()
	{
		login = (Button) findViewById(R.id.loginBtn);
		username = (EditText) findViewById(R.id.usernameInput);
		password = (EditText) findViewById(R.id.passwordInput);
		forgotUsernameOrPass = (TextView) findViewById(R.id.forgotUsernameOrPasswordTxt);
		login.setOnClickListener(this);
		forgotUsernameOrPass.setOnClickListener(this);
	}
	
	public void loginDialog()
	{
		loginDialog = new Dialog(context);
		loginDialog.setContentView(R.layout.loading_dialog);
		((TextView)loginDialog.findViewById(R.id.loadingText)).setText(R.string.loading);
		loginDialog.setTitle(R.string.pleaseWait);
		// Not cancelable, so only the answer handling closes it.
		loginDialog.setCancelable(false);
		loginDialog.show();
	}

	private void forgotUsernameOrPasswordDialog()
	{
		forgotUsernamePassDialog = new Dialog(context);
		forgotUsernamePassDialog.setTitle(R.string.forgotUsernameOrPassword);
		forgotUsernamePassDialog.setContentView(R.layout.forgot_username_password_dialog);
		forgotUsernamePassDialog.setCancelable(false);
		
		final EditText email = (EditText) forgotUsernamePassDialog.findViewById(R.id.emailInput);
		final Button sendEmail = (Button) forgotUsernamePassDialog.findViewById(R.id.sendForgotUsernamePass);
		Button cancelEmail = (Button) forgotUsernamePassDialog.findViewById(R.id.cancelForgotUsernamePass);
		
		sendEmail.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(PoloUtils.isValidEmail(email.getText()))
				{
					JsonHttpReader httpReader = new JsonHttpReader(Login.this,JsonHttpReader.FORGOT_USERNAME_OR_PASSWORD);
					// The email is encoded the same way as the login fields; the answer's toast is
					// shown by login.
					String data = "agentEmail=[1]".replace("[1]", encode(email.getText().toString()));
					
					httpReader.setHttpPostParams(data);

					httpReader.execute(new String[]
					{ "https://api.example/secure/api/index.php?action=passRecovery" });
					// The dialog closes as soon as the request starts, without waiting for the
					// answer.
					forgotUsernamePassDialog.dismiss();
				}
				else
				{
					Toast.makeText(context, R.string.emailIsNotValid
							,Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		cancelEmail.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				forgotUsernamePassDialog.dismiss();	
			}
		});
		
		forgotUsernamePassDialog.show();
	}

	@Override
	public void onBackPressed() 
	{
		// The second press within 2000 ms sends the task to the back without finishing the
		// activity.
		if (doubleBackToExitPressedOnce) 
		{
			moveTaskToBack(true);
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getString(R.string.pleaseClickBackAgain),
				Toast.LENGTH_SHORT).show();

		new Handler().postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

}
