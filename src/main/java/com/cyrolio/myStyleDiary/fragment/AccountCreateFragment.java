/*
 * Registers a new account. When Utils.isOnline reports a connection, onClick checks that the login
 * is a non-empty valid email and that the password is non-empty and typed the same twice. It then
 * asks ProcessorService for a POST on the USER provider, with the credentials as JSON.
 * onRestResult reads those credentials back from the result's JSON extra. On a 201 reply it adds
 * the account to AccountManager if none of the app's type exists yet, turns on automatic sync and
 * hands the account to LoginActivity. A 409 reply shows a user-already-exists dialog.
 */
package com.cyrolio.myStyleDiary.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrolio.myStyleDiary.LoginActivity;
import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.Utils;
import com.cyrolio.myStyleDiary.rest.model.LoginData;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService;
import com.cyrolio.myStyleDiary.rest.RESTMethods;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;

public class AccountCreateFragment extends MSDFragment implements View.OnClickListener {

  @Override
  public void onRestResult(boolean success, String method, String provider, Bundle extras) {
    // Only the USER POST result is handled; other providers or methods are ignored.
    if(RESTMethods.USER.equals(provider) && "POST".equals(method))
    {
        // The credentials come from the result's JSON extra rather than from the form, so the
        // account is created with exactly what was sent.
        LoginData login = new Gson().fromJson(extras.getString("JSON"), LoginData.class);
        // A failed call or a missing login ends here without any message.
        if (login.login != null && success) {
        ProcessorService.Response response = (ProcessorService.Response) extras.getSerializable("HTTP");
        // Reply codes other than 201 and 409 are dropped with no feedback.
        if (response.code == HttpStatus.SC_CREATED) {
            Account account = new Account(login.login, "com.cyrolio.myStyleDiary.account");
            AccountManager am = AccountManager.get(getActivity());
            // Only one account of this type is kept; if one already exists, a 201 reply adds
            // nothing locally and shows nothing.
            if(am.getAccountsByType("com.cyrolio.myStyleDiary.account").length<=0) {
              Bundle userData = new Bundle();
              if (am.addAccountExplicitly(account, login.password, userData)) {
                // Sync for the com.cyrolio.myStyleDiary authority is switched on for the new
                // account.
                ContentResolver.setSyncAutomatically(account, "com.cyrolio.myStyleDiary", true);
                // LoginActivity receives the new account's name and type as its authenticator
                // result before it shows the account.
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                ((LoginActivity)getActivity()).setAccountAuthenticatorResult(result);
                ((LoginActivity)getActivity()).showAccount(account);
              }
            }

        } else if (response.code == HttpStatus.SC_CONFLICT) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(R.string.validation_error);
          builder.setMessage(R.string.user_already_exists);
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
  }



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.account_create, container, false);
    int backgroundId = Utils.getResourceId(getActivity().getSharedPreferences("msd_config", Context.MODE_PRIVATE).getString("BACKGROUND", "theme_cyan"));
    v.findViewById(R.id.header).setBackgroundResource(backgroundId);
    v.findViewById(R.id.create_account).setOnClickListener(this);
    return v;
  }

  @Override
  public void onClick(View view) {
    // Without a connection the click is ignored with no message.
    if(!Utils.isOnline(getActivity())) return;
    switch (view.getId()) {
      case R.id.create_account: {
        Intent service = new Intent(getActivity(), ProcessorService.class);
        service.putExtra("PROVIDER_EXTRA", RESTMethods.USER);
        service.putExtra("METHOD_EXTRA", "POST");
        service.putExtra("RESULT_ACTION_EXTRA", "com.cyrolio.myStyleDiary.RestActionResult");
        LoginData login = new LoginData();
        login.login = ((EditText) getView().findViewById(R.id.login)).getText().toString();
        login.password = ((EditText) getView().findViewById(R.id.password)).getText().toString();
        StringBuilder message = new StringBuilder();
        // An empty login skips the email check, and an empty password skips the match check, so
        // each pair adds at most one line. For example, an empty login and mismatched passwords
        // give two lines.
        if(login.login.length()==0) message.append(getResources().getString(R.string.login_cannot_be_empty));
        else if(!Utils.isValidEmail(login.login)){
          if (message.length()>0) message.append("\n");
          message.append(getResources().getString(R.string.invalid_email));
        }
        if (login.password.length()==0) {
          if (message.length()>0) message.append("\n");
          message.append(getResources().getString(R.string.password_cannot_be_empty));
        } else if(!login.password.equals(((EditText) getView().findViewById(R.id.password_again)).getText().toString())) {
          if (message.length()>0) message.append("\n");
          message.append(getResources().getString(R.string.password_does_not_match));
        }
       if(message.length()>0){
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
        }  else {
          // No progress dialog is shown here, so the form stays usable while the request runs.
          service.putExtra("JSON", new Gson().toJson(login));
          getActivity().startService(service);
        }
      }
      break;

    }
  }
}
