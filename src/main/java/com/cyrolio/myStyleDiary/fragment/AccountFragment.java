/*
 * Account screen for a signed-in user, read from the Account parcelable in the fragment arguments.
 * It shows who is logged in and offers password change, logout and account deletion. Password
 * change and logout each replace the content view with another fragment. Deletion asks for
 * confirmation, then starts a DELETE on the USER provider through ProcessorService with a progress
 * dialog. On a 200 reply, onRestResult shows a notice whose OK button deletes the user's outfits
 * from MSDProvider and then logs out.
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
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrolio.myStyleDiary.R;
import com.cyrolio.myStyleDiary.Utils;
import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.rest.service.ProcessorService;
import com.cyrolio.myStyleDiary.rest.RESTMethods;

import org.apache.http.HttpStatus;

public class AccountFragment extends MSDFragment implements View.OnClickListener {
  private ProgressDialog progressDialog;
  /**
   * Passed to removeAccount as the handler for its result; since no callback is given, nothing is
   * posted to it.
   */
  private Handler mHandler = new Handler();

  @Override
  public void onRestResult(boolean success, String method, String provider, Bundle extras) {
    if(RESTMethods.USER.equals(provider) && "DELETE".equals(method))
    {
      // Dismissed before the result is checked, so a non-200 reply closes it silently.
      progressDialog.dismiss();
      // A failed call shows a generic error; a successful call with any code other than 200 shows
      // nothing.
      if(success) {
        ProcessorService.Response response = (ProcessorService.Response) extras.getSerializable("HTTP");
        if (response.code == HttpStatus.SC_OK) {
          new AlertDialog.Builder(getActivity()).setMessage(R.string.delete_account_deleted).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              AccountManager am = AccountManager.get(getActivity());
              Account[] accounts = am.getAccountsByType("com.cyrolio.myStyleDiary.account");
              if (accounts.length > 0)
                getActivity().getContentResolver().delete(MSDProvider.Outfit.URI, "userid = ?", new String[]{am.getUserData(accounts[0], "_id")});
              logout();
            }
          }).show();
        }
      } else {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.unknown_error).setNeutralButton(android.R.string.ok, null).show();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.account, container, false);
    int backgroundId = Utils.getResourceId(getActivity().getSharedPreferences("msd_config", Context.MODE_PRIVATE).getString("BACKGROUND", "theme_cyan"));
    v.findViewById(R.id.header).setBackgroundResource(backgroundId);
    v.findViewById(R.id.change_password).setOnClickListener(this);
    v.findViewById(R.id.logout).setOnClickListener(this);
    v.findViewById(R.id.delete_account).setOnClickListener(this);
    return v;
  }



  @Override
  public void onResume() {
    super.onResume();

    // The account is read from the arguments on every resume, so this fragment must be created
    // with the account under this key.
    Account account = getArguments().getParcelable("com.cyrolio.myStyleDiary.account");
    ((TextView)getView().findViewById(R.id.log_info)).setText(getResources().getString(R.string.log_info, account.name));
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.change_password:
        change_password();
      break;
      case R.id.logout:
        logout();
      break;
      case R.id.delete_account:
        // Deletion starts only from the OK button; cancel just closes the dialog.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.password_forgot_dialog_title)
            .setMessage(R.string.delete_account_confirm)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                delete_account();
              }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                //canceled.
              }
            }).show();
      break;
    }
  }

  private void change_password(){
    Fragment f = new AccountChangePasswordFragment();
    // Added to the back stack, so Back returns to this screen.
    getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).addToBackStack(null).commit();
  }

  private void delete_account(){
    Intent service = new Intent(getActivity(), ProcessorService.class);
    service.putExtra("PROVIDER_EXTRA", RESTMethods.USER);
    service.putExtra("METHOD_EXTRA", "DELETE");
    service.putExtra("RESULT_ACTION_EXTRA", "com.cyrolio.myStyleDiary.RestActionResult");
    // Unlike the password change, no PARAMS_EXTRA or JSON extra is attached to this request.
    getActivity().startService(service);
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();
  }

  private void logout() {
    AccountManager am = AccountManager.get(getActivity());
    // Precondition: at least one account of this type must exist, because element 0 is taken
    // without a length check.
    am.removeAccount(am.getAccountsByType("com.cyrolio.myStyleDiary.account")[0], null, mHandler);
    Fragment f = new AccountStartFragment();
    // No back-stack entry is added, so Back does not return to the removed account's screen.
    getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
  }
}
