/*
 * Downloads an image from a URL on a background thread into a fixed file in the app's files
 * directory, then opens the share action for that file. A non-cancelable progress dialog is
 * created in onPreExecute and dismissed in onPostExecute, both on the UI thread. Between the
 * download and the share, the file is copied to a new name built from the current time. Any outfit
 * row whose image_uri equals the source URL is changed to point at that copy. The URL must be the
 * first argument given to execute.
 */
package com.cyrolio.myStyleDiary;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.cyrolio.myStyleDiary.data.MSDProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ShareImageDownloader extends AsyncTask<String, Long, Boolean> {

    /**
     * Has a fixed name, so each run overwrites the last download; onPostExecute shares this file,
     * not the timestamped copy.
     */
    private final File tempShare;

    private Context mContext;
    private ProgressDialog mProgressDialog;
    private String mCaption;

    public ShareImageDownloader(Context context, String caption) {
        mContext = context;
        mCaption = caption;
        tempShare = new File(Utils.getFilesDir(context), "outfit.jpg");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.facebook_uploading));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean success;
        try {

            URL url = new URL(params[0]);
            URLConnection connection = url.openConnection();
            // Timeouts are in milliseconds: 5 s to connect and 15 s per read; a timeout throws,
            // lands in the catch and yields false.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);


            InputStream input = connection.getInputStream();

            OutputStream output = new FileOutputStream(tempShare);

            // The finally block closes both streams even if copying fails; the exception still
            // reaches the outer catch.
            try {
                Utils.copyStream(input, output);
            } finally {
                output.close();
                input.close();
            }

            ContentValues values = new ContentValues();

            // The current time in milliseconds names the kept copy, so successive downloads do not
            // replace each other.
            File image_file = new File(Utils.getFilesDir(mContext), System.currentTimeMillis() + ".jpg");

            Utils.copyFile(tempShare, image_file);

            values.put("image_uri", Uri.fromFile(image_file).toString());
            // Only rows whose image_uri equals the downloaded URL are rewritten, to the file URI
            // of the timestamped copy.
            mContext.getContentResolver().update(MSDProvider.Outfit.URI, values, "image_uri=?",
                    new String[]{params[0]});


            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // On false the dialog is still dismissed, but nothing is shared.
        if (result) {
            Utils.doShare(mContext, Uri.fromFile(tempShare), mCaption);
        }
    }
}
