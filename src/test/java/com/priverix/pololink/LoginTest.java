/*
 * Tests the sign-in flow. It covers the launcher opening Login, a successful login storing agent
 * id, passcode and email and leading to JobList, and the toasts for an empty username, a wrong
 * password and no network. It also covers the forgot-credentials dialog for invalid, unknown and
 * known emails, the Passcode screen's routing in each state, and the passcode dialog shown when
 * the screen turns on.
 */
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

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

	/**
	 * Walks the view tree depth first and skips invisible subtrees. Every TextView, buttons and
	 * edit fields included, prints its text, or its hint in brackets when the text is empty.
	 */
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
		// Login gets its reply asynchronously; this waits until it has started its next activity.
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
		// The first JobList after login shows the stored passcode in a toast.
		waitForToast("Your passcode is 1234");
	}

	private void typeAndLogin(Login login, String username, String password) {
		((EditText) login.findViewById(R.id.usernameInput)).setText(username);
		((EditText) login.findViewById(R.id.passwordInput)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
	}

	@Test
	public void loginErrorsGiveTheirToasts() throws Exception {
		Login login = start(new Intent(app, Login.class));
		typeAndLogin(login, "", "secret");
		// An empty username is rejected before any network call, so the toast is already there and
		// no waiting is needed.
		assertEquals(string(R.string.usernameRequred), ShadowToast.getTextOfLatestToast());
		typeAndLogin(login, "agent@example.com", "wrong");
		// A wrong password is rejected only after the server replies, so this waits for the toast;
		// nothing is stored and nothing is started.
		waitForToast(string(R.string.wrongUsernameOrPassword));
		assertTrue(!prefs().isRegistered() && nextStarted(login) == null);
		// With no active network, the login stops at the connectivity check and shows its toast at
		// once.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		typeAndLogin(login, "agent@example.com", "secret");
		assertEquals(string(R.string.internetConnectionFaild), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgotDialogSendsRecoveryForKnownEmailsOnly() throws Exception {
		Login login = start(new Intent(app, Login.class));
		// Each case pairs the typed email with the toast it should produce: invalid format,
		// unknown address, known address.
		String[][] cases = { { "not an e-mail", string(R.string.emailIsNotValid) },
				{ "nobody@example.com", string(R.string.loginInfoHasNotBeenSentToYourEmail) },
				{ "agent@example.com", string(R.string.loginInfoHasBeenSentToYourEmail) } };
		for (String[] c : cases) {
			login.findViewById(R.id.forgotUsernameOrPasswordTxt).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.emailInput)).setText(c[0]);
			dialog.findViewById(R.id.sendForgotUsernamePass).performClick();
			waitForToast(c[1]);
			// Dismissed so that the next click opens a new dialog, which getLatestDialog then
			// returns.
			dialog.dismiss();
		}
	}

	@Test
	public void passcodeGateOpensJobListForTheRightCodeOnly() throws Exception {
		signIn("7", "1234");
		Login login = start(new Intent(app, Login.class));
		// A registered agent who opens Login is sent on to the Passcode screen.
		Passcode passcode = start(nextStarted(login));
		EditText input = (EditText) passcode.findViewById(R.id.passcodeInput);
		// Submitting an empty input only shows the required toast.
		passcode.findViewById(R.id.loginWithPasscodeBtn).performClick();
		assertEquals(string(R.string.passcodeRequired), ShadowToast.getTextOfLatestToast());
		input.setText("9999");
		// The keyboard's Done action submits the code just as the button does.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(string(R.string.wrongPasscode), ShadowToast.getTextOfLatestToast());
		// A wrong code starts no activity.
		assertEquals(null, nextStarted(passcode));
		input.setText("1234");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(JobList.class.getName(), nextStarted(passcode).getComponent().getClassName());
		passcode.findViewById(R.id.loginWithPasscodeBtn).performClick();
		assertEquals(JobList.class.getName(), nextStarted(passcode).getComponent().getClassName());

		// With the passcode screen turned off, Passcode goes straight on to JobList.
		prefs().setPasscodeScreenVisibility(false);
		Passcode off = start(new Intent(app, Passcode.class));
		assertEquals(JobList.class.getName(), nextStarted(off).getComponent().getClassName());

		// An agent who is not registered is sent back to Login.
		prefs().setIsRegisteres(false);
		Passcode unregistered = start(new Intent(app, Passcode.class));
		assertEquals(Login.class.getName(), nextStarted(unregistered).getComponent().getClassName());
	}

	@Test
	public void screenOnAsksForThePasscodeUntilItIsRight() throws Exception {
		signIn("7", "1234");
		start(new Intent(app, JobList.class));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Idling the main looper delivers the screen-on broadcast, after which a passcode dialog
		// should be showing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.passcodeInput)).setText("0000");
		dialog.findViewById(R.id.loginWithPasscodeBtn).performClick();
		assertEquals(string(R.string.wrongPasscode), ShadowToast.getTextOfLatestToast());
		// A wrong code keeps the dialog open; only the right code closes it.
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.passcodeInput)).setText("1234");
		dialog.findViewById(R.id.loginWithPasscodeBtn).performClick();
		assertTrue(!dialog.isShowing());
	}
}
