/*
 * Lets the signed-in user change their password. onClick checks the old password against the one
 * AccountManager holds for the first account of the app's type, and requires a non-empty new
 * password typed the same twice. It then starts ProcessorService with a PUT on the USER provider
 * and shows a progress dialog. onRestResult dismisses that dialog. On a 200 reply it stores the
 * new password in AccountManager and returns to the account view; any other outcome shows a
 * failure dialog. The progressDialog field links the two halves, so onRestResult relies on onClick
 * having started the request.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.cyrolio.myStyleDiary.LoginActivity;
import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.Utils;
import com.cyrolio.myStyleDiary.rest.model.LoginData;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService;
import com.cyrolio.myStyleDiary.rest.RESTMethods;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;

public class AccountChangePasswordFragment extends MSDFragment implements View.OnClickListener {

  /**
   * Set only when a request is actually sent, and dismissed when its result comes back.
   */
  private ProgressDialog progressDialog;

  @Override
  public void onRestResult(boolean success, String method, String provider, Bundle extras) {
    // Only the USER PUT result is handled here; any other provider or method is ignored.
    if(RESTMethods.USER.equals(provider) && "PUT".equals(method))
    {
      progressDialog.dismiss();
      ProcessorService.Response response = (ProcessorService.Response) extras.getSerializable("HTTP");
      // A call that failed on the way, or any code other than 200, is shown as a failed change.
      if (success && response.code == HttpStatus.SC_OK) {
        AccountManager am = AccountManager.get(getActivity());
        // Only the first account of the app's type is used; with none, a successful reply changes
        // nothing and shows no message.
        Account[] account = am.getAccountsByType("com.cyrolio.myStyleDiary.account");
        if (account.length != 0) {
          // The new password is read back from the form field rather than from the request, so the
          // field must still hold what was sent.
          am.setPassword(account[0], ((EditText) getView().findViewById(R.id.password)).getText().toString());
          Toast.makeText(getActivity(), R.string.password_succesfully_changed, Toast.LENGTH_LONG).show();
          ((LoginActivity) getActivity()).showAccount(account[0]);
        }
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.validation_error);
        builder.setMessage(R.string.password_change_failed);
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
    View v = inflater.inflate(R.layout.account_change_password, container, false);
    // The header colour is the BACKGROUND name saved in msd_config, defaulting to theme_cyan,
    // resolved to a resource id by Utils.getResourceId.
    int backgroundId = Utils.getResourceId(getActivity().getSharedPreferences("msd_config", Context.MODE_PRIVATE).getString("BACKGROUND", "theme_cyan"));
    v.findViewById(R.id.header).setBackgroundResource(backgroundId);
    v.findViewById(R.id.change_password).setOnClickListener(this);
    return v;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.change_password: {
        Intent service = new Intent(getActivity(), ProcessorService.class);
        service.putExtra("PROVIDER_EXTRA", RESTMethods.USER);
        service.putExtra("METHOD_EXTRA", "PUT");
        service.putExtra("RESULT_ACTION_EXTRA", "com.cyrolio.myStyleDiary.RestActionResult");
        LoginData login = new LoginData();
        AccountManager am = AccountManager.get(getActivity());
        Account[] account = am.getAccountsByType("com.cyrolio.myStyleDiary.account");
        // With no account of this type the click does nothing, not even validation.
        if (account.length != 0) {
          String old = ((EditText) getView().findViewById(R.id.old_password)).getText().toString();
          login.login = account[0].name;
          login.password = ((EditText) getView().findViewById(R.id.password)).getText().toString();
          StringBuilder message = new StringBuilder();
          // The old password is checked only against the copy stored in AccountManager, before
          // anything is sent.
          if (!old.equals(am.getPassword(account[0]))) {
            message.append(getResources().getString(R.string.bad_old_password));
          }
          // Errors are collected into one message, one per line. The empty-password check takes
          // the place of the mismatch check, so at most two lines appear, e.g. a wrong old
          // password plus an empty new one.
          if (login.password.length() == 0) {
            if (message.length() > 0) message.append("\n");
            message.append(getResources().getString(R.string.password_cannot_be_empty));
          } else if (!login.password.equals(((EditText) getView().findViewById(R.id.password_again)).getText().toString())) {
            if (message.length() > 0) message.append("\n");
            message.append(getResources().getString(R.string.password_does_not_match));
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
            Gson gson = new Gson();
            Bundle params = new Bundle();
            // The account's _id user data goes into the params bundle, while the login name and
            // new password travel as JSON in the JSON extra.
            params.putString("_id", am.getUserData(account[0], "_id"));
            service.putExtra("PARAMS_EXTRA", params);
            service.putExtra("JSON", gson.toJson(login));
            getActivity().startService(service);
            // Shown only after the service is started; it stays up until onRestResult receives the
            // PUT result.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
          }
        }
      }
      break;

    }
  }
}
