/*
 * Opens and versions the SQLite file for geofence data, creating five tables at schema version 1.
 * getDatabase builds one helper on first use from the context in ContextHolder and returns its
 * writable database. Later calls reuse that helper, and synchronization stops two threads from
 * building two. The file lbssdk.db sits in a directory that getDatabaseFilePath derives from the
 * app's files directory. Any change of schema version, upward or downward, drops all five tables
 * and recreates them empty.
 */
package com.huawei.lbs.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GeofenceDbHelper extends SQLiteOpenHelper
  {
    
    /**
     * Read only when the helper is constructed, so changing it later has no effect on an existing
     * helper.
     */
    public static String databaseName = "lbssdk.db";
    
    private static final String TAG = "HwLbs.SDK." + GeofenceDbHelper.class.getSimpleName();
    
    private static GeofenceDbHelper instance = null;
    

    
    private GeofenceDbHelper(Context context, String databaseBasePath)
    {
      // The absolute path places the file in the derived directory instead of the app's default
      // databases folder.
      super(context, databaseBasePath + databaseName, null, 1);
    }
    
    public static synchronized SQLiteDatabase getDatabase()
    {
      String databaseFilePath = "";
      try
      {
        if (instance == null)
        {
          Context context = ContextHolder.getInstance().context;
          // No helper is cached here, so a later call retries once a context has been set.
          if (context == null)
          {
            Log.d(TAG, " context is null ");
            return null;
          }
          databaseFilePath = getDatabaseFilePath(context);
          Log.e(TAG, "databaseFilePath:" + databaseFilePath);
          instance = new GeofenceDbHelper(context, getDatabaseFilePath(context));
          Log.d(TAG, " DatabaseSingleton init db sucess");
        }
        // getWritableDatabase opens or creates the file and runs onCreate, onUpgrade or
        // onDowngrade as needed. Any exception there is caught below and turned into null.
        if (instance != null) {
          return instance.getWritableDatabase();
        }
      }
      catch (Exception e)
      {
        Log.e(TAG, " Exception SQLiteDatabase getInstance: " + e + " cons.DATABASE_FILE_PATH :" + databaseFilePath);
      }
      Log.d(TAG, " mDataBaseOpenHelper is null..");
      return null;
    }
    
    // Derives the device-protected (user_de) base directory from the files dir, with a fixed fallback path.
    private static String getDatabaseFilePath(Context context)
    {
      String filesDir = context.getFilesDir().getAbsolutePath();
      Log.d(TAG, "filesDir:" + filesDir);
      String databaseBasePath = "/data/user_de/0/com.huawei.hwid/";
      if (filesDir != null)
      {
          // Example: /data/user/0/pkg/files is cut after its last slash to /data/user/0/pkg/, has
          // no user_de, becomes /data/user_de/0/pkg/, and already ends with a slash.
          int last = filesDir.lastIndexOf("/");
          boolean isEndWidthHwLocation = filesDir.endsWith("com.huawei.hms.location");
          if (last != -1)
          {
              if (!isEndWidthHwLocation) {
                  filesDir = filesDir.substring(0, last + 1);
              }
              if (filesDir.indexOf("com.huawei.hms.location_") != -1) {
                  Log.d(TAG, "databaseBasePath.indexOf(com.huawei.hms.location_):"
                          + filesDir.indexOf("com.huawei.hms.location_"));
                  filesDir = filesDir.replace("com.huawei.hms.location_", "");
              }
              Log.d(TAG, "databaseBasePath.indexOf(user_de):" + filesDir.indexOf("user_de"));
              if (filesDir.indexOf("user_de") == -1) {
                  filesDir = filesDir.replace("user", "user_de");
              }
              Log.d(TAG, "databaseBasePath:" + filesDir);
              // A trailing slash is required because the constructor appends the file name
              // directly.
              if (filesDir.endsWith("/")) {
                  Log.d(TAG, "databaseBasePath.endsWith(/)");
              } else {
                  filesDir = filesDir + "/";
                  Log.d(TAG, "databaseBasePath not endsWith(/)");
              }
              databaseBasePath = filesDir;
          }
      }
        return databaseBasePath;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
      // ID is the primary key of the first two tables, while the other three tables have no key
      // and accept duplicate rows.
      db.execSQL("CREATE TABLE IF NOT EXISTS T_GNSSFENCE (ID TEXT, GNSSFENCE_TYPE INTEGER, GNSSFENCE_SHAPE INTEGER, CENTER_POINT_LON REAL, CENTER_POINT_LAT REAL, RADIUS REAL, MONITOR_TRANSITIONS INTEGER, INITIAL_TRIGGERS INTEGER, ACCURACY INTEGER, IS_SUBFENCE INTEGER, FLOOR INTEGER, PARENT_FENCE_ID INTEGER, LOITERING_DELAYS INTEGER, EXPIRATION_DURATION INTEGER, EXPIRE_TIME TEXT, ORIGINAL_MONITOR_TRANSITIONS INTEGER, IS_INITIAL INTEGER, COORDINATE_TYPE INTEGER, HMS_FENCE_ID INTEGER, LBS_FENCE_ID INTEGER, GENERATE_TIME TEXT, PRIMARY KEY(ID))");
      db.execSQL("CREATE TABLE IF NOT EXISTS T_GNSSFENCE_POLYGON_POINT (ID TEXT, HMS_FENCE_ID INTEGER, POINT_LON REAL, POINT_LAT REAL, POINT_ORDER INTEGER, PRIMARY KEY(ID))");
      db.execSQL("CREATE TABLE IF NOT EXISTS T_GNSSFENCE_HMS_AND_LBS_FENCE_IDS (ID TEXT, HMS_FENCE_ID INTEGER, LBS_FENCE_ID INTEGER)");
      db.execSQL("CREATE TABLE IF NOT EXISTS T_GNSSFENCE_APPROXIMATE_CENTER_AND_RADIUS (ID TEXT, APPROXIMATE_FENCE_ID INTEGER, ORIGIN_FENCE_ID INTEGER)");
      db.execSQL("CREATE TABLE IF NOT EXISTS T_GNSSFENCE_APPROXIMATE_SHAPE (ID TEXT, APPROXIMATE_FENCE_ID INTEGER, ORIGIN_FENCE_ID INTEGER)");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      db.execSQL("DROP TABLE IF EXISTS T_GNSSFENCE");
      db.execSQL("DROP TABLE IF EXISTS T_GNSSFENCE_POLYGON_POINT");
      db.execSQL("DROP TABLE IF EXISTS T_GNSSFENCE_HMS_AND_LBS_FENCE_IDS");
      db.execSQL("DROP TABLE IF EXISTS T_GNSSFENCE_APPROXIMATE_CENTER_AND_RADIUS");
      db.execSQL("DROP TABLE IF EXISTS T_GNSSFENCE_APPROXIMATE_SHAPE");
      
      onCreate(db);
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      // Treats a file from a higher version the same way as an upgrade. The SQLiteOpenHelper
      // default onDowngrade throws instead, and getDatabase would then return null.
      db.execSQL("DROP TABLE IF EXISTS T_GNSSFENCE");
      db.execSQL("DROP TABLE IF EXISTS T_GNSSFENCE_POLYGON_POINT");
      db.execSQL("DROP TABLE IF EXISTS T_GNSSFENCE_HMS_AND_LBS_FENCE_IDS");
      db.execSQL("DROP TABLE IF EXISTS T_GNSSFENCE_APPROXIMATE_CENTER_AND_RADIUS");
      db.execSQL("DROP TABLE IF EXISTS T_GNSSFENCE_APPROXIMATE_SHAPE");
      
      onCreate(db);
    }
  }
