/*
 * Reads and writes rows of T_GNSSFENCE, mapping each row to an HmsGeofenceRequest and back. The
 * constructor takes the shared writable database from GeofenceDbHelper, which returns null when
 * ContextHolder has no context, so that context must be set before a GeofenceDao is built. Writes
 * report success as a boolean. After logging, reads fall back to 0 or to the list built so far
 * when the query yields no cursor or throws SQLException. queryMaxHmsGeofenceId gives the highest
 * stored client id, and updateLbsFenceId attaches a second id to the rows holding a given client
 * id.
 */
package com.huawei.lbs.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.huawei.lbs.geofence.HmsGeofenceRequest;
import com.huawei.lbs.geofence.Point;

import java.util.ArrayList;
import java.util.List;

public class GeofenceDao
{
    public static final String TAG;
    
    /**
     * Fixed at construction; it stays null if GeofenceDbHelper could not open the database at that
     * moment.
     */
    public SQLiteDatabase database;
  
    public GeofenceDao()
    {
    database = GeofenceDbHelper.getDatabase();
    }
  
    /**
     * Sets LBS_FENCE_ID on every row whose HMS_FENCE_ID equals hmsGeofenceId. It returns true
     * whenever execSQL does not throw, even if no row matched, because execSQL reports no row
     * count.
     */
    public final boolean updateLbsFenceId(int hmsGeofenceId, int lbsFenceId)
    {
    boolean result = false;
    String sql = "UPDATE T_GNSSFENCE SET LBS_FENCE_ID = ? WHERE HMS_FENCE_ID = ?";
    // Arguments bind in placeholder order, so the new value comes first and the key second.
    Object[] args = { Integer.valueOf(lbsFenceId), Integer.valueOf(hmsGeofenceId) };
    try
    {
      database.execSQL(sql, args);
      result = true;
    }
    catch (SQLException e)
    {
      Log.e(TAG, "update exception:" + e.getMessage());
    }
    return result;
  }
  
  /**
   * Stores one client request, keyed by its id, with its client id (kept in retryCount) as
   * HMS_FENCE_ID. Returns false on an SQLException, such as a repeated id.
   */
  public final boolean insert(HmsGeofenceRequest request)
  {
    boolean result = false;
    String sql = "INSERT INTO T_GNSSFENCE (ID, GNSSFENCE_TYPE, GNSSFENCE_SHAPE, CENTER_POINT_LON, CENTER_POINT_LAT, RADIUS, MONITOR_TRANSITIONS, INITIAL_TRIGGERS, ACCURACY, IS_SUBFENCE, FLOOR, PARENT_FENCE_ID, LOITERING_DELAYS, EXPIRATION_DURATION, EXPIRE_TIME, ORIGINAL_MONITOR_TRANSITIONS, IS_INITIAL, COORDINATE_TYPE, HMS_FENCE_ID, LBS_FENCE_ID, GENERATE_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    // Values follow the column list one for one, longitude before latitude. isInitial is stored as
    // 1 or 0, and queryAll restores it by comparing with 1.
    Object[] args = { request.id, request.fenceType, request.fenceShape, request.point.longitude, request.point.latitude,
        request.radius, request.monitorTransitions, request.initialTriggers, request.accuracy, request.isSubfence,
        request.floor, request.parentFenceId, request.loiteringDelayMs, request.expirationDuration, request.expireTime,
        request.originalMonitorTransitions, request.isInitial ? 1 : 0, request.coordinateType, request.retryCount,
        request.lbsFenceId, request.generateTime };
    try
    {
      database.execSQL(sql, args);
      result = true;
    }
    catch (SQLException e)
    {
      Log.e(TAG, "insert exception:" + e.getMessage());
    }
    return result;
  }
  
  /**
   * Returns the largest HMS_FENCE_ID, so stored ids 3, 7 and 5 give 7. It returns 0 on
   * SQLException or a null cursor, and also for an empty table, whose single NULL result getInt
   * reads as 0.
   */
  public final int queryMaxHmsGeofenceId()
  {
    int maxHmsGeofenceId = 0;
    String sql = "SELECT max(HMS_FENCE_ID) AS maxHmsGeofenceId FROM T_GNSSFENCE";
    Log.d(TAG, "queryMaxHmsGeofenceId begin");
    Cursor cursor = null;
    try
    {
      cursor = database.rawQuery(sql, null);
      if (cursor == null)
      {
        Log.e(TAG, "queryMaxHmsGeofenceId result is null!");
        return 0;
      }
      // The aggregate yields exactly one row, so the loop assigns the value once.
      while (cursor.moveToNext()) {
        maxHmsGeofenceId = cursor.getInt(cursor.getColumnIndexOrThrow("maxHmsGeofenceId"));
      }
    }
    catch (SQLException e)
    {
      Log.e(TAG, "update exception:" + e.getMessage());
      return 0;
    }
    finally
    {
      // Runs on every exit, including the early returns above, so the cursor is never left open.
      if (cursor != null) {
        cursor.close();
      }
    }
    Log.d(TAG, "queryMaxHmsGeofenceId end, maxHmsGeofenceId=" + maxHmsGeofenceId);
    return maxHmsGeofenceId;
  }
  
