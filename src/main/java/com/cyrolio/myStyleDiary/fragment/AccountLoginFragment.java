/*
 * Signs a user in by sending the typed login and password to ProcessorService as a GET on the
 * token provider, then handling the broadcast answer in onRestResult, which the MSDFragment
 * receiver calls. On HTTP 200 it parses the token response, adds a device account holding the
 * password, user id and token, turns on automatic sync and hands the account to the host
 * LoginActivity. Other answers show an error dialog. The progressDialog field links the two
 * halves: onClick shows it when the request starts and onRestResult dismisses it when the token
 * answer comes back. A second path asks for an e-mail address and runs ResetPasswordTask, which
 * reports the server's answer in a dialog.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cyrolio.myStyleDiary.LoginActivity;
import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.Utils;
import com.cyrolio.myStyleDiary.rest.method.UserMethod;
import com.cyrolio.myStyleDiary.rest.model.TokenResponse;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService;
import com.cyrolio.myStyleDiary.rest.RESTMethods;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;

public class AccountLoginFragment extends MSDFragment implements View.OnClickListener {

	private ProgressDialog progressDialog;

	@Override
	public void onRestResult(boolean success, String method, String provider, Bundle extras) {
		// Every MSDFragment receives the same result action, so only token GET answers are handled
		// here and any other provider or method is ignored.
		if (RESTMethods.TOKEN.equals(provider) && "GET".equals(method)) {
			progressDialog.dismiss();
			// The success flag and the HTTP code are checked separately. Success with a code other
			// than 200 gets a titled validation dialog, and failure gets an untitled one.
			ProcessorService.Response response = (ProcessorService.Response) extras.getSerializable("HTTP");
			if (success) {
				if (response.code == HttpStatus.SC_OK) {
					// PARAMS_EXTRA returns the bundle built in onClick, so the login and password
					// typed for this request come back with the answer.
					Bundle info = extras.getBundle("PARAMS_EXTRA");
					Account account = new Account(info.getString("login"), "com.cyrolio.myStyleDiary.account");
					
					AccountManager am = AccountManager.get(getActivity());
					// An account is added only when none of this type exists yet. If one already
					// exists, a 200 answer closes the progress dialog and does nothing else.
					if (am.getAccountsByType("com.cyrolio.myStyleDiary.account").length <= 0) {
						Bundle userData = new Bundle();
						TokenResponse tokenResponse = new Gson().fromJson(response.body, TokenResponse.class);
						// Account user data is stored as strings, so the numeric user id is turned
						// into text, for example 42 becomes "42".
						userData.putString("_id", "" + tokenResponse.user.id);
						userData.putString(AccountManager.KEY_AUTHTOKEN, tokenResponse.token);
						// If addAccountExplicitly returns false, no result is passed to the
						// activity and no message is shown.
						if(am.addAccountExplicitly(account, info.getString("password"), userData)) {
							ContentResolver.setSyncAutomatically(account, "com.cyrolio.myStyleDiary", true);
							
							// The account name and type form the result the host activity reports
							// through setAccountAuthenticatorResult before it shows the new
							// account.
							Bundle result = new Bundle();
							result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
							result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
							((LoginActivity) getActivity()).setAccountAuthenticatorResult(result);
							((LoginActivity) getActivity()).showAccount(account);
						}
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.validation_error);
					builder.setMessage(R.string.bad_username_or_password);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();					
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.bad_username_or_password);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.account_login, container, false);

		// The header colour comes from the "BACKGROUND" key in the "msd_config" preferences, with
		// "theme_cyan" as the default, and is resolved to a resource id by Utils.getResourceId.
		SharedPreferences prefs = getActivity().getSharedPreferences("msd_config", Context.MODE_PRIVATE);
		String backgroundResource = prefs.getString("BACKGROUND", "theme_cyan");
		v.findViewById(R.id.header).setBackgroundResource(Utils.getResourceId(backgroundResource));

		v.findViewById(R.id.login).setOnClickListener(this);
		v.findViewById(R.id.password_forgot).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View view) {
		// The soft keyboard is hidden on either button so it does not cover the dialogs that
		// follow.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		if (view.getId() == R.id.login) {
			// When Utils.isOnline reports no connection, the tap does nothing and no message is
			// shown.
			if (Utils.isOnline(getActivity()) && view.getId() == R.id.login) {
				final String login = ((EditText) getView().findViewById(R.id.username)).getText().toString();
				final String password = ((EditText) getView().findViewById(R.id.password)).getText().toString();
				// Both checks add to one message. With both fields empty the dialog shows the
				// login line and the password line, joined by "\n".
				StringBuilder message = new StringBuilder();
				if (login.length() == 0) {
					message.append(getResources().getString(R.string.login_cannot_be_empty));
				}
				if (password.length() == 0) {
					if (message.length() > 0) {
						message.append("\n");
					}					
					message.append(getResources().getString(R.string.password_cannot_be_empty));
				}
				if (message.length() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.validation_error);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else {
					// The result action set below matches the MSDFragment filter, so the service's
					// answer comes back to onRestResult together with the same PARAMS_EXTRA
					// bundle.
					Intent service = new Intent(getActivity(), ProcessorService.class);
					service.putExtra("PROVIDER_EXTRA", RESTMethods.TOKEN);
					service.putExtra("METHOD_EXTRA", "GET");

					Bundle info = new Bundle();
					info.putString("login", login);
					info.putString("password", password);

					service.putExtra("PARAMS_EXTRA", info);
					service.putExtra("RESULT_ACTION_EXTRA", "com.cyrolio.myStyleDiary.RestActionResult");
					getActivity().startService(service);

					// The dialog is shown only after the service has started and is dismissed in
					// onRestResult when the token answer arrives.
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(getResources().getString(R.string.loading));
					progressDialog.show();
				}
			}
		} else if (view.getId() == R.id.password_forgot) {
			// Tapping OK starts ResetPasswordTask with the typed address, even when it is empty.
			// Cancel only closes the dialog.
			final EditText input = new EditText(getActivity());
			input.setHint(R.string.email_hint);
			input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			new AlertDialog.Builder(getActivity()).setTitle(R.string.password_forgot_dialog_title).setView(input)
			  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			      Editable email = input.getText();
			      new ResetPasswordTask().execute(email.toString());
			    }
			  }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener () {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    }
			  }).show();
		}
	}
	
	/**
	 * Shows a progress dialog, calls UserMethod.resetPassword off the main thread and maps the
	 * HTTP code to a message. Any exception from the call becomes a response with code 500, which
	 * is reported as an unknown error.
	 */
	private class ResetPasswordTask extends AsyncTask<String, Void, ProcessorService.Response> {
		private ProgressDialog mProgressDialog;
		
		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getResources().getString(R.string.password_resetting));
			mProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected ProcessorService.Response doInBackground(String... params) {
			String email = params[0];
			ProcessorService.Response result = null;
			try {
				result = UserMethod.resetPassword(email);
			} catch (Exception e) {
				result = new ProcessorService.Response();
				result.code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ProcessorService.Response result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed before the isAdded check, so it closes even when no
			// answer dialog can be shown.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// A screen left before the answer has no activity to show it in.
			if (!isAdded()) return;
			// 200 means the reset was sent, 404 means no such user, 400 means sending failed, and
			// every other code maps to the unknown-error text.
			int message;
			if (result.code == HttpStatus.SC_OK) {
				message = R.string.password_forgot_success;
			} else if (result.code == HttpStatus.SC_NOT_FOUND) {
				message = R.string.password_forgot_no_user;
			} else if (result.code == HttpStatus.SC_BAD_REQUEST) {
				message = R.string.password_forgot_send_error;
			} else {
				message = R.string.unknown_error;
			}
			new AlertDialog.Builder(getActivity()).setMessage(message).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener () {
			    public void onClick(DialogInterface dialog, int whichButton) {}
			}).show();

		}
		
		
	}
}
