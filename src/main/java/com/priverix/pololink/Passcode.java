/*
 * Gate screen that asks for the passcode saved in PreferenceManager. The keyboard Done action and
 * the button run the same check, opening JobList on a match and showing a toast otherwise. When
 * preferences say the passcode screen is not to be shown, onCreate opens JobList straight away.
 */
package com.priverix.pololink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priverix.pololink.interfaces.InitVariables;
import com.priverix.pololink.utils.PoloUtils;
import com.priverix.pololink.utils.PreferenceManager;

public class Passcode extends Activity implements View.OnClickListener, InitVariables
{

	Context context;
	EditText passcode;
	Button loginWithPasscode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode);

		context = this;
		
		// The passcode screen is skipped only when this preference is false; the input is still
		// set up afterwards.
		if(!PreferenceManager.getInstance(context).getPasscodeScreenVisibility())
		{
			Intent intent = new Intent(context, JobList.class);
			startActivity(intent);
		}
		
		initVariables();

		passcode.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the Done action is handled; other editor actions do nothing here.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					if (passcode.getText().toString().equals(""))
					{
						Toast.makeText(context, R.string.passcodeRequired, Toast.LENGTH_SHORT)
								.show();
					} else
					{
						String inputPasscode = passcode.getText().toString();
						String currentPasscode = PreferenceManager
								.getInstance(context).getPassCode();
						
						// Exact, case-sensitive string match against the stored passcode.
						if (inputPasscode.equals(currentPasscode))
						{
							Intent intent = new Intent(context, JobList.class);
							startActivity(intent);
						} else
						{
							Toast.makeText(context, R.string.wrongPasscode, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
				// Returning false leaves the action unconsumed, so the default editor handling
				// still runs.
				return false;
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true with nothing inflated, so no menu items are added.
		return true;
		
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.loginWithPasscodeBtn:
			// Same empty check and comparison as the Done action.
			if (passcode.getText().toString().equals(""))
			{
				Toast.makeText(context, R.string.passcodeRequired, Toast.LENGTH_SHORT)
						.show();
			} else
			{
				String inputPasscode = passcode.getText().toString();
				String currentPasscode = PreferenceManager
						.getInstance(context).getPassCode();
				
				if (inputPasscode.equals(currentPasscode))
				{
					Intent intent = new Intent(context, JobList.class);
					startActivity(intent);
				} else
				{
					Toast.makeText(context, R.string.wrongPasscode, Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void fillJobDetailsInputs()
	{
	}

	@Override
	public void initVariables()
	{
		passcode = (EditText) findViewById(R.id.passcodeInput);
		loginWithPasscode = (Button) findViewById(R.id.loginWithPasscodeBtn);
		loginWithPasscode.setOnClickListener(this);
	}
	

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs on every return to this screen, not only on first creation.
		PoloUtils.redirectToLogin(context);
	}

}
