/*
 * Picks the account screen to show and reports back to AccountManager when an authenticator
 * request started it. onCreate shows the account fragment if an account of the app's type exists,
 * else the start fragment. login and create_account push their screens onto the back stack, and
 * showAccount clears that stack. Fragments store the result with setAccountAuthenticatorResult.
 * finish sends that result, or a cancel error when none was set, once.
 */
package com.cyrolio.myStyleDiary;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.cyrolio.myStyleDiary.fragment.AccountCreateFragment;
import com.cyrolio.myStyleDiary.fragment.AccountFbFragment;
import com.cyrolio.myStyleDiary.fragment.AccountFragment;
import com.cyrolio.myStyleDiary.fragment.AccountLoginFragment;
import com.cyrolio.myStyleDiary.fragment.AccountStartFragment;
import com.cyrolio.myStyleDiary.sync.AccountAuthenticatorService;

/**
 * Account screens: the start screen without an account, the account screen with one. When
 * started by the authenticator, the result set here is handed back to AccountManager on finish.
 */
public class LoginActivity extends FragmentActivity {

	public static final String ACCOUNT = "com.cyrolio.myStyleDiary.account";

	private AccountAuthenticatorResponse mAccountAuthenticatorResponse;
	private Bundle mResultBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (mAccountAuthenticatorResponse != null) {
			// Tells the caller that this screen is handling the request.
			mAccountAuthenticatorResponse.onRequestContinued();
		}

		// After a recreation the fragment manager restores the shown fragment, so none is added
		// here.
		if (savedInstanceState == null) {
			Account[] accounts = AccountManager.get(this).getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE);
			if (accounts.length > 0) {
				// When several accounts exist, only the first is shown.
				showAccount(accounts[0]);
			} else {
				show(new AccountStartFragment(), false);
			}
		}
	}

	public void login() {
		show(new AccountLoginFragment(), true);
	}

	public void create_account() {
		show(new AccountCreateFragment(), true);
	}

	/**
	 * Shows the account screen in place of the screens that led to it.
	 */
	public void showAccount(Account account) {
		// Popping everything inclusively removes the login or create screens, so Back does not
		// lead to them.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// An account with a FACEBOOK_TOKEN user data value gets the Facebook account screen.
		boolean facebook = AccountManager.get(this).getUserData(account, AccountAuthenticatorService.FACEBOOK_TOKEN) != null;
		Fragment fragment = facebook ? new AccountFbFragment() : new AccountFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable(ACCOUNT, account);
		fragment.setArguments(arguments);
		show(fragment, false);
	}

	public void setAccountAuthenticatorResult(Bundle result) {
		mResultBundle = result;
	}

	private void show(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, fragment);
		if (addToBackStack) ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void finish() {
		if (mAccountAuthenticatorResponse != null) {
			if (mResultBundle != null) {
				mAccountAuthenticatorResponse.onResult(mResultBundle);
			} else {
				// Reached when the screen closes before any fragment set a result.
				mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// Cleared so that a later finish call does not answer the response a second time.
			mAccountAuthenticatorResponse = null;
		}
		super.finish();
	}
}
