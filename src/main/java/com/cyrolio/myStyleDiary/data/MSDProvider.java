/*
 * Exposes the app's SQLite tables for outfits, weather, mood, tags, users and likes as a content
 * provider, routing each URI through a UriMatcher to a table or join. Local callers and a sync
 * adapter are told apart by the caller_is_sync_adapter query parameter and are treated
 * differently. Local writes stamp sync_status values of INSERT, UPDATE or DELETE and only mark
 * single outfits and likes as deleted. Sync-adapter writes store rows as NOSYNC, delete for real
 * and see marked outfits in queries. Changes notify the URI's observers and ask for a network sync
 * only when the caller is not the sync adapter.
 */
package com.cyrolio.myStyleDiary.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class MSDProvider extends ContentProvider {

    /**
     * Route codes returned by sUriMatcher; each CRUD method switches on them, and a code with no
     * case falls through to that method's null or 0 result.
     */
    private static final int URI_OUTFIT_COLLECTION = 1;
    private static final int URI_OUTFIT_ITEM = 2;
    private static final int URI_WEATHER_COLLECTION = 3;
    private static final int URI_WEATHER_ITEM = 4;
    private static final int URI_MOOD_COLLECTION = 5;
    private static final int URI_MOOD_ITEM = 6;
    private static final int URI_TAG_COLLECTION = 7;
    private static final int URI_TAG_ITEM = 8;
    private static final int URI_USER_COLLECTION = 9;
    private static final int URI_USER_ITEM = 10;
    private static final int URI_OUTFIT_ITEM_TAGS = 11;
    private static final int URI_OUTFIT_ITEM_LIKE = 12;
    private static final int URI_LIKE_COLLECTION = 13;

    /**
     * Query parameter that marks the sync adapter; only the exact value "true" counts, and any
     * other value or its absence means a local caller.
     */
    public static final String CALLER_IS_SYNC_ADAPTER = "caller_is_sync_adapter";

    public static final String AUTHORITY = "com.cyrolio.myStyleDiary";

    /**
     * The constructor argument 0 is the code returned for the authority's root path, which no
     * switch handles, so the root behaves like an unmatched URI.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(0);

    static {
        // "#" matches one numeric segment, so "outfit/5/tag" and "outfit/5/like" carry the outfit
        // id as their second-to-last segment, which the tag and like cases read back with size() -
        // 2.
        sUriMatcher.addURI(AUTHORITY, "outfit", URI_OUTFIT_COLLECTION);
        sUriMatcher.addURI(AUTHORITY, "outfit/#", URI_OUTFIT_ITEM);
        sUriMatcher.addURI(AUTHORITY, "outfit/#/tag", URI_OUTFIT_ITEM_TAGS);
        sUriMatcher.addURI(AUTHORITY, "like", URI_LIKE_COLLECTION);
        sUriMatcher.addURI(AUTHORITY, "outfit/#/like", URI_OUTFIT_ITEM_LIKE);


        sUriMatcher.addURI(AUTHORITY, "weather", URI_WEATHER_COLLECTION);
        sUriMatcher.addURI(AUTHORITY, "weather/#", URI_WEATHER_ITEM);
        sUriMatcher.addURI(AUTHORITY, "mood", URI_MOOD_COLLECTION);
        sUriMatcher.addURI(AUTHORITY, "mood/#", URI_MOOD_ITEM);
        sUriMatcher.addURI(AUTHORITY, "tag", URI_TAG_COLLECTION);
        sUriMatcher.addURI(AUTHORITY, "tag/#", URI_TAG_ITEM);
        sUriMatcher.addURI(AUTHORITY, "user", URI_USER_COLLECTION);
        sUriMatcher.addURI(AUTHORITY, "user/#", URI_USER_ITEM);


    }

    /**
     * Maps the column names callers request from the outfit query to SQL expressions over the
     * joined tables; with no projection, SQLiteQueryBuilder selects every value in this map.
     */
    private static HashMap<String, String> sOutfitProjectionMap;

    static {
        sOutfitProjectionMap = new HashMap<String, String>();
        sOutfitProjectionMap.put( Outfit._ID, "outfit._id");
        sOutfitProjectionMap.put( Outfit.CAPTION, "outfit.caption");
        sOutfitProjectionMap.put( Outfit.CREATED_AT, "outfit.created_at");
        // favourite is 1 when a joined like row exists, and the join only admits likes whose
        // sync_status is not DELETE, so a like marked for deletion reads as 0.
        sOutfitProjectionMap.put( Outfit.FAVOURITE, "(like.outfitid) IS NOT NULL AS favourite");
        sOutfitProjectionMap.put( Outfit.IMAGE_URI, "outfit.image_uri");
        // Mood and weather come back as the code column of their lookup tables rather than the
        // outfit's stored value.
        sOutfitProjectionMap.put( Outfit.MOOD, "mood.code AS mood");
        sOutfitProjectionMap.put( Outfit.PUBLIC_URL, "outfit.public_url");
        sOutfitProjectionMap.put( Outfit.SERVERID, "outfit.serverid");
        sOutfitProjectionMap.put( Outfit.SPONSORID, "outfit.sponsorid");
        sOutfitProjectionMap.put( Outfit.SYNC_STATUS, "outfit.sync_status");
        sOutfitProjectionMap.put( Outfit.UPDATED_AT, "outfit.updated_at");
        sOutfitProjectionMap.put( Outfit.USERID, "outfit.userid");
        sOutfitProjectionMap.put( Outfit.WEATHER, "weather.code AS weather");

        // The keys "mood_id" and "weather_id" return the outfit's own stored mood and weather
        // values under those names.
        sOutfitProjectionMap.put( Outfit.MOOD+"_id", "mood AS mood_id");
        sOutfitProjectionMap.put( Outfit.WEATHER+"_id", "weather AS weather_id");

        // All tags joined to one outfit collapse into a single comma-separated string; this
        // aggregate relies on the outfit query grouping by outfit._id.
        sOutfitProjectionMap.put( Tag.NAME, "group_concat("+ Tag.TABLE_NAME + "." + Tag.NAME + ") AS " + Tag.NAME);
    }

    /**
     * Maps each routed URI to a dir (collection) or item MIME type; "outfit/#/tag" reports the tag
     * collection type, and URIs with no case here, including the like routes, get null.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case URI_OUTFIT_COLLECTION:
                type = "vnd.android.cursor.dir/outfit";
                break;
            case URI_OUTFIT_ITEM:
                type = "vnd.android.cursor.item/outfit";
                break;
            case URI_WEATHER_COLLECTION:
                type = "vnd.android.cursor.dir/weather";
                break;
            case URI_WEATHER_ITEM:
                type = "vnd.android.cursor.item/weather";
                break;
            case URI_MOOD_COLLECTION:
                type = "vnd.android.cursor.dir/mood";
                break;
            case URI_MOOD_ITEM:
                type = "vnd.android.cursor.item/mood";
                break;
            case URI_TAG_COLLECTION:
                type = "vnd.android.cursor.dir/tag";
                break;
            case URI_TAG_ITEM:
                type = "vnd.android.cursor.item/tag";
                break;
            case URI_USER_COLLECTION:
                type = "vnd.android.cursor.dir/user";
                break;
            case URI_USER_ITEM:
                type = "vnd.android.cursor.item/user";
                break;
            case URI_OUTFIT_ITEM_TAGS:
                type = "vnd.android.cursor.dir/tag";
                break;
        }
        return type;
    }

    /**
     * Built in onCreate; every query and write fetches a readable or writable database from it.
     */
    private MSDDatabase mOpenHelper;

    /**
     * Builds the database helper with the provider's context and reports a successful start.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new MSDDatabase(getContext());
        return true;
    }

    /**
     * Builds each read with a fresh SQLiteQueryBuilder: item routes add an _id restriction and
     * fall through to their collection case, which sets the table or join and runs the caller's
     * projection, selection and sort. Cursors are registered for notification on the request URI,
     * except outfit reads by the sync adapter. Unmatched URIs return null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c;

        int type = sUriMatcher.match(uri);

        boolean callerIsSyncAdapter = false;
        String caller = uri.getQueryParameter(CALLER_IS_SYNC_ADAPTER);
        if (caller != null && caller.equals("true")) {
            callerIsSyncAdapter = true;
        }

        switch (type) {

            // The matcher's "#" only accepts digits, so for "outfit/5" this appends "outfit._id=5
            // AND ".
            case URI_OUTFIT_ITEM:
                // falls through to the outfit query, which completes the where clause
                qb.appendWhere(Outfit.TABLE_NAME +"."+ Outfit._ID+"=" + uri.getLastPathSegment() + " AND ");
            case URI_OUTFIT_COLLECTION:
                // Local callers never see outfits marked DELETE; the sync adapter sees every row,
                // and "1" keeps the clause well formed after any " AND " left by the item case.
                if (!callerIsSyncAdapter) qb.appendWhere(Outfit.TABLE_NAME + "." + Outfit.SYNC_STATUS + " NOT LIKE 'DELETE'");
                else qb.appendWhere("1");


                // Left outer joins keep an outfit with no mood, weather, likes or tags as one row
                // with nulls there; an outfit with three tags yields three joined rows before
                // grouping.
                qb.setTables(Outfit.TABLE_NAME+" LEFT OUTER JOIN "+Mood.TABLE_NAME+" ON("+Mood.TABLE_NAME+"."+ Mood._ID+"="+ Outfit.TABLE_NAME+"."+ Outfit.MOOD+")" +
                                                          " LEFT OUTER JOIN "+Weather.TABLE_NAME+" ON("+Weather.TABLE_NAME+"."+ Weather._ID+"="+ Outfit.TABLE_NAME+"."+ Outfit.WEATHER+")"+
                                                          " LEFT OUTER "+" JOIN "+Like.TABLE_NAME+" ON("+Like.TABLE_NAME+"."+Like.OUTFIT_ID+"="+Outfit.TABLE_NAME+"."+Outfit._ID+" AND " + Like.TABLE_NAME+"."+Like.SYNC_STATUS+" NOT LIKE 'DELETE')" +
                                                          " LEFT OUTER "+" JOIN "+ OutfitTag.TABLE_NAME +" ON("+ OutfitTag.TABLE_NAME+"."+ OutfitTag.OUTFIT_ID +"="+Outfit.TABLE_NAME+"."+Outfit._ID+")" +
                                                          " LEFT OUTER JOIN "+Tag.TABLE_NAME+" ON("+Tag.TABLE_NAME+"."+Tag._ID+"="+ OutfitTag.TABLE_NAME+"."+ OutfitTag.TAG_ID+")"
                );
                qb.setProjectionMap(sOutfitProjectionMap);
                // Grouping by outfit._id folds the tag rows back to one row per outfit for
                // group_concat; the optional "having" query parameter becomes the HAVING clause,
                // so callers can filter on aggregates such as the tag list.
                c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, Outfit.TABLE_NAME+"."+Outfit._ID, uri.getQueryParameter("having"), sortOrder);
                if (!callerIsSyncAdapter) c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;

            // Likes joined with their outfits; there is no sync_status filter here, so likes
            // marked DELETE are included.
            case URI_LIKE_COLLECTION:
                qb.setTables(Like.TABLE_NAME+" LEFT OUTER JOIN "+Outfit.TABLE_NAME+" ON ("+Outfit.TABLE_NAME+"."+Outfit._ID+" = "+Like.TABLE_NAME+"."+Like.OUTFIT_ID+")");
                c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;

            // Falls through into the weather collection case, which adds no other WHERE, so only
            // that row comes back.
            case URI_WEATHER_ITEM:
                qb.appendWhere(Weather._ID+"=" + uri.getLastPathSegment());

            case URI_WEATHER_COLLECTION:
                qb.setTables(Weather.TABLE_NAME);
                c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;

            // Same item-then-collection fall-through as weather; the tag and user cases below
            // repeat it for their tables.
            case URI_MOOD_ITEM:
                qb.appendWhere(Mood._ID + "=" + uri.getLastPathSegment());
            case URI_MOOD_COLLECTION:
                qb.setTables(Mood.TABLE_NAME);
                c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;

            case URI_TAG_ITEM:
                qb.appendWhere(Tag._ID + "=" + uri.getLastPathSegment());
            case URI_TAG_COLLECTION:
                qb.setTables(Tag.TABLE_NAME);
                c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;

            case URI_USER_ITEM:
                qb.appendWhere(User._ID + "=" + uri.getLastPathSegment());
            case URI_USER_COLLECTION:
                qb.setTables(User.TABLE_NAME);
                c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;

            // For "outfit/5/tag" the segments are [outfit, 5, tag], so size() - 2 picks "5" and
            // the inner join returns the tag rows linked to outfit 5, dropping links whose tag row
            // is missing.
            case URI_OUTFIT_ITEM_TAGS:
                qb.setTables(OutfitTag.TABLE_NAME+" JOIN "+Tag.TABLE_NAME+" ON("+Tag.TABLE_NAME+"."+ Tag._ID + " = "+ OutfitTag.TABLE_NAME + "."+ OutfitTag.TAG_ID+")");
                List<String> pathSegments = uri.getPathSegments();
                String outfitId = pathSegments.get(pathSegments.size() - 2);
                qb.appendWhere(OutfitTag.OUTFIT_ID+"="+outfitId);
                c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;

            default:
                return null;
        }
    }

    /**
     * Local deletes of one outfit or of an outfit's likes only set sync_status to DELETE, while
     * sync-adapter calls remove those rows. Outfit collections, tag links, tags, users, moods and
     * weather are removed outright for any caller. Returns the count of rows marked or removed,
     * and 0 for unmatched URIs.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = null;

        boolean callerIsSyncAdapter = false;
        String caller = uri.getQueryParameter(CALLER_IS_SYNC_ADAPTER);
        if (caller != null && caller.equals("true"))
            callerIsSyncAdapter = true;

        switch (sUriMatcher.match(uri)) {
            case URI_USER_ITEM:
                table = User.TABLE_NAME;
                break;
            // The collection delete removes rows outright for any caller and applies the caller's
            // selection unchanged, so a null selection removes every outfit row.
            case URI_OUTFIT_COLLECTION:
                int deletedOutfits = mOpenHelper.getWritableDatabase().delete(Outfit.TABLE_NAME, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
                return deletedOutfits;
            case URI_OUTFIT_ITEM:
                table = Outfit.TABLE_NAME;
                // The row stays in the table, and the outfit query hides it from local callers
                // through its NOT LIKE 'DELETE' filter; the count returned is of rows marked.
                if (!callerIsSyncAdapter) {
                    ContentValues cv = new ContentValues();
                    cv.put(Outfit.SYNC_STATUS, "DELETE");
                    int updated = mOpenHelper.getWritableDatabase().update(table, cv, Outfit._ID + "=" + uri.getLastPathSegment(), null);
                    getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
                    return updated;
                }
                int deleted = mOpenHelper.getWritableDatabase().delete(table, Outfit._ID+"="+uri.getLastPathSegment(), null);
                getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
                return deleted;
            case URI_MOOD_ITEM:
                table = Mood.TABLE_NAME;
                break;
            case URI_WEATHER_ITEM:
                table = Weather.TABLE_NAME;
                break;
            // With a local caller, each outfit linked to the tag is first moved from NOSYNC to
            // UPDATE so the tag change is recorded on it. Outfits in any other status keep it
            // because the update matches only NOSYNC.
            case URI_TAG_ITEM:
                if (!callerIsSyncAdapter) {

                    ContentValues cv = new ContentValues();
                    cv.put(Outfit.SYNC_STATUS, "UPDATE");

                    // The links must be read before they are deleted below; reversing the order
                    // would find no outfits to mark.
                    Cursor c = mOpenHelper.getReadableDatabase().query(OutfitTag.TABLE_NAME, new String[]{OutfitTag.OUTFIT_ID}, OutfitTag.TAG_ID + " = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
                    while (c.moveToNext()) {
                        String outfitId = c.getString(0);

                        mOpenHelper.getWritableDatabase().update(Outfit.TABLE_NAME, cv, Outfit._ID + " = ? AND " + Outfit.SYNC_STATUS + " = ?", new String[]{outfitId, "NOSYNC"});

                        // The outfit item URI is notified for every linked outfit, whether or not
                        // its status changed.
                        getContext().getContentResolver().notifyChange(Uri.withAppendedPath(Outfit.URI, outfitId), null, !callerIsSyncAdapter);
                    }
                    c.close();
                }

                // Links go first, then the tag itself; the return value counts only tag rows, so
                // it is 1 or 0 for the one id.
                mOpenHelper.getWritableDatabase().delete(OutfitTag.TABLE_NAME, OutfitTag.TAG_ID + "=" + uri.getLastPathSegment(), null);
                int deletedTag = mOpenHelper.getWritableDatabase().delete(Tag.TABLE_NAME, Tag._ID+"="+uri.getLastPathSegment(), null);
                getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
                return deletedTag;
            // Removes links of the outfit named by the second-to-last segment, narrowed by the
            // caller's selection when given, e.g. "outfitid=5 AND tagid=?" with selectionArgs
            // filling the placeholder.
            case URI_OUTFIT_ITEM_TAGS:

                List<String> pathSegments1 = uri.getPathSegments();

                int deletedTags = mOpenHelper.getWritableDatabase().delete(OutfitTag.TABLE_NAME,
                        OutfitTag.OUTFIT_ID+"="+ pathSegments1.get(pathSegments1.size() - 2) +
                        (selection!=null?" AND "+selection:""),
                        selectionArgs);

                // A local change moves a NOSYNC outfit to UPDATE and leaves other statuses alone;
                // both the outfit item URI and the request URI are notified.
                if (!callerIsSyncAdapter) {
                    ContentValues cv = new ContentValues();
                    cv.put(Outfit.SYNC_STATUS, "UPDATE");

                    mOpenHelper.getWritableDatabase().update(Outfit.TABLE_NAME, cv, Outfit._ID + "=" + pathSegments1.get(pathSegments1.size() - 2) + " AND " + Outfit.SYNC_STATUS + " = ?", new String[]{"NOSYNC"});
                    getContext().getContentResolver().notifyChange(Uri.withAppendedPath(Outfit.URI, pathSegments1.get(pathSegments1.size() - 2)), null, !callerIsSyncAdapter);
                }
                getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
                return deletedTags;
            // Likes are addressed by outfit id, so every like row for that outfit is marked or
            // removed together.
            case URI_OUTFIT_ITEM_LIKE:
                table = Like.TABLE_NAME;
                List<String> pathSegments = uri.getPathSegments();

                if (!callerIsSyncAdapter){
                    ContentValues cv = new ContentValues();
                    cv.put(Like.SYNC_STATUS, "DELETE");
                    int updatedLikes = mOpenHelper.getWritableDatabase().update(table, cv, Like.OUTFIT_ID + "="+pathSegments.get(pathSegments.size() - 2), null);
                    getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
                    return updatedLikes;
                }

                int deletedLikes = mOpenHelper.getWritableDatabase().delete(table, Like.OUTFIT_ID + "="+pathSegments.get(pathSegments.size() - 2), null);
                getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
                return deletedLikes;
            default:
                return 0;
        }

        // Shared tail for user, mood and weather items: deletes by the _id in the last segment and
        // notifies the item URI.
        int deletedRows = mOpenHelper.getWritableDatabase().delete(table, BaseColumns._ID + "=" + uri.getLastPathSegment(), null);
        getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
        return deletedRows;
    }

    /**
     * Returns the request URI with the new row id appended, e.g. "weather" to "weather/7", while
     * likes return the request URI unchanged. Each route picks its own conflict policy. Unmatched
     * URIs return null and insert nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;

        boolean callerIsSyncAdapter = false;
        String caller = uri.getQueryParameter(CALLER_IS_SYNC_ADAPTER);
        if (caller != null && caller.equals("true"))
            callerIsSyncAdapter = true;

        int type = sUriMatcher.match(uri);

        String table = null;

        switch (type) {
            case URI_WEATHER_COLLECTION:
                table = Weather.TABLE_NAME;
                break;
            case URI_MOOD_COLLECTION:
                table = Mood.TABLE_NAME;
                break;

            // A local outfit starts as INSERT and one written by the sync adapter as NOSYNC,
            // overwriting any status in values; the insert itself runs after the switch.
            case URI_OUTFIT_COLLECTION:
                table = Outfit.TABLE_NAME;
                if (!callerIsSyncAdapter)
                    values.put(Outfit.SYNC_STATUS, "INSERT");
                else values.put(Outfit.SYNC_STATUS, "NOSYNC");
                break;

            // CONFLICT_IGNORE turns a clashing tag into a no-op with id -1, giving "tag/-1"; the
            // change is notified either way.
            case URI_TAG_COLLECTION:
                table = Tag.TABLE_NAME;
                id = mOpenHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
                uri = Uri.withAppendedPath(uri, "" + id);
                return uri;

            case URI_USER_COLLECTION:
                table = User.TABLE_NAME;
                break;
            // The outfit id comes from the path and overrides any outfitid in values, so for
            // "outfit/5/tag" the link gets outfitid 5; a link rejected by a constraint returns id
            // -1.
            case URI_OUTFIT_ITEM_TAGS:
                table = OutfitTag.TABLE_NAME;
                List<String> pathSegments = uri.getPathSegments();

                values.put(OutfitTag.OUTFIT_ID, pathSegments.get(pathSegments.size() - 2));
                id = mOpenHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
                uri = Uri.withAppendedPath(uri, "" + id);
                return uri;

            // If a constraint clashes, CONFLICT_REPLACE swaps the old like row for this one with
            // its new status; the row id is not kept, so the request URI itself is returned.
            case URI_OUTFIT_ITEM_LIKE:
                table = Like.TABLE_NAME;
                List<String> pathSegments1 = uri.getPathSegments();

                values.put(Like.OUTFIT_ID, pathSegments1.get(pathSegments1.size() - 2));
                if (!callerIsSyncAdapter) values.put(Like.SYNC_STATUS, "INSERT");
                else values.put(Like.SYNC_STATUS, "NOSYNC");


                mOpenHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
                return uri;
            default:
                return null;
        }

        // Sync-adapter outfit inserts try a plain insert first and fall back to matching by
        // serverid only when the insert is ignored with -1.
        if (type == URI_OUTFIT_COLLECTION && callerIsSyncAdapter){
            id = mOpenHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (id == -1){
                // the outfit already exists: a row with local changes is overwritten only if the
                // incoming copy is newer; a synced row is left as it is
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // A matching row's local id becomes the result, so the URI points at the existing
                // outfit even when no update follows; values must hold SERVERID. With no match, id
                // stays -1, no notification is sent and the URI ends in -1.
                Cursor c = db.query(table, new String[]{Outfit._ID, Outfit.UPDATED_AT}, Outfit.SERVERID+" = ? AND "+Outfit.SYNC_STATUS+" NOT LIKE ?", new String[] { values.getAsString(Outfit.SERVERID), "NOSYNC" }, null, null, null);
                if (c.moveToFirst()){
                    id = c.getLong(c.getColumnIndex(Outfit._ID));
                    // For example, stored updated_at 1000 and incoming 2000 overwrite the row,
                    // including the NOSYNC status put into values above, while equal or older
                    // times keep local edits; values must hold UPDATED_AT or the unboxing throws.
                    if (c.getLong(c.getColumnIndex(Outfit.UPDATED_AT)) < values.getAsLong(Outfit.UPDATED_AT)){
                        db.update(table, values, Outfit._ID + " = ?", new String[]{"" + id});
                    }
                }
                c.close();
            }
        } else {
            if (type == URI_OUTFIT_COLLECTION && !callerIsSyncAdapter){
                // Local outfits get the negated creation time as serverid, e.g. created_at 1700
                // gives -1700, which is below zero for any positive time; values must hold
                // CREATED_AT or the unboxing throws.
                values.put(Outfit.SERVERID, -values.getAsLong(Outfit.CREATED_AT));
                id = mOpenHelper.getWritableDatabase().insert(table, null, values);
            } else if (type == URI_USER_COLLECTION){
                id = mOpenHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            } else {
                id = mOpenHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        // A failed insert (-1) skips the notification but still returns a URI ending in -1.
        if (id >= 0) getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
        uri = Uri.withAppendedPath(uri, "" + id);
        return uri;
    }

    /**
     * Item routes update by the _id in the last segment and notify the shorter URI built by
     * removeLastPathSegments; returns the rows changed, and 0 for unmatched routes.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = null;

        boolean callerIsSyncAdapter = false;
        String caller = uri.getQueryParameter(CALLER_IS_SYNC_ADAPTER);
        if (caller != null && caller.equals("true"))
            callerIsSyncAdapter = true;

        int updated = 0;

        switch (sUriMatcher.match(uri)) {
            // The caller's selection drives the first update, so a null selection updates every
            // outfit row; no sync_status is added here, so only a status in values changes it.
            case URI_OUTFIT_COLLECTION:
                table = Outfit.TABLE_NAME;
                updated = mOpenHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
                if (updated > 0) getContext().getContentResolver().notifyChange(uri, null, !callerIsSyncAdapter);
                // a second update keyed on the last path segment adds its rows to the result
                int updatedById = mOpenHelper.getWritableDatabase().update(table, values, Outfit._ID + " = ?", new String[]{uri.getLastPathSegment()});
                if (updatedById > 0) getContext().getContentResolver().notifyChange(removeLastPathSegments(uri), null, !callerIsSyncAdapter);
                return updated + updatedById;
            case URI_OUTFIT_ITEM:
                table = Outfit.TABLE_NAME;
                // Local edits move a NOSYNC outfit to UPDATE and leave other statuses as they are,
                // and every local edit stamps updated_at with the current millis, which the
                // sync-adapter insert compares against incoming rows.
                if (!callerIsSyncAdapter){
                    SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                    Cursor c = db.query(
                            table,
                            new String[]{Outfit._ID},
                            Outfit._ID + " = ? AND " + Outfit.SYNC_STATUS + " = ?",
                            new String[]{uri.getLastPathSegment(), "NOSYNC"},
                            null,
                            null,
                            null
                    );
                    if (c.moveToNext()){
                        values.put(Outfit.SYNC_STATUS, "UPDATE");
                    }
                    c.close();
                    values.put(Outfit.UPDATED_AT, System.currentTimeMillis());
                } else if (!values.containsKey(Outfit.SYNC_STATUS)) values.put(Outfit.SYNC_STATUS, "NOSYNC");
                updated = mOpenHelper.getWritableDatabase().update(table, values, Outfit._ID + " = ?", new String[]{uri.getLastPathSegment()});
                if (updated > 0) getContext().getContentResolver().notifyChange(removeLastPathSegments(uri), null, !callerIsSyncAdapter);
                return updated;
            case URI_WEATHER_ITEM:
                table = Weather.TABLE_NAME;
                updated = mOpenHelper.getWritableDatabase().update(table, values, Weather._ID + " = ?", new String[]{uri.getLastPathSegment()});
                if (updated > 0) getContext().getContentResolver().notifyChange(removeLastPathSegments(uri), null, !callerIsSyncAdapter);
                return updated;
            case URI_MOOD_ITEM:
                table = Mood.TABLE_NAME;
                updated = mOpenHelper.getWritableDatabase().update(table, values, Mood._ID + " = ?", new String[]{uri.getLastPathSegment()});
                if (updated > 0) getContext().getContentResolver().notifyChange(removeLastPathSegments(uri), null, !callerIsSyncAdapter);
                return updated;
            case URI_TAG_ITEM:
                table = Tag.TABLE_NAME;
                updated = mOpenHelper.getWritableDatabase().update(table, values, Tag._ID + " = ?", new String[]{uri.getLastPathSegment()});
                if (updated > 0) getContext().getContentResolver().notifyChange(removeLastPathSegments(uri), null, !callerIsSyncAdapter);
                return updated;

            // Every local user edit is marked UPDATE, whatever the user's current status.
            case URI_USER_ITEM:
                table = User.TABLE_NAME;
                if (!callerIsSyncAdapter){
                    values.put(User.SYNC_STATUS, "UPDATE");
                }
                updated = mOpenHelper.getWritableDatabase().update(table, values, User._ID + " = ?", new String[]{uri.getLastPathSegment()});
                if (updated > 0) getContext().getContentResolver().notifyChange(removeLastPathSegments(uri), null, !callerIsSyncAdapter);
                return updated;

            // Updates every like row of the outfit; for "outfit/5/like" the notified URI is
            // "outfit", since two of its three segments are removed.
            case URI_OUTFIT_ITEM_LIKE:
                table = Like.TABLE_NAME;
                List<String> pathSegments = uri.getPathSegments();

                updated = mOpenHelper.getWritableDatabase().update(table, values,
                        Like.OUTFIT_ID + " = ?", new String[]{pathSegments.get(pathSegments.size() - 2)});
                if (updated > 0) getContext().getContentResolver().notifyChange(removeLastPathSegments(uri), null, !callerIsSyncAdapter);
                return updated;
        }

        return 0;
    }

    /**
     * Each pass removes one segment while the index rises, so the loop strips the last ceil(n/2)
     * segments: "outfit/5" becomes "outfit", "outfit/5/like" becomes "outfit", and an empty path
     * stays empty. buildUpon keeps the scheme, authority and query, so caller_is_sync_adapter=true
     * stays on the notified URI.
     */
    public static Uri removeLastPathSegments(Uri uri){
        List<String> segs = new Vector<String>(uri.getPathSegments());
        for (int i=0; i<segs.size(); i++) {
            segs.remove(segs.size()-1);
        }

        String uriStr = TextUtils.join("/", segs);

        return uri.buildUpon().path(uriStr).build();
    }

    /**
     * Column names and content URI for outfits, with _ID from BaseColumns; mood and weather hold
     * values joined against those tables' _id in the outfit query.
     */
    public static class Outfit implements BaseColumns {

        public static final String TABLE_NAME = "outfit";
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String CAPTION = "caption";
        public static final String CREATED_AT = "created_at";
        public static final String FAVOURITE = "favourite";
        public static final String IMAGE_URI = "image_uri";
        public static final String MOOD = "mood";
        public static final String PUBLIC_URL = "public_url";
        public static final String SERVERID = "serverid";
        public static final String SPONSORID = "sponsorid";
        public static final String SYNC_STATUS = "sync_status";
        public static final String UPDATED_AT = "updated_at";
        public static final String USERID = "userid";
        public static final String WEATHER = "weather";

    }

    /**
     * Column names and URI for weather, whose code column the outfit query returns as weather.
     */
    public static class Weather implements BaseColumns {

        public static final String TABLE_NAME = "weather";
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String CODE = "code";
        public static final String NAME = "name";
        public static final String SYNC_STATUS = "sync_status";

    }

    /**
     * Column names and URI for mood, whose code column the outfit query returns as mood.
     */
    public static class Mood implements BaseColumns {

        public static final String TABLE_NAME = "mood";
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String CODE = "code";
        public static final String NAME = "name";
        public static final String SYNC_STATUS = "sync_status";

    }

    /**
     * Column names and URI for tags; name is the column group_concat gathers per outfit.
     */
    public static class Tag implements BaseColumns {

        public static final String TABLE_NAME = "tag";
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String NAME = "name";
        public static final String SYNC_STATUS = "sync_status";

    }

    /**
     * Column names and URI for users; local updates set sync_status to UPDATE.
     */
    public static class User implements BaseColumns {

        public static final String TABLE_NAME = "user";
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String FACEBOOK_ID = "facebook_id";
        public static final String LOGIN = "login";
        public static final String SYNC_STATUS = "sync_status";
        public static final String SERVERID = "serverid";

    }

    /**
     * Column names and URI for the sponsor table, in the same form as the other tables.
     */
    public static class Sponsor implements BaseColumns {

        public static final String TABLE_NAME = "sponsor";
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String FACEBOOK_ID = "facebook_id";
        public static final String LOGIN = "login";
        public static final String SYNC_STATUS = "sync_status";

    }

    /**
     * Link table between outfits and tags without BaseColumns; its rows are reached through
     * "outfit/#/tag" and addressed by outfitid and tagid.
     */
    public static class OutfitTag {
        public static final String TABLE_NAME = "outfit_tag";
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String OUTFIT_ID = "outfitid";
        public static final String TAG_ID = "tagid";
        public static final String SYNC_STATUS = "sync_status";

    }


    /**
     * Likes keyed by outfitid, reached through "outfit/#/like" and "like"; sync_status takes
     * INSERT, DELETE or NOSYNC from the provider's insert and delete.
     */
    public static class Like {

        public static final String TABLE_NAME = "like";
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String OUTFIT_ID = "outfitid";
        public static final String SYNC_STATUS = "sync_status";
    }
}