  /**
   * Builds one HmsGeofenceRequest per row, in the order the cursor returns them. An SQLException
   * stops the loop, and the rows read before it are still returned.
   */
  public final List<HmsGeofenceRequest> queryAll()
  {
    List<HmsGeofenceRequest> mHmsFenceRequest = new ArrayList<>();
    HmsGeofenceRequest mFenceRequestRequest = null;
    String sql = "SELECT * FROM T_GNSSFENCE";
    Cursor cursor = null;
    try
    {
      cursor = database.rawQuery(sql, null);
      if (cursor == null)
      {
        Log.e(TAG, "queryAll result is null!");
        return mHmsFenceRequest;
      }
      Log.d(TAG, "queryAll().sql:" + sql);
      while (cursor.moveToNext())
      {
        Log.d(TAG, "queryAll().cursor.moveToNext()");
        // A fresh object per row keeps the list entries independent of each other.
        mFenceRequestRequest = new HmsGeofenceRequest();
        mFenceRequestRequest.id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
        mFenceRequestRequest.fenceType = cursor.getInt(cursor.getColumnIndexOrThrow("GNSSFENCE_TYPE"));
        mFenceRequestRequest.fenceShape = cursor.getInt(cursor.getColumnIndexOrThrow("GNSSFENCE_SHAPE"));
        // Point takes latitude first, then longitude.
        mFenceRequestRequest.point = new Point(cursor.getDouble(
              cursor.getColumnIndexOrThrow("CENTER_POINT_LAT")), 
              cursor.getDouble(cursor.getColumnIndexOrThrow("CENTER_POINT_LON")));
        mFenceRequestRequest.radius = cursor.getDouble(cursor.getColumnIndexOrThrow("RADIUS"));
        mFenceRequestRequest.accuracy = cursor.getInt(cursor.getColumnIndexOrThrow("ACCURACY"));
        mFenceRequestRequest.monitorTransitions = cursor.getInt(cursor.getColumnIndexOrThrow("MONITOR_TRANSITIONS"));
        mFenceRequestRequest.isSubfence = cursor.getInt(cursor.getColumnIndexOrThrow("IS_SUBFENCE"));
        mFenceRequestRequest.floor = cursor.getInt(cursor.getColumnIndexOrThrow("FLOOR"));
        mFenceRequestRequest.parentFenceId = cursor.getInt(cursor.getColumnIndexOrThrow("PARENT_FENCE_ID"));
        mFenceRequestRequest.initialTriggers = cursor.getInt(cursor.getColumnIndexOrThrow("INITIAL_TRIGGERS"));
        mFenceRequestRequest.loiteringDelayMs = cursor.getInt(cursor.getColumnIndexOrThrow("LOITERING_DELAYS"));
        mFenceRequestRequest.expirationDuration = cursor.getInt(cursor.getColumnIndexOrThrow("EXPIRATION_DURATION"));
        mFenceRequestRequest.expireTime = cursor.getLong(cursor.getColumnIndexOrThrow("EXPIRE_TIME"));
        mFenceRequestRequest.originalMonitorTransitions = cursor.getInt(cursor.getColumnIndexOrThrow("ORIGINAL_MONITOR_TRANSITIONS"));
        mFenceRequestRequest.isInitial = cursor.getInt(cursor.getColumnIndexOrThrow("IS_INITIAL")) == 1;
        mFenceRequestRequest.coordinateType = cursor.getInt(cursor.getColumnIndexOrThrow("COORDINATE_TYPE"));
        Log.d(TAG, "sethmsfenceid1:" + cursor.getInt(cursor.getColumnIndexOrThrow("HMS_FENCE_ID")));
        // HMS_FENCE_ID goes back into retryCount, mirroring insert, so a stored request
        // round-trips unchanged.
        mFenceRequestRequest.retryCount = cursor.getInt(cursor.getColumnIndexOrThrow("HMS_FENCE_ID"));
        mFenceRequestRequest.lbsFenceId = cursor.getInt(cursor.getColumnIndexOrThrow("LBS_FENCE_ID"));
        mFenceRequestRequest.generateTime = cursor.getString(cursor.getColumnIndexOrThrow("GENERATE_TIME"));
        mHmsFenceRequest.add(mFenceRequestRequest);
      }
    }
    catch (SQLException e)
    {
      Log.e(TAG, "update exception:" + e.getMessage());
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    return mHmsFenceRequest;
  }
  
  /**
   * Runs once at class load, before any constructor or method can log with TAG.
   */
  static
  {
    TAG = "HwLbs.SDK." + GeofenceDao.class.getSimpleName();
  }
}
