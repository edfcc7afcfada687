/*
 * Android sync adapter service that pushes pending local changes to the server. onBind returns the
 * binder of one SyncAdapterImpl per service instance, whose onPerformSync delegates to the static
 * performSync. performSync first gets a token through AccountManager, which runs the
 * authenticator's getAuthToken, and publishes it in MSDApplication.MSD_TOKEN. It then runs five
 * passes in a fixed order: outfits marked INSERT, then UPDATE, then DELETE, then likes marked
 * INSERT, then DELETE. Each pass picks rows by sync_status, calls the matching REST method, then
 * marks the local row NOSYNC or deletes it. An exception ends only the current pass, sets
 * tooManyRetries, and lets the next pass run.
 */
package com.cyrolio.myStyleDiary.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.cyrolio.myStyleDiary.MSDApplication;
import com.cyrolio.myStyleDiary.data.MSDProvider;
import com.cyrolio.myStyleDiary.rest.method.OutfitLikeMethod;
import com.cyrolio.myStyleDiary.rest.method.OutfitMethod;
import com.cyrolio.myStyleDiary.rest.model.Outfit;
import com.cyrolio.myStyleDiary.rest.model.Tag;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.HttpStatus;

public class SyncAdapter extends Service {
	
	private static final String TAG = "SyncAdapter";
    /**
     * Static and reassigned from the given context at the start of every sync that gets past the
     * token step.
     */
    private static ContentResolver sContentResolver = null;
	private SyncAdapterImpl mSyncAdapter = null;
	
	/**
	 * Values held in the sync_status columns. INSERT, UPDATE and DELETE mark pending work, and
	 * NOSYNC marks a row already pushed.
	 */
	public static final String INSERT = "INSERT";
	public static final String UPDATE = "UPDATE";
	public static final String DELETE = "DELETE";
	public static final String NOSYNC = "NOSYNC";
	
	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		
		private Context mContext;
		
