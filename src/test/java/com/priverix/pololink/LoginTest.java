package com.priverix.pololink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LoginTest extends AppTest {

	/** The start: the launcher intent opens Login; its title and visible texts are printed. */
	@Test
	public void launcherOpensLogin() throws Exception {
		Activity login = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(login instanceof Login);
		System.out.println("Screen: " + login.getTitle());
		printTexts(login.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void loginStoresTheAgentAndOpensJobList() throws Exception {
		final Login login = start(new Intent(app, Login.class));
		((EditText) login.findViewById(R.id.usernameInput)).setText("agent@example.com");
		((EditText) login.findViewById(R.id.passwordInput)).setText("secret");
		login.findViewById(R.id.loginBtn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		assertEquals("7", prefs().getUserId());
		assertEquals("1234", prefs().getPassCode());
		assertEquals("agent@example.com", prefs().getEmail());
		assertTrue(prefs().isRegistered());
		JobList jobList = start(nextStarted(login));
		waitForToast("Your passcode is 1234");
	}
}
