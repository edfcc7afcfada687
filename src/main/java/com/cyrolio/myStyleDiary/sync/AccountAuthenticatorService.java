/*
 * Android account authenticator, served through a bound service, that gets this app's server
 * tokens. onBind hands the framework the binder of one static authenticator, created on first
 * bind. addAccount returns an intent for the login screen. getAuthToken reuses the token kept in
 * the account's user data while its stored expiry time is in the future. Otherwise it asks the
 * token endpoint for a new one, using either login and password headers or the Facebook session's
 * access token, and saves the returned token and user id back into user data. Every other callback
 * only logs and returns null.
 */
package com.cyrolio.myStyleDiary.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.cyrolio.myStyleDiary.LoginActivity;
import com.cyrolio.myStyleDiary.rest.MSDHttpClient;
import com.cyrolio.myStyleDiary.rest.model.TokenResponse;
import com.cyrolio.myStyleDiary.rest.RESTMethods;
import com.facebook.Session;
import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AccountAuthenticatorService extends Service {

	/**
	 * Static, so one authenticator is kept per process and reused by every later bind, even after
	 * the service is recreated.
	 */
	private static AccountAuthenticatorImpl sAccountAuthenticator;

	/**
	 * The names of the login headers sent to the token endpoint. FACEBOOK_TOKEN is used both as a
	 * user-data key and as a header name.
	 */
	public static final String PASSWORD = "password";
	public static final String LOGIN = "login";
	/**
	 * User-data key for the token's expiry, compared against System.currentTimeMillis(), so it is
	 * read as epoch milliseconds.
	 */
	public static final String TOKEN_VALIDTO = "token_validTo";
	public static final String FACEBOOK_TOKEN = "facebookAuthToken";
	public static final String ACCOUNT_TYPE = "com.cyrolio.myStyleDiary.account";

	private static class AccountAuthenticatorImpl extends
			AbstractAccountAuthenticator {

		private Context mContext;
		private Session mFacebookSession;

		/**
		 * Reuses the process-wide active Facebook session, or creates one and makes it active.
		 * getAuthToken later reads its access token.
		 */
		public AccountAuthenticatorImpl(Context context) {
			super(context);
			mContext = context;
			mFacebookSession = Session.getActiveSession();
			if (mFacebookSession == null) {
				mFacebookSession = new Session(context);
				Session.setActiveSession(mFacebookSession);
			}
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response,
				String accountType) {
			Log.i("AccountAuthenticator", "editProperties");
			return null;
		}

		/**
		 * Does not create the account itself. The returned KEY_INTENT lets AccountManager start
		 * LoginActivity, and the forwarded response lets that activity send the result back to the
		 * caller.
		 */
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response,
				String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options)
				throws NetworkErrorException {
			Bundle result = new Bundle();
			Intent i = new Intent(mContext, LoginActivity.class);
			i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
					response);
			result.putParcelable(AccountManager.KEY_INTENT, i);
			return result;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response,
				Account account, Bundle options) {
			Log.i("AccountAuthenticator", "confirmCredentials");
			return null;
		}

		/**
		 * The result bundle always carries the account name, account type, auth token and the user
		 * id as a long under "_id". SyncAdapter reads the same "_id" user data after calling this
		 * through AccountManager.
		 */
		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options)
				throws NetworkErrorException {
			Bundle result;
			String validToS, fb;
			HttpGet getAuthToken;
			HttpResponse httpResponse;
			long validTo;
			AccountManager am = AccountManager.get(mContext);
			validToS = am.getUserData(account, TOKEN_VALIDTO);
			// A missing expiry counts as 0, so the token is always refreshed. For example, validTo
			// 1000 with a current time of 2000 takes the fetch branch.
			validTo = validToS == null ? 0 : Long.parseLong(validToS);

			// Fetch a new token from the server when the stored one has expired
			if (validTo < System.currentTimeMillis()) {
				getAuthToken = new HttpGet(RESTMethods.TOKEN);
				// The presence of a Facebook token key in the user data picks the Facebook path.
				// The header value comes from the current session, not from the stored user data.
				fb = am.getUserData(account,FACEBOOK_TOKEN);
				if (fb == null) {
					getAuthToken.setHeader(LOGIN, account.name);
					getAuthToken.setHeader(PASSWORD, am.getPassword(account));
				} else {
					getAuthToken.setHeader(FACEBOOK_TOKEN, mFacebookSession.getAccessToken());
				}

				DefaultHttpClient tokenclient = MSDHttpClient.getSimpleClient();
				Log.d("HTTP-TokenClient", getAuthToken.toString());
				try {
					httpResponse = tokenclient.execute(getAuthToken);

					// Any status other than 200 aborts before the body is parsed.
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						throw new NetworkErrorException(httpResponse
								.getStatusLine().getReasonPhrase());

					Gson gson = new Gson();
					TokenResponse tokenResponse = gson.fromJson(EntityUtils
							.toString(httpResponse.getEntity()).trim(),
							TokenResponse.class);

					// The user id is stored as a decimal string, because user data only holds
					// strings. The cached branch parses it back.
					am.setUserData(account, "_id", tokenResponse.user.id + "");
					am.setUserData(account, AccountManager.KEY_AUTHTOKEN,
							tokenResponse.token);

					result = new Bundle();
					result.putString(AccountManager.KEY_AUTHTOKEN,
							tokenResponse.token);
					result.putString(AccountManager.KEY_ACCOUNT_NAME,
							account.name);
					result.putString(AccountManager.KEY_ACCOUNT_TYPE,
							account.type);
					result.putLong("_id", tokenResponse.user.id);
				} catch (Exception e) {
					// Every failure here, including a bad status, an I/O error or JSON parse
					// errors, reaches the caller as NetworkErrorException.
					throw new NetworkErrorException(e);
				}
			} else {
				result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				result.putString(AccountManager.KEY_AUTHTOKEN,
						am.getUserData(account, AccountManager.KEY_AUTHTOKEN));
				// Expects an earlier refresh to have stored "_id", since the cached branch parses
				// it without a check.
				result.putLong("_id", Long.parseLong(am.getUserData(account, "_id")));
			}

			return result;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			Log.i("AccountAuthenticator", "getAuthTokenLabel");
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options) {
			Log.i("AccountAuthenticator", "updateCredentials");
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response,
				Account account, String[] features)
				throws NetworkErrorException {
			Log.i("AccountAuthenticator", "hasFeatures: " + features);
			return null;
		}

	}

	/**
	 * Returns the authenticator binder only for ACTION_AUTHENTICATOR_INTENT and null for any other
	 * action.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT))
			ret = getAuthenticator().getIBinder();
		return ret;
	}

	private AccountAuthenticatorImpl getAuthenticator() {
		if (sAccountAuthenticator == null)
			sAccountAuthenticator = new AccountAuthenticatorImpl(this);
		return sAccountAuthenticator;
	}
}