		public SyncAdapterImpl(Context context) {
			// autoInitialize is true, so the framework answers initialization requests itself
			// instead of calling onPerformSync.
			super(context, true);
			mContext = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			// Cancellation while waiting for the token ends the sync quietly, without changing
			// syncResult.
			try {
				performSync(mContext, account, extras, authority, provider,
						syncResult);
			} catch (OperationCanceledException e) {
			}
		}

	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return getSyncAdapter().getSyncAdapterBinder();
	}
	
	private SyncAdapterImpl getSyncAdapter() {
		if (mSyncAdapter == null)
			mSyncAdapter = new SyncAdapterImpl(this);
		return mSyncAdapter;
	}
	
	/**
	 * The token step must come first. The REST calls below run after it has set
	 * MSDApplication.MSD_TOKEN, and userId comes from the "_id" that getAuthToken stores.
	 */
	private static void performSync(Context context, Account account,
			Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) throws OperationCanceledException {

		long userId;
		try {
			AccountManager am = AccountManager.get(context);
			// Refreshes the shared token before any request; getAuthToken also stores "_id", which
			// is read next. Auth or I/O failure aborts the whole sync and is counted in its result.
			MSDApplication.MSD_TOKEN = am.blockingGetAuthToken(account, "authtoken", true);
			userId = Long.parseLong(am.getUserData(account, "_id"));
		} catch (AuthenticatorException e1) {
			e1.printStackTrace();
			syncResult.stats.numAuthExceptions++;
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			syncResult.stats.numIoExceptions++;
			return;
		}
		
		sContentResolver = context.getContentResolver();
		Uri.Builder uriBuilder;
		Log.d(TAG, "performSync: " + account.toString());
		
		//Syncowanie outfitow
		ContentValues afterSyncUpdate = new ContentValues();
		Outfit outfit;
		String tagNames;
		File image;
		Gson gson = new Gson();
		Cursor outfitsToPost = sContentResolver
				.query(MSDProvider.Outfit.URI
						.buildUpon()
						.appendQueryParameter(
								"caller_is_sync_adapter", "true")
						.build(), new String[] {
						"_id", "serverid",
						"caption",
						"image_uri",
						"created_at",
						"mood_id",
						"weather_id",
						"name",
						"favourite"}, "outfit.sync_status = ?",
						new String[] { INSERT }, null);
		try {
			while (outfitsToPost.moveToNext()) {
				uriBuilder = MSDProvider.Outfit.URI.buildUpon();
				
				outfit = new Outfit();
				outfit.caption = outfitsToPost.getString(outfitsToPost
						.getColumnIndex("caption"));
				outfit.createdAt = outfitsToPost.getLong(outfitsToPost
						.getColumnIndex("created_at"));
				outfit.tags = new ArrayList<Tag>();
				outfit.moodId = outfitsToPost.getLong(outfitsToPost.getColumnIndex("mood_id"));
				outfit.weatherId = outfitsToPost.getLong(outfitsToPost.getColumnIndex("weather_id"));
				// Any favourite value above 0 counts as liked. For example, 0 gives false and 2
				// gives true.
				outfit.isLikedByCurrentUser = !(outfitsToPost.getInt(outfitsToPost.getColumnIndex("favourite")) <= 0);
				// Tag names are stored as a comma separated list
				tagNames = outfitsToPost.getString(outfitsToPost
						.getColumnIndex("name"));
				if (tagNames != null) {
					// "red,casual" becomes the two tags "red" and "casual".
					for (String str : tagNames.split(",")) {
						outfit.tags.add(new Tag(str));
					}
				}

				image = new File(Uri.parse((outfitsToPost
						.getString(outfitsToPost
								.getColumnIndex("image_uri")))).getPath());

				// The outfit returned by the server replaces the local one. Its id and publicUrl
				// are saved below, linking the local row to the server record.
				outfit = OutfitMethod.post(gson.toJson(outfit), image);

				afterSyncUpdate.put("userid", userId);
				afterSyncUpdate.put("serverid", outfit.id);
				afterSyncUpdate.put("public_url",
						outfit.publicUrl);
				afterSyncUpdate.put("sync_status", NOSYNC);

				// The local row is addressed by its local _id, appended to the outfit URI.
				uriBuilder.appendPath(outfitsToPost
						.getString(outfitsToPost
								.getColumnIndex("_id")));
				uriBuilder.appendQueryParameter(
						"caller_is_sync_adapter", "true");
				sContentResolver.update(uriBuilder.build(),
						afterSyncUpdate, null, null);
				afterSyncUpdate.clear();
			}
		} catch (Exception e1) {
			// Rows not reached keep INSERT, so they are posted again on a later sync.
			syncResult.tooManyRetries = true;
		} finally {
			outfitsToPost.close();
		}
		
        Cursor outfitsToPut = sContentResolver.query(
                MSDProvider.Outfit.URI.buildUpon()
				.appendQueryParameter("caller_is_sync_adapter", "true")
				.build(),
				new String[] { "_id", "serverid",
						"caption",
						"image_uri",
						"created_at",
						"updated_at",
						"mood_id",
						"weather_id",
						"name" },
				"outfit.sync_status = ? AND outfit.userid = ?",
				new String[] { UPDATE, userId+""}, null);
		
                try {
                    while (outfitsToPut.moveToNext()) {
                        
                        uriBuilder = MSDProvider.Outfit.URI.buildUpon();
                        
                        outfit = new Outfit();
                        outfit.id = outfitsToPut.getLong(outfitsToPut
                                .getColumnIndex("serverid"));
                        outfit.caption = outfitsToPut.getString(outfitsToPut
                                .getColumnIndex("caption"));
                        outfit.createdAt = outfitsToPut.getLong(outfitsToPut
                                .getColumnIndex("created_at"));
                        outfit.updatedAt = outfitsToPut.getLong(outfitsToPut
                                .getColumnIndex("updated_at"));
                        outfit.caption = outfitsToPut.getString(outfitsToPut
                                .getColumnIndex("caption"));
                        outfit.moodId = outfitsToPut.getLong(outfitsToPut
                                .getColumnIndex("mood_id"));
                        outfit.weatherId = outfitsToPut.getLong(outfitsToPut
                                .getColumnIndex("weather_id"));
                		outfit.tags = new ArrayList<Tag>();
                		tagNames = outfitsToPut.getString(outfitsToPut
                				.getColumnIndex("name"));
                		if (tagNames != null) {
                			for (String str : tagNames.split(",")) {
                				outfit.tags.add(new Tag(str));
                			}
                		}
                        // 200 marks the row NOSYNC. 404 switches it back to INSERT, so it goes
                        // through the post pass on the next sync.
                        int code = OutfitMethod.put(outfit.id, gson.toJson(outfit));
                        if(code == HttpStatus.SC_OK){
                            afterSyncUpdate.put("sync_status", NOSYNC);
                        }
                        else if(code == HttpStatus.SC_NOT_FOUND){
                            // Unknown on the server, post it again on the next sync
                            afterSyncUpdate.put("sync_status", INSERT);
                        }
                        // As in the insert pass, the local row is addressed by its local _id
                        // rather than by serverid.
                        uriBuilder.appendPath(""
                                + outfitsToPut.getLong(outfitsToPut
                                        .getColumnIndex("_id")));
                        
                        uriBuilder.appendQueryParameter(
                                "caller_is_sync_adapter", "true");
                        sContentResolver.update(uriBuilder.build(),
                                afterSyncUpdate, null, null);
                        afterSyncUpdate.clear();
                    }
                } catch (Exception e1) {
                    syncResult.tooManyRetries = true;
                } finally {
                    outfitsToPut.close();
                }

		Cursor outfitsToDelete = sContentResolver.query(
				MSDProvider.Outfit.URI.buildUpon()
						.appendQueryParameter(
								"caller_is_sync_adapter", "true")
						.build(),
				new String[] { "_id", "serverid",
						"caption",
						"image_uri",
						"created_at",
						"updated_at",
						"mood",
						"weather" },
				"outfit.sync_status = ? AND outfit.userid = ?",
				new String[] { DELETE, userId+""}, null);
		try {
			while (outfitsToDelete.moveToNext()) {
				uriBuilder = MSDProvider.Outfit.URI.buildUpon();
				outfit = new Outfit();
				outfit.id = outfitsToDelete.getLong(outfitsToDelete
						.getColumnIndex("serverid"));
				outfit.caption = outfitsToDelete.getString(outfitsToDelete
						.getColumnIndex("caption"));
				outfit.createdAt = outfitsToDelete.getLong(outfitsToDelete
						.getColumnIndex("created_at"));
				outfit.updatedAt = outfitsToDelete.getLong(outfitsToDelete
						.getColumnIndex("updated_at"));
				outfit.caption = outfitsToDelete.getString(outfitsToDelete
						.getColumnIndex("caption"));
				outfit.tags = new LinkedList<Tag>();
				uriBuilder.appendPath(""
						+ outfitsToDelete.getLong(outfitsToDelete
								.getColumnIndex("_id")));

				Uri outfitUri = uriBuilder.build();

				// Tags are read from the outfit's "tag" sub-URI, since the delete query's columns
				// do not include the tag names.
				Cursor outfitsTags = sContentResolver
						.query(Uri.withAppendedPath(outfitUri,
								"tag"), new String[] { "name" },
								null, null, null);

				while (outfitsTags.moveToNext()) {
					outfit.tags
							.add(new Tag(
									outfitsTags.getString(outfitsTags
											.getColumnIndex("name"))));
				}

				outfitsTags.close();

				// The server record is deleted first. If that call throws, the local row is never
				// deleted and keeps DELETE for the next sync.
				OutfitMethod.delete(outfit.id);
				uriBuilder.appendQueryParameter(
						"caller_is_sync_adapter", "true");
				sContentResolver.delete(uriBuilder.build(), null, null);

			}
		} catch (Exception e) {
			syncResult.tooManyRetries = true;
			e.printStackTrace();
		} finally {
			outfitsToDelete.close();
		}
		
		//Syncowanie lajkow
		Cursor likesToPut = sContentResolver.query(MSDProvider.Like.URI,
                new String[]{"outfitid", "serverid"},
                "like.sync_status = ?",
                new String[]{INSERT}, null);
		
		try {
            while (likesToPut.moveToNext()) {
            	long serverid = likesToPut
                        .getLong(likesToPut
                                .getColumnIndex("serverid"));
                // Rows whose serverid is 0 or negative are skipped and keep INSERT, so they are
                // tried again on later syncs.
                if (serverid <= 0) continue;
                uriBuilder = MSDProvider.Outfit.URI.buildUpon();
                uriBuilder
                        .appendPath(""
                                + likesToPut.getLong(likesToPut
                                        .getColumnIndex("outfitid")));
                uriBuilder.appendPath("like");
                // After the server call, the local like under outfit/<outfitid>/like is set to
                // NOSYNC.
                OutfitLikeMethod.put(serverid);
                afterSyncUpdate.put("sync_status", NOSYNC);
                
                uriBuilder.appendQueryParameter("caller_is_sync_adapter", "true");
                sContentResolver.update(uriBuilder.build(),
                        afterSyncUpdate, null, null);
                afterSyncUpdate.clear();
            }
        } catch (Exception e1) {
            syncResult.tooManyRetries = true;
        } finally {
	        if (likesToPut != null)
	        	likesToPut.close();
        }
		
		// Likes marked DELETE are removed on the server first and then locally, using the same
		// serverid check as the insert pass.
		Cursor likesToDelete = sContentResolver.query(MSDProvider.Like.URI,
                new String[]{"outfitid", "serverid"},
                "like.sync_status = ?",
                new String[]{DELETE}, null);
		
		try {
            while (likesToDelete.moveToNext()) {
                long serverid = likesToDelete
                        .getLong(likesToDelete
                                .getColumnIndex("serverid"));
                if (serverid <= 0) continue;
                // The local like is addressed under the local outfit id, as in the insert branch.
                uriBuilder = MSDProvider.Outfit.URI.buildUpon();
                uriBuilder
                        .appendPath(""+ likesToDelete.getLong(likesToDelete.getColumnIndex("outfitid")));
                uriBuilder.appendPath("like");
                // If the server call throws, the local like is not deleted and keeps DELETE, so a
                // later sync tries it again.
                OutfitLikeMethod.delete(serverid);
                uriBuilder.appendQueryParameter("caller_is_sync_adapter", "true");
                sContentResolver.delete(uriBuilder.build(), null, null);
                afterSyncUpdate.clear();
            }
        } catch (Exception e1) {
            syncResult.tooManyRetries = true;
        } finally {
	        if (likesToDelete != null)
	        	likesToDelete.close();
        }
		
	}

}
