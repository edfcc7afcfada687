/*
 * Drives LoginActivity's account screens under Robolectric against the backend that AppTest runs:
 * the start screen, creating an account, logging in, a forgotten password, changing the password
 * and deleting the account. The authenticator binder and the REST methods are also called
 * directly. The helpers open LoginActivity from MainActivity's settings tab and fill in the
 * fragment shown in android.R.id.content. They tap its buttons and drain the main looper, while
 * runStartedServices performs the ProcessorService calls those taps start. Results are read back
 * from AccountManager under TYPE and from the dialogs, toasts and fragment each step leaves
 * showing.
 */
package com.cyrolio.myStyleDiary;

import static com.cyrolio.myStyleDiary.StartTest.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.fragment.AccountChangePasswordFragment;
import com.cyrolio.myStyleDiary.fragment.AccountCreateFragment;
import com.cyrolio.myStyleDiary.fragment.AccountFbFragment;
import com.cyrolio.myStyleDiary.fragment.AccountFragment;
import com.cyrolio.myStyleDiary.fragment.AccountLoginFragment;
import com.cyrolio.myStyleDiary.fragment.AccountStartFragment;
import com.cyrolio.myStyleDiary.rest.method.MSDHttpException;
import com.cyrolio.myStyleDiary.rest.method.TokenMethod;
import com.cyrolio.myStyleDiary.rest.method.UserMethod;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService;
import com.cyrolio.myStyleDiary.sync.AccountAuthenticatorService;
import com.facebook.Session;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	/**
	 * Account type used to look up, add and register accounts; account() finds nothing unless the
	 * app stores its accounts under this same type.
	 */
	static final String TYPE = "com.cyrolio.myStyleDiary.account";

	/**
	 * The LoginActivity under test; openAccount replaces it, and shown, type and tap all act on
	 * whatever it holds.
	 */
	private LoginActivity login;
	private ActivityController<LoginActivity> loginScreen;

	/** MainActivity, settings tab, "My account"; a screen opened before is left. */
	private LoginActivity openAccount() {
		// Takes an earlier LoginActivity through the rest of its lifecycle, so a second
		// openAccount in one test leaves only one login screen alive.
		if (loginScreen != null) loginScreen.pause().stop().destroy();
		ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		// Lets the work that setup posted run before the settings button is clicked.
		idle();
		MainActivity main = mainScreen.get();
		click(main, R.id.settings_button);
		// content comes from StartTest and returns the fragment the settings tab swapped in; this
		// click only records the start of the next activity.
		content(main).getView().findViewById(R.id.myAccount).performClick();
		// The recorded intent is replayed below, so LoginActivity gets exactly the extras
		// MainActivity put in.
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Pauses and stops MainActivity as the system would once LoginActivity covers it.
		mainScreen.pause().stop();
		loginScreen = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		login = loginScreen.get();
		idle();
		return login;
	}

	/**
	 * LoginActivity swaps a fragment into the content container for each screen, so the class of
	 * this fragment tells which screen is up.
	 */
	private Fragment shown() {
		return login.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Sets the text without idling; the value is read only when a later tap triggers the click.
	 */
	private void type(int id, String text) {
		((EditText) shown().getView().findViewById(id)).setText(text);
	}

	private void tap(int id) {
		// The click's fragment transactions and dialogs are posted, and the idle call after it
		// runs them before any assertion.
		shown().getView().findViewById(id).performClick();
		idle();
	}

	/**
	 * Returns the latest alert's message, dismisses that alert and clears the shadow's record.
	 * Without the reset, the next getLatestAlertDialog call would still return this alert, and
	 * forgot's wait would end on a stale one.
	 */
	private static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		ShadowAlertDialog.reset();
		return message;
	}

	private String s(int id) {
		return app.getString(id);
	}

	private Account account() {
		// Returns the first account of TYPE, or null when there is none; the tests use the null to
		// check that logout or a failed creation left no account.
		Account[] accounts = AccountManager.get(app).getAccountsByType(TYPE);
		return accounts.length == 0 ? null : accounts[0];
	}

	/** Creates the user through the account screens; the account screen shows at the end. */
	private void create(String name, String password) {
		// Precondition: the start screen is shown. The first tap opens AccountCreateFragment, and
		// the second tap presses that fragment's submit button, which has the same id.
		tap(R.id.create_account);
		type(R.id.login, name);
		type(R.id.password, password);
		type(R.id.password_again, password);
		tap(R.id.create_account);
		// Creation goes to the server through ProcessorService, so nothing is stored until the
		// started service has run here.
		runStartedServices();
	}

	private void logIn(String name, String password) {
		// Precondition, as for create: the start screen is shown; log_in opens
		// AccountLoginFragment.
		tap(R.id.log_in);
		type(R.id.username, name);
		type(R.id.password, password);
		tap(R.id.login);
		runStartedServices();
	}

	@Test
	public void theStartScreenOffersLogInAndCreateAccount() {
		openAccount();
		assertTrue(shown() instanceof AccountStartFragment);
		assertEquals(View.VISIBLE, login.findViewById(R.id.log_in).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.create_account).getVisibility());
		// Opened from the settings tab, the start screen hides skip.
		assertEquals(View.GONE, login.findViewById(R.id.skip).getVisibility());
	}

	@Test
	public void createAccountValidatesPostsAndAddsTheAccountOnce() {
		openAccount();
		tap(R.id.create_account);
		assertTrue(shown() instanceof AccountCreateFragment);
		tap(R.id.create_account);
		// An empty form reports both problems in one dialog, joined by a newline, rather than
		// stopping at the first.
		assertEquals(s(R.string.login_cannot_be_empty) + "\n" + s(R.string.password_cannot_be_empty), dialog());
		type(R.id.login, "not an address");
		type(R.id.password, "one");
		type(R.id.password_again, "two");
		tap(R.id.create_account);
		assertEquals(s(R.string.invalid_email) + "\n" + s(R.string.password_does_not_match), dialog());
		// Input that fails validation never starts a service, so nothing is sent.
		assertNull(shadowOf(app).peekNextStartedService());

		type(R.id.login, "anna@example.com");
		type(R.id.password, "secret");
		type(R.id.password_again, "secret");
		tap(R.id.create_account);
		runStartedServices();
		Account account = account();
		assertEquals("anna@example.com", account.name);
		assertEquals("secret", AccountManager.get(app).getPassword(account));
		// Creation also switches on automatic sync for the provider's authority.
		assertTrue(ContentResolver.getSyncAutomatically(account, MSDProvider.AUTHORITY));
		assertTrue(shown() instanceof AccountFragment);
		assertEquals(app.getString(R.string.log_info, "anna@example.com"), ((TextView) login.findViewById(R.id.log_info)).getText().toString());

		tap(R.id.logout);
		// Logout removes the account from AccountManager and returns to the start screen.
		assertNull(account());
		assertTrue(shown() instanceof AccountStartFragment);
		create("anna@example.com", "other");
		// The server refuses a second user with the same login, and the screen shows
		// user_already_exists without adding an account; this is the "once" of the test name.
		assertEquals(s(R.string.user_already_exists), dialog());
		assertNull(account());
	}

	@Test
	public void logInChecksTheFieldsAndThePasswordAndStoresTheUsersIdAndToken() throws Exception {
		openAccount();
		create("bea@example.com", "secret");
		tap(R.id.logout);

		tap(R.id.log_in);
		assertTrue(shown() instanceof AccountLoginFragment);
		tap(R.id.login);
		assertEquals(s(R.string.login_cannot_be_empty) + "\n" + s(R.string.password_cannot_be_empty), dialog());
		type(R.id.username, "bea@example.com");
		type(R.id.password, "wrong");
		tap(R.id.login);
		runStartedServices();
		assertEquals(s(R.string.bad_username_or_password), dialog());
		assertNull(account());

		// With no active network, login gives up before starting a service and shows no dialog
		// either.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		type(R.id.password, "secret");
		tap(R.id.login);
		assertNull(shadowOf(app).peekNextStartedService());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Restores a connected Wi-Fi network so the next login attempt reaches the server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		tap(R.id.login);
		runStartedServices();
		Account account = account();
		assertEquals("bea@example.com", account.name);
		String token = AccountManager.get(app).getUserData(account, AccountManager.KEY_AUTHTOKEN);
		assertNotNull(token);
		// The token is kept as user data; placing it in MSD_TOKEN lets UserMethod make an
		// authenticated call, and the "_id" user data is the user's id on the server.
		MSDApplication.MSD_TOKEN = token;
		assertEquals(UserMethod.getSingle(Long.parseLong(AccountManager.get(app).getUserData(account, "_id"))).login, "bea@example.com");
		assertTrue(shown() instanceof AccountFragment);
	}

	private String forgot(String email) {
		// Precondition: AccountLoginFragment is shown. The latest alert after this tap is the
		// email prompt, whose view is an EditText.
		tap(R.id.password_forgot);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Clears the prompt from the record so the wait below can only end on a dialog shown after
		// the button press.
		ShadowAlertDialog.reset();
		((EditText) shadowOf(ask).getView()).setText(email);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The task shows its progress dialog first; the answer comes after it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return dialog();
	}

	@Test
	public void forgotPasswordTellsWhatTheServerAnswered() {
		openAccount();
		create("cleo@example.com", "secret");
		tap(R.id.logout);
		tap(R.id.log_in);
		// The three server outcomes map to three different messages: a known address, an unknown
		// one and one that cannot be sent to.
		assertEquals(s(R.string.password_forgot_success), forgot("cleo@example.com"));
		assertEquals(s(R.string.password_forgot_no_user), forgot("nobody@example.com"));
		assertEquals(s(R.string.password_forgot_send_error), forgot("no address"));

		// Back while the reset runs: the stand-in is kept busy until the screen has gone.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		synchronized (backend) {
			tap(R.id.password_forgot);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(ask).getView()).setText("cleo@example.com");
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// Waits until exactly one AsyncTask is running, that is, until the reset has started
			// and is held, before Back is pressed.
			waitFor(() -> tasks.getActiveCount() == 1);
			// Anything shown from here on comes after Back, which is what the null check below
			// relies on.
			ShadowAlertDialog.reset();
			login.onBackPressed();
			idle();
		}
		// Once the lock is released the request finishes; this waits until no task is left
		// running.
		waitFor(() -> tasks.getActiveCount() == 0);
		idle();
		// The result of a task whose screen has gone shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Back took the login screen away and left the start screen.
		assertTrue(shown() instanceof AccountStartFragment);
		tap(R.id.log_in);
		stopBackend();
		// With the backend stopped, the reset fails and shows unknown_error.
		assertEquals(s(R.string.unknown_error), forgot("cleo@example.com"));
	}

	/** The host's part: AccountManager hands out the account's token, as the authenticator would. */
	private void startWithToken(Account account) {
		// Registers an authenticator for TYPE with the shadow AccountManager so that it can hand
		// out a token.
		shadowOf(AccountManager.get(app)).addAuthenticator(TYPE);
		AccountManager.get(app).setAuthToken(account, TYPE, AccountManager.get(app).getUserData(account, AccountManager.KEY_AUTHTOKEN));
		// Cleared so that the assertion below proves MainActivity fetched the token itself when it
		// started.
		MSDApplication.MSD_TOKEN = null;
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
		idle();
		assertNotNull(MSDApplication.MSD_TOKEN);
	}

	@Test
	public void changePasswordValidatesAndTheServerThenTakesOnlyTheNewOne() throws Exception {
		openAccount();
		create("dora@example.com", "secret");
		tap(R.id.logout);
		logIn("dora@example.com", "secret");
		startWithToken(account());
		openAccount();
		tap(R.id.change_password);
		assertTrue(shown() instanceof AccountChangePasswordFragment);

		type(R.id.old_password, "wrong");
		tap(R.id.change_password);
		// Both messages appear straight after the tap, with no service run, so the old password is
		// checked on the device.
		assertEquals(s(R.string.bad_old_password) + "\n" + s(R.string.password_cannot_be_empty), dialog());
		type(R.id.old_password, "secret");
		type(R.id.password, "new one");
		type(R.id.password_again, "new two");
		tap(R.id.change_password);
		assertEquals(s(R.string.password_does_not_match), dialog());

		type(R.id.password_again, "new one");
		tap(R.id.change_password);
		runStartedServices();
		assertEquals(s(R.string.password_succesfully_changed), ShadowToast.getTextOfLatestToast());
		assertEquals("new one", AccountManager.get(app).getPassword(account()));
		assertTrue(shown() instanceof AccountFragment);
		// The server now refuses the old password with 401 and accepts the new one with 200.
		assertEquals(401, TokenMethod.get("dora@example.com", "secret").code);
		assertEquals(200, TokenMethod.get("dora@example.com", "new one").code);

		// A change that fails on the way closes the progress and says so.
		stopBackend();
		// On AccountFragment this id reopens the change form, and the same id then submits it.
		tap(R.id.change_password);
		type(R.id.old_password, "new one");
		type(R.id.password, "third");
		type(R.id.password_again, "third");
		tap(R.id.change_password);
		// The progress dialog is captured before the service runs, so its state after the failure
		// can be checked.
		Dialog progress = ShadowDialog.getLatestDialog();
		runStartedServices();
		assertFalse(progress.isShowing());
		assertEquals(s(R.string.password_change_failed), dialog());
		// A failed change leaves the stored password as it was.
		assertEquals("new one", AccountManager.get(app).getPassword(account()));
	}

	@Test
	public void deleteAccountDeletesTheUserAndTheirOutfitsThenLogsOut() throws Exception {
		openAccount();
		create("eve@example.com", "secret");
		tap(R.id.logout);
		logIn("eve@example.com", "secret");
		Account account = account();
		String userId = AccountManager.get(app).getUserData(account, "_id");
		// Two local outfits are made, and only the first is given this user's "_id" as its owner
		// below.
		long mine = outfit("mine", 1000, 1, 1);
		long other = outfit("not mine", 2000, 1, 1);
		android.content.ContentValues owner = new android.content.ContentValues();
		owner.put("userid", userId);
		app.getContentResolver().update(MSDProvider.Outfit.URI.buildUpon().appendPath("" + mine).build(), owner, null, null);
		// Deletion calls the server with the account's token, so MainActivity must have picked it
		// up first.
		startWithToken(account);

		openAccount();
		// A deletion that fails on the way closes the progress and says so; the account stays.
		backend.stop();
		tap(R.id.delete_account);
		// Confirms the deletion prompt so that the request is sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The latest dialog is now the progress shown while the request runs.
		Dialog progress = ShadowDialog.getLatestDialog();
		runStartedServices();
		assertFalse(progress.isShowing());
		assertEquals(s(R.string.unknown_error), dialog());
		assertNotNull(account());
		backend.start(PORT);

		tap(R.id.delete_account);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(R.string.delete_account_confirm), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		runStartedServices();
		AlertDialog deleted = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(R.string.delete_account_deleted), shadowOf(deleted).getMessage().toString());
		// The neutral button acknowledges the deletion, and the logout follows from it.
		deleted.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();

		assertNull(account());
		assertTrue(shown() instanceof AccountStartFragment);
		android.database.Cursor c = app.getContentResolver().query(MSDProvider.Outfit.URI, new String[]{"_id"}, null, null, null);
		// Only the outfit that had no owner is left.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(other, c.getLong(0));
		c.close();
		// The user is gone on the server too, so the old login gets 401.
		assertEquals(401, TokenMethod.get("eve@example.com", "secret").code);
	}

	/** The host's part of AccountManager: binds the authenticator and calls it. */
	static class Answer extends IAccountAuthenticatorResponse.Stub {
		/**
		 * Bundle passed to onResult; it stays null when the authenticator reports an error
		 * instead.
		 */
		Bundle result;
		/**
		 * Code passed to onError, or 0 while none has been reported.
		 */
		int error;

		public void onResult(Bundle value) {
			result = value;
		}

		public void onRequestContinued() {
		}

		public void onError(int errorCode, String errorMessage) {
			error = errorCode;
		}
	}

	private IAccountAuthenticator authenticator() {
		// AbstractAccountAuthenticator checks that its caller holds ACCOUNT_MANAGER, so the calls
		// below would be refused without it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		// A new process: the authenticator kept by an earlier test's application goes.
		ReflectionHelpers.setStaticField(AccountAuthenticatorService.class, "sAccountAuthenticator", null);
		// Binding with the authenticator action returns the authenticator's binder.
		IBinder binder = Robolectric.buildService(AccountAuthenticatorService.class).create().get()
				.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
		// asInterface on a binder in the same process returns the stub itself, so each call runs
		// on this thread and has filled Answer by the time it returns.
		return IAccountAuthenticator.Stub.asInterface(binder);
	}

	@Test
	public void theAuthenticatorGetsTheServersTokenOrFailsAndAddsThroughLoginActivity() throws Exception {
		// The user is created on the server directly, while the account below exists only on the
		// device, holding the password.
		UserMethod.post("{\"login\":\"fay@example.com\",\"password\":\"secret\"}");
		AccountManager am = AccountManager.get(app);
		Account account = new Account("fay@example.com", TYPE);
		am.addAccountExplicitly(account, "secret", null);
		IAccountAuthenticator authenticator = authenticator();

		Answer answer = new Answer();
		authenticator.getAuthToken(answer, account, TYPE, new Bundle());
		String token = answer.result.getString(AccountManager.KEY_AUTHTOKEN);
		// getAuthToken also writes the token and the user's server id into the account's user
		// data.
		assertEquals(token, am.getUserData(account, AccountManager.KEY_AUTHTOKEN));
		assertEquals("" + answer.result.getLong("_id"), am.getUserData(account, "_id"));
		MSDApplication.MSD_TOKEN = token;
		assertEquals("fay@example.com", UserMethod.getSingle(answer.result.getLong("_id")).login);

		am.setPassword(account, "wrong");
		answer = new Answer();
		// A wrong password gives no result and is reported as ERROR_CODE_NETWORK_ERROR.
		authenticator.getAuthToken(answer, account, TYPE, new Bundle());
		assertNull(answer.result);
		assertEquals(AccountManager.ERROR_CODE_NETWORK_ERROR, answer.error);

		am.setPassword(account, "secret");
		stopBackend();
		answer = new Answer();
		authenticator.getAuthToken(answer, account, TYPE, new Bundle());
		// An unreachable server is reported with the same code.
		assertEquals(AccountManager.ERROR_CODE_NETWORK_ERROR, answer.error);

		answer = new Answer();
		// Adding an account returns an intent for LoginActivity that carries the response, so
		// LoginActivity can answer the caller.
		authenticator.addAccount(answer, TYPE, null, null, new Bundle());
		Intent add = answer.result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());
		assertNotNull(add.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
	}

	@Test
	public void aFacebookAccountShowsItsScreenWithASessionThatNeverOpened() {
		AccountManager am = AccountManager.get(app);
		Account account = new Account("gina", TYPE);
		// An account with no password but a Facebook token in its user data.
		am.addAccountExplicitly(account, null, null);
		am.setUserData(account, AccountAuthenticatorService.FACEBOOK_TOKEN, "from facebook");
		// Called only for its side effects: the granted permission and the cleared static
		// authenticator.
		authenticator();
		openAccount();
		assertTrue(shown() instanceof AccountFbFragment);
		// No Facebook session has opened, so no name is filled in.
		assertEquals("", ((TextView) login.findViewById(R.id.name)).getText().toString());
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void userAndTokenMethodsAnswerEachStatus() throws Exception {
		// 201 on a new user; as the next line checks, the body sent as UTF-8 comes back with the
		// same login.
		assertEquals(201, UserMethod.post("{\"login\":\"hana@example.com\",\"password\":\"secret\"}").code);
		// The JSON goes out as UTF-8: a name outside Latin-1 comes back as sent.
		assertTrue(UserMethod.post("{\"login\":\"łucja@example.com\",\"password\":\"secret\"}").body.contains("łucja@example.com"));
		// The same login again gets 409.
		assertEquals(409, UserMethod.post("{\"login\":\"hana@example.com\",\"password\":\"other\"}").code);
		// A body with no password is rejected with 400, which UserMethod throws as
		// MSDHttpException.
		assertStatus(400, () -> UserMethod.post("{\"login\":\"ida@example.com\"}"));
		// TokenMethod returns a 401 as a response code rather than throwing it.
		assertEquals(401, TokenMethod.get("hana@example.com", "other").code);
		ProcessorService.Response token = TokenMethod.get("hana@example.com", "secret");
		assertEquals(200, token.code);
		assertTrue(token.success);

		// An unknown token makes both the update and the delete fail with 401.
		MSDApplication.MSD_TOKEN = "not a token";
		assertStatus(401, () -> UserMethod.put("{\"password\":\"new\"}"));
		assertStatus(401, () -> UserMethod.delete());
		// The token is read from the JSON body of the successful token response.
		MSDApplication.MSD_TOKEN = new com.google.gson.Gson().fromJson(token.body, com.cyrolio.myStyleDiary.rest.model.TokenResponse.class).token;
		assertStatus(404, () -> UserMethod.getSingle(99999));
		assertEquals(200, UserMethod.put("{\"password\":\"new\"}").code);
		assertEquals(200, UserMethod.delete().code);

		// With the backend down, the token call throws NetworkErrorException instead of returning
		// a response.
		stopBackend();
		try {
			TokenMethod.get("hana@example.com", "new");
			fail();
		} catch (NetworkErrorException expected) {
		}
	}

	/**
	 * Lets a lambda that throws checked exceptions be passed to assertStatus.
	 */
	interface Call {
		Object run() throws Exception;
	}

	/**
	 * Passes only if the call throws MSDHttpException with this status; a normal return fails, and
	 * any other exception propagates.
	 */
	private static void assertStatus(int status, Call call) throws Exception {
		try {
			call.run();
			fail();
		} catch (MSDHttpException e) {
			assertEquals(status, e.getStatusCode());
		}
	}
}
