/*
 * Drives Settings in Robolectric. One test runs the passcode change through two dialogs and the
 * server, recording every URI the default ProxySelector is asked about, then opens Passcode with
 * the new code. The other test checks the shown email, the passcode switch, a synchronize and a
 * confirmed logout. Both sign in as agent "8" first, and the first test checks the current code
 * against that agent's passcode "5678".
 */
package com.priverix.pololink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.priverix.pololink.utils.Repository;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	private static void type(Dialog dialog, int input, String text) {
		((EditText) dialog.findViewById(input)).setText(text);
	}

	@Test
	public void changePasscodeChecksTheCodesAndStoresTheServersNewOne() throws Exception {
		signIn("8", "5678");
		final StringBuffer called = new StringBuffer();
		final ProxySelector system = ProxySelector.getDefault();
		// The wrapper records each URI it is asked about and hands routing to the saved selector,
		// so connections behave as before while the test learns which endpoint was called.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				called.append(uri).append('\n');
				return system.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				system.connectFailed(uri, address, e);
			}
		});
		Settings settings = start(new Intent(app, Settings.class));
		settings.findViewById(R.id.changePasscodeBtn).performClick();
		Dialog current = ShadowDialog.getLatestDialog();
		// A wrong current code only gives the wrong-passcode toast. The same dialog then takes the
		// code the agent signed in with and opens the new-code dialog.
		type(current, R.id.currentPasscodeInput, "0000");
		current.findViewById(R.id.confirmBtn).performClick();
		assertEquals(string(R.string.wrongPasscode), ShadowToast.getTextOfLatestToast());
		type(current, R.id.currentPasscodeInput, "5678");
		current.findViewById(R.id.confirmBtn).performClick();

		Dialog newCode = ShadowDialog.getLatestDialog();
		// Each row holds the first field, the second field and the expected toast: an empty field,
		// a three-character code and two codes that differ are refused in turn.
		String[][] refused = { { "", "4321", string(R.string.allFieldsAreRequired) },
				{ "432", "432", string(R.string.passcodeMustBe4Chars) },
				{ "4321", "4322", string(R.string.fieldsDidNotMatch) } };
		for (String[] c : refused) {
			type(newCode, R.id.passcode1, c[0]);
			type(newCode, R.id.passcode2, c[1]);
			newCode.findViewById(R.id.confirmNewPasscodeBtn).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		type(newCode, R.id.passcode1, "4321");
		type(newCode, R.id.passcode2, "4321");
		newCode.findViewById(R.id.confirmNewPasscodeBtn).performClick();
		// The success toast comes after the server call, so the test waits for it.
		waitForToast(string(R.string.passcodeSuccessfullyChanged));
		// The saved selector is put back before the assertions, so a failing assertion does not
		// leave the wrapper in place.
		ProxySelector.setDefault(system);
		// The change went to the changePasscode action over https, not only into local
		// preferences.
		assertTrue(called.indexOf("https://fieldagent.example/secure/api/index.php?action=changePasscode") >= 0);
		assertEquals("4321", prefs().getPassCode());
		// The server's login answer for agent 8 now carries the new code too.
		assertEquals("4321", server("login&username=second@example.com&password=field8").getJSONObject(0).getString("agentPasscode"));

		Passcode passcode = start(new Intent(app, Passcode.class));
		((EditText) passcode.findViewById(R.id.passcodeInput)).setText("4321");
		passcode.findViewById(R.id.loginWithPasscodeBtn).performClick();
		// The new code unlocks Passcode, which then starts JobList.
		assertEquals(JobList.class.getName(), nextStarted(passcode).getComponent().getClassName());
	}

	@Test
	public void settingsShowTheAgentSynchronizeAndLogOut() throws Exception {
		signIn("8", "5678");
		prefs().setEmail("second@example.com");
		final Settings settings = start(new Intent(app, Settings.class));
		assertEquals("second@example.com", ((TextView) settings.findViewById(R.id.agentEmail)).getText().toString());
		final TextView syncDate = (TextView) settings.findViewById(R.id.lastSyncDate);
		// The text shown before any sync is kept, so the check after synchronizing can see that it
		// changed.
		final String neverSynced = syncDate.getText().toString();
		((Switch) settings.findViewById(R.id.turnPasscodeOnSwitch)).performClick();
		// One click on the switch leaves the passcode screen turned off in preferences.
		assertFalse(prefs().getPasscodeScreenVisibility());

		settings.findViewById(R.id.synchronizeBtn).performClick();
		// synchronizingDialog is a static field on Settings, and it shows as soon as the button is
		// clicked.
		assertTrue(Settings.synchronizingDialog.isShowing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The sync is done when the dialog is hidden and storage holds agent 8's two jobs.
				return !Settings.synchronizingDialog.isShowing() && Repository.getInstance().getStorage().getJobs().size() == 2;
			}
		});
		assertFalse(syncDate.getText().toString().equals(neverSynced));

		settings.findViewById(R.id.logoutBtn).performClick();
		// Logout asks for confirmation first, and the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the logout's posted work finish before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs().isRegistered());
		assertEquals("", prefs().getPassCode());
		// Logout clears the registration, the passcode and the stored jobs.
		assertTrue(Repository.getInstance().getStorage().getJobs().isEmpty());
	}
}
