/*
 * Creates and upgrades the app's local SQLite database through SQLiteOpenHelper: on a fresh
 * install onCreate builds every table and seeds the mood, weather and tag lookup rows, while
 * onUpgrade adds the like table to databases older than version 2. Most tables carry a sync_status
 * column, several defaulting to 'INSERT'.
 */
package com.cyrolio.myStyleDiary.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MSDDatabase extends SQLiteOpenHelper {
   public static final String DB_NAME = "msd.db";
   
   /**
    * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, while a fresh
    * install runs only onCreate, so onCreate must already hold everything onUpgrade adds.
    */
   private static final int DB_VERSION = 2;
   
   public MSDDatabase(Context context) {
      super(context, DB_NAME, null, DB_VERSION);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      // A failing statement is caught and printed here, so the statements after it are skipped
      // without the exception reaching the helper.
      try {
         db.execSQL(
               "CREATE TABLE user (_id INTEGER PRIMARY KEY, serverid INT UNIQUE, login TEXT, facebook_id TEXT, sync_status TEXT);");
         
         db.execSQL("CREATE TABLE sponsor (_id INTEGER UNIQUE, login TEXT, facebook_id TEXT, sync_status TEXT);");

         db.execSQL(
               "CREATE TABLE outfit (_id INTEGER PRIMARY KEY, serverid INT UNIQUE, caption TEXT, created_at INT, updated_at INT, image_uri TEXT, public_url TEXT, mood INT,weather INT, userid INT, sponsorid INT, sync_status TEXT DEFAULT 'INSERT');");

         db.execSQL("CREATE TABLE tag (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, sync_status TEXT DEFAULT 'INSERT');");

         db.execSQL("CREATE TABLE outfit_tag (outfitid INT, tagid INT, sync_status TEXT DEFAULT 'INSERT', UNIQUE (outfitid, tagid));");

         db.execSQL("CREATE TABLE mood (_id INT UNIQUE, code TEXT, name TEXT, sync_status TEXT);");
         db.execSQL("CREATE TABLE weather (_id INT UNIQUE, code TEXT, name TEXT, sync_status TEXT);");
         db.execSQL("CREATE TABLE like (outfitid INT UNIQUE, sync_status TEXT DEFAULT 'INSERT');");
         
         // Seeded rows set only _id and code, leaving name and sync_status NULL.
         db.execSQL("INSERT INTO mood(_id, code) VALUES (1,'smile')");
         db.execSQL("INSERT INTO mood(_id, code) VALUES (2,'sad')");
         db.execSQL("INSERT INTO mood(_id, code) VALUES (3,'normal')");
         db.execSQL("INSERT INTO mood(_id, code) VALUES (7,'angry')");
         db.execSQL("INSERT INTO mood(_id, code) VALUES (4,'happy')");
         db.execSQL("INSERT INTO mood(_id, code) VALUES (5,'veryhappy')");
         db.execSQL("INSERT INTO mood(_id, code) VALUES (6,'confused')");
         
         db.execSQL("INSERT INTO weather(_id, code) VALUES (1,'sunny')");
         db.execSQL("INSERT INTO weather(_id, code) VALUES (2,'cloudly')");
         db.execSQL("INSERT INTO weather(_id, code) VALUES (3,'rainy')");
         db.execSQL("INSERT INTO weather(_id, code) VALUES (4,'snowy')");
         db.execSQL("INSERT INTO weather(_id, code) VALUES (5,'frosty')");
         
         // Tag ids come from the INTEGER PRIMARY KEY, so in the empty table these rows get ids 1
         // through 9 in insertion order.
         db.execSQL("INSERT INTO tag(name) VALUES ('Party')");
         db.execSQL("INSERT INTO tag(name) VALUES ('Shoppen')");
         db.execSQL("INSERT INTO tag(name) VALUES ('Date')");
         db.execSQL("INSERT INTO tag(name) VALUES ('Schule')");
         db.execSQL("INSERT INTO tag(name) VALUES ('Kino')");
         db.execSQL("INSERT INTO tag(name) VALUES ('Kuscheln')");
         db.execSQL("INSERT INTO tag(name) VALUES ('Mädelsabend')");
         db.execSQL("INSERT INTO tag(name) VALUES ('Schul-/ Abiball')");
         db.execSQL("INSERT INTO tag(name) VALUES ('Sport')");
      } catch (Exception e){
         e.printStackTrace();
      }
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Only databases at version 1 need work here; this like table has no 'INSERT' default on
      // sync_status, unlike the one onCreate builds.
      if(oldVersion < 2){
         db.execSQL("CREATE TABLE like (outfitid INT UNIQUE, sync_status TEXT);");
      }
   }
}
