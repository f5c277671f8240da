/*
 * Keeps a client's circular geofences within a limit of registered fences on the remote service
 * gService. It merges nearby requests into approximate fences, and when there are too many it
 * registers only those nearest the current position plus one manage fence centred on that
 * position. Public calls and the message codes below all run on one HandlerThread, whose handler
 * owns allHmsRequests (client fences by client id) and allLbsRequests (service fences by fence
 * id). It moves each service fence between ACTIVE, SUSPEND, ERROR and APPROXIMATE_DELETE in
 * fenceTag. Leaving the manage fence, or getting a new position after an add, reruns the dynamic
 * pass that suspends far fences and re-adds near ones. Service transitions are fanned out to
 * covered client ids, deduplicated by lastStatus, filtered by expiry and transition masks, and
 * sent through the client's PendingIntent together with add and remove results.
 */
package com.huawei.lbs.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.huawei.lbs.IHuaweiHiGeoService;
import com.huawei.lbs.LbsCallback;
import com.huawei.lbs.LbsLogger;
import com.huawei.lbs.api.LbsApiListener;
import com.huawei.lbs.db.GeofenceDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DynamicGeofenceManager {

    /**
     * Held only while a service transition message overwrites the four static last-location
     * fields; the two listeners write the same fields without taking it.
     */
    private static final Object lock = new Object();

    private static final String TAG = "++DynamicGeofenceManager";

    /**
     * Cap on fences registered with the service. addNormalGeofence switches to the dynamic pass
     * when allLbsRequests plus the new fences exceed it. The dynamic pass ranks at most 31 fences
     * so it can measure the gap after the 30th.
     */
    private static final int MAX_REQUEST_NUM = 30;

    /**
     * Upper bound for generated client ids; generateHmsGeofenceId wraps once the counter passes
     * it, so ids stay in 1000001..2000001.
     */
    private static final int MAX_REQUEST_ID = 2000000;

    /**
     * Lower bound of the id range. It is also the seed when GeofenceDao holds no ids or the query
     * fails.
     */
    private static final int MIN_REQUEST_ID = 1000000;

    /**
     * A last position older than 60 s counts as stale. Then addNormalGeofence asks for a fresh
     * position, and the FORBG case defers initial transitions to pendingSuspendIds.
     */
    private static final long MAX_TIME_FOR_LOCATION = 60 * 1000L;

    /**
     * Minimum time between updates passed to requestLocationUpdates, with a minimum distance of 0
     * m; the request is removed after TIME_FOR_REMOVE anyway.
     */
    private static final long TIME_FOR_UPDATE = 60 * 1000L;

    /**
     * Delay before StopLocationUpdatesTask removes the one-shot listener; if no position came in
     * by then, the waiting fences are reported as failed.
     */
    private static final long TIME_FOR_REMOVE = 5 * 1000L;

    /**
     * Bundle key for the int[] of client ids carried by add, remove and initial-transition
     * messages; the string keys below name extras of the client result intent.
     */
    private static final String HMS_IDS = "ids";

    private static final String HMS_LOCATION = "location";

    private static final String HMS_INTENT_TYPE = "type";

    private static final String HMS_LISTENER_RESULT = "result";

    /**
     * Key of the parcelable ArrayList<GeofenceResult> read by the add-result and remove-result
     * cases.
     */
    private static final String GEOFENCE_RESULT = "GEOFENCE_RESULT";

    /**
     * The transition keys are shared by the service transition bundle, the internal transition
     * message and the client intent, so one set of names covers all three.
     */
    private static final String MONITOR_GEOFENCE_ID = "geofenceId";

    private static final String MONITOR_TRANSITION = "transition";

    private static final String MONITOR_TIMESTAMP = "timestamp";

    /**
     * Values of fenceTag on a service fence and of statusText during the dynamic pass. ACTIVE
     * means registered and confirmed. SUSPEND means kept locally but not registered. ERROR means
     * the service returned a nonzero add code. APPROXIMATE_DELETE marks a fence removed because it
     * was merged into a new approximate one. NONE resets statusText.
     */
    private static final String POS_MONITOR_ACTIVE = "ACTIVE";

    private static final String POS_MONITOR_SUSPEND = "SUSPEND";

    private static final String POS_MONITOR_ERROR = "ERROR";

    private static final String POS_MONITOR_NONE = "NONE";

    private static final String POS_MONITOR_APPROXIMATE_DELETE = "APPROXIMATE_DELETE";

    /**
     * Values of the type extra that tell the client which result an intent carries: add results,
     * remove results, or a transition.
     */
    private static final int INTENT_ADD_BATCH_LISTENER = 0;

    private static final int INTENT_DELETE_BATCH_LISTENER = 1;

    private static final int INTENT_MONITOR_TRANSITION = 2;

    /**
     * Message codes for the handler below. Each case is one step of the add, remove or transition
     * flow, and several cases post further codes to the same queue instead of calling each other
     * directly.
     */
    private static final int REQUEST_ADD_BATCH_INTENT = 0;

    private static final int REQUEST_DELETE_BATCH_INTENT = 1;

    private static final int REQUEST_DYNAMIC_ADD_GEOFENCE = 2;

    private static final int REQUEST_DELETE_BATCH = 3;

    private static final int REQUEST_ONFENCE_FULL_ADD_BATCH = 4;

    private static final int REQUEST_MOINITOR_TRANSITION = 5;

    private static final int REQUEST_ONFENCE_FULL_DEL_BATCH = 6;

    /**
     * Computes enter or exit for client ids from lastLocation; posted when a batch is reported and
     * GPS is fresh, or when pendingSuspendIds is flushed.
     */
    private static final int REQUEST_INITIAL_TRANSITION = 7;

    private static final int REQUEST_LBS_MONITOR_TRANSITION = 8;

    /**
     * Reports add results for a batch without another service round trip, for example when every
     * fence was suspended or merged into an already registered one.
     */
    private static final int REQUEST_ADD_BATCH_INTENT_FORBG = 9;

    /**
     * Codes 10 to 13 only forward connection state to the callbacks below and touch no fence
     * state.
     */
    private static final int SEND_CONNECTED_MSG = 10;

    private static final int SEND_DISCONNECTED_MSG = 11;

    private static final int SEND_SERVICE_RESTARTED_MSG = 12;

    private static final int SEND_SERVICE_DIED_MSG = 13;

    /**
     * Singleton built by getInstance; the first context and package name passed are the ones kept.
     */
    private static DynamicGeofenceManager instance;

    /**
     * Last client id handed out. It is seeded when the class is initialized from the largest id
     * GeofenceDao has stored, so new ids continue past stored ones.
     */
    private static int hmsGeofenceId = initHmsGeofenceId();

    /**
     * Latest position, from dynamicListener, from a GPS update on passiveListener, or from a
     * service transition. It is the current position for the dynamic pass and initial transitions.
     */
    private static Location lastLocation = null;

    /**
     * Wall-clock milliseconds when the listener received lastLocation, or the timestamp a service
     * transition carried; compared with MAX_TIME_FOR_LOCATION.
     */
    private static long lastLocationTime = 0;

    /**
     * Latest GPS position. Its age decides in the FORBG case whether initial transitions run at
     * once or wait in pendingSuspendIds.
     */
    private static Location lastGpsLocation = null;

    private static long lastGpsLocationTime = 0;

    public Context context;

    /**
     * Used for the one-shot update requests and their removal; isProviderEnabled uses the static
     * locationManager2 instead.
     */
    public LocationManager locationManager;

    /**
     * Lazily cached by the static isProviderEnabled, which has no instance to reach
     * locationManager.
     */
    private static LocationManager locationManager2;

    /**
     * Runs the handler's messages and posted tasks, including the dwell and stop-location tasks,
     * one at a time.
     */
    private HandlerThread handlerThread;

    /**
     * Replaced on every addGeofences call, so add, remove and transition results all go to the
     * most recent PendingIntent; while it is null sendPendingIntent only logs.
     */
    private PendingIntent hmsPendingIntent;

    private String packageName;

    /**
     * Client ids whose add is waiting for a fresh position. dynamicListener clears it when a
     * position arrives, collectAddFailResults reports its ids as failed, and the FORBG case skips
     * them.
     */
    private Set<Integer> hmsFenceIdSetAll = new HashSet<>();

    /**
     * Client fences keyed by client id (retryCount). lbsFenceId links each one to the key of its
     * entry in allLbsRequests. idArray holds the batch ids until that batch is reported and is set
     * back to null then.
     */
    public SparseArray<HmsGeofenceRequest> allHmsRequests;

    /**
     * Fences as registered or kept for the service, keyed by service fence id. Each is either a
     * client request itself or an approximate one whose originalIds lists the client ids it
     * covers. addNormalGeofence keys new entries by retryCount until sendAddRequestToService
     * re-keys them by the returned id.
     */
    public SparseArray<HmsGeofenceRequest> allLbsRequests;

    /**
     * Pending DwellTimeoutTask per client id, kept so that an exit can cancel the timer.
     */
    public SparseArray<Runnable> dwellRunnables = new SparseArray<>();

    /**
     * Service id of the manage fence, or -1 before one is registered. The add-result,
     * remove-result and transition cases treat this id apart from client fences.
     */
    public int manageFenceId = -1;

    /**
     * Client ids reported as added whose initial transition waits for the next service transition,
     * which brings a new lastLocation.
     */
    private List<Integer> pendingSuspendIds = new ArrayList<>();

    public Handler handler;

    /**
     * Remote service used for every add and remove; this class only reads the field and does not
     * assign it.
     */
    public IHuaweiHiGeoService gService = null;

    /**
     * True while a one-shot position request from addNormalGeofence is open. The first position
     * that arrives while it is set starts the dynamic pass, and StopLocationUpdatesTask reads it
     * to tell whether any position came in.
     */
    private boolean isLocationUpdatesListening = false;

    /**
     * Cleared when the passive provider is disabled; nothing in this class sets it true.
     */
    public boolean isPassiveListening = false;

    /**
     * Its onStart and onStop run on the handler thread for the connected and disconnected
     * messages.
     */
    public LbsCallback huaweiHiGeoServiceConnection = null;

    /**
     * The restart and died cases only test this for null and log.
     */
    public LbsApiListener serviceLinkExceptionCallback = null;

    /**
     * Listener for the one-shot GPS and network requests made by addNormalGeofence.
     */
    private LocationListener dynamicListener = new LocationListener() {
        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "[Passive]" + provider + "onStatusChanged");
        }

        @Override
        public final void onProviderEnabled(String provider) {
            Log.d(TAG, "[Passive]" + provider + "onProviderEnabled");
        }

        @Override
        public final void onProviderDisabled(String provider) {
            // A disabled provider also ends the wait, so StopLocationUpdatesTask does not report
            // the waiting fences as failed.
            isLocationUpdatesListening = false;
            Log.d(TAG, "[Passive]" + provider + "onProviderDisabled");
        }

        @Override
        public final void onLocationChanged(Location location) {
            Log.d(TAG, "dynamicListener onLocationChanged");
            if (location == null) {
                Log.d(TAG, "dynamicListener onLocationChanged location is null.");
            } else {
                String locationProvider = location.getProvider();
                if (locationProvider == null) {
                    locationProvider = "null";
                }
                Log.d(TAG, "dynamicListener onLocationChanged locationProvider:" + locationProvider);
                // Only GPS positions refresh the GPS pair; any provider's position becomes
                // lastLocation below.
                if (LocationManager.GPS_PROVIDER.equals(locationProvider)) {
                    lastGpsLocation = location;
                    lastGpsLocationTime = new Date().getTime();
                }
            }
            lastLocation = location;
            lastLocationTime = new Date().getTime();
            Log.d(TAG, "dynamicListener onLocationChanged isLocationUpdatesListening:" + isLocationUpdatesListening);
            // Only the first position during an open request runs the dynamic pass. Clearing
            // hmsFenceIdSetAll stops collectAddFailResults from failing those fences, and
            // resetting the flag stops later positions from repeating the pass.
            if (isLocationUpdatesListening) {
                Log.d(TAG, "dynamicListener onLocationChanged.hmsFenceIdSetAll.size=" + hmsFenceIdSetAll.size());
                hmsFenceIdSetAll.clear();
                Message message = handler.obtainMessage(REQUEST_DYNAMIC_ADD_GEOFENCE);
                message.obj = location;
                message.sendToTarget();
                isLocationUpdatesListening = false;
            }
        }
    };

    /**
     * Records only GPS-provider positions, into both last-location pairs; positions from other
     * providers are logged and ignored.
     */
    public LocationListener passiveListener = new LocationListener() {
        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "[Passive]" + provider + "onStatusChanged");
        }

        @Override
        public final void onProviderEnabled(String provider) {
            Log.d(TAG, "[Passive]" + provider + "onProviderEnabled");
        }

        @Override
        public final void onProviderDisabled(String provider) {
            isPassiveListening = false;
            Log.d(TAG, "[Passive]" + provider + "onPassiveProviderDisabled");
        }

        @Override
        public final void onLocationChanged(Location location) {
            Log.d(TAG, "passiveListener onLocationChanged");
            if (location == null) {
                Log.d(TAG, "passiveListener onLocationChanged location is null.");
                return;
            }
            String locationProvider = location.getProvider();
            if (locationProvider == null) {
                locationProvider = "null";
            }
            Log.d(TAG, "passiveListener onLocationChanged locationProvider:" + locationProvider);
            if (LocationManager.GPS_PROVIDER.equals(locationProvider)) {
                lastGpsLocation = location;
                lastGpsLocationTime = new Date().getTime();
                lastLocation = location;
                lastLocationTime = new Date().getTime();
            }
        }
    };

    /**
     * Creates both maps, starts the handler thread and builds the handler; addGeofences and
     * removeGeofences need the handler, so the instance is only usable after this returns.
     */
    private DynamicGeofenceManager(Context context, String packageName) {
        this.context = context;
        allHmsRequests = new SparseArray<>();
        allLbsRequests = new SparseArray<>();
        // "location" is the value of Context.LOCATION_SERVICE.
        locationManager = (LocationManager) this.context.getSystemService("location");
        Log.e("TestOrReleaseUtil", "packageName:" + packageName);
        this.packageName = packageName;
        handlerThread = new HandlerThread("dynamic_geofence_handler_thread");
        handlerThread.start();
        // Every case reads and writes the maps and flags from this one thread, and steps that must
        // run in order are chained by posting the next code.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Merges a new batch in two stages: close requests inside the batch are
                    // grouped into approximate fences, then each result is matched against already
                    // registered fences. This runs after the Runnable posted by addGeofences,
                    // because both use the same queue in order, so the ids are already in
                    // allHmsRequests.
                    case REQUEST_ADD_BATCH_INTENT: {
                        Bundle bundle = msg.getData();
                        try {
                            checkIdsBundle(bundle);
                            printRequestInfo("handleAsyncAdd START");
                            int[] ids = bundle.getIntArray(HMS_IDS);
                            Log.d(TAG, "compositeMultipleGeofenceOfRequest ids length:" + ids.length);
                            boolean isAllRequestApproximate = false;
                            List<HmsGeofenceRequest> geofenceRequestList = new ArrayList<>();
                            int size = ids.length;
                            // A single id needs no grouping; it only gets idArray so the later
                            // result steps can find its batch.
                            if (size == 1) {
                                HmsGeofenceRequest request = allHmsRequests.get(ids[0]);
                                if (request != null) {
                                    request.idArray = ids;
                                    geofenceRequestList.add(request);
                                } else {
                                    Log.e(TAG, "enter-->compositeMultipleGeofenceOfRequest-->request is null.ids[0]=" + ids[0]);
                                }
                            } else {
                                // Greedy grouping by seed. Example: for ids [a, b, c], with a
                                // close to b and c, and b close to c, the result is one fence over
                                // c, b, a. If c were not close to b, c would stay out of the group
                                // and later become its own seed.
                                List<HmsGeofenceRequest> subList = new ArrayList<>();
                                List<Integer> handledIdList = new ArrayList<>();
                                for (int i = 0; i < size; i++) {
                                    subList.clear();
                                    // Ids that joined an earlier seed's group are skipped here; a
                                    // seed itself is never revisited because later loops start
                                    // past it.
                                    if (!handledIdList.contains(ids[i])) {
                                        List<Integer> idList = new ArrayList<>();
                                        HmsGeofenceRequest requestA = allHmsRequests.get(ids[i]);
                                        if (requestA == null) {
                                            Log.e(TAG, "enter-->compositeMultipleGeofenceOfRequest-->requestA is null.ids[i]=" + ids[i]);
                                        } else {
                                            // Candidates are checked against the seed first and
                                            // then against every member already grouped, so each
                                            // group is pairwise close.
                                            for (int j = i + 1; j < size; j++) {
                                                if (!handledIdList.contains(ids[j])) {
                                                    HmsGeofenceRequest requestB = allHmsRequests.get(ids[j]);
                                                    if (requestB == null) {
                                                        Log.e(TAG, "enter-->compositeMultipleGeofenceOfRequest-->requestB is null.ids[j]=" + ids[j]);
                                                    } else if (GeofenceUtils.isCloseEnough(requestA, requestB)) {
                                                        // requestB joins only if it is close to every request already grouped
                                                        boolean isCloseEnough = true;
                                                        Iterator<HmsGeofenceRequest> iterator = subList.iterator();
                                                        while (iterator.hasNext()) {
                                                            HmsGeofenceRequest itemRequest = iterator.next();
                                                            isCloseEnough = GeofenceUtils.isCloseEnough(itemRequest, requestB);
                                                            if (!isCloseEnough) {
                                                                break;
                                                            }
                                                        }
                                                        if (isCloseEnough) {
                                                            subList.add(requestB);
                                                            idList.add(ids[j]);
                                                            // Setting idArray to the whole batch marks each
                                                            // member as part of a batch whose add result is
                                                            // still owed to the client.
                                                            requestB.idArray = ids;
                                                            handledIdList.add(ids[j]);
                                                        }
                                                    }
                                                }
                                            }
                                            // The seed goes in last, so originalIds lists the
                                            // joined ids and then the seed id.
                                            if (subList.size() > 0) {
                                                subList.add(requestA);
                                                idList.add(ids[i]);
                                                HmsGeofenceRequest approximateRequest = GeofenceUtils.generateApproximateRequest(subList);
                                                approximateRequest.originalIds = idList;
                                                approximateRequest.isApproximate = true;
                                                approximateRequest.idArray = ids;
                                                // The approximate fence gets a freshly generated id
                                                // in retryCount. That id is not put into
                                                // allHmsRequests, so it only serves as a temporary
                                                // key.
                                                approximateRequest.retryCount = generateHmsGeofenceId();
                                                Log.d(TAG, "sethmsfenceid3:" + approximateRequest.retryCount);
                                                geofenceRequestList.add(approximateRequest);
                                            } else {
                                                geofenceRequestList.add(requestA);
                                            }
                                            requestA.idArray = ids;
                                        }
                                    }
                                }
                            }

                            Log.d(TAG, "exit-->compositeMultipleGeofenceOfRequest-->" + geofenceRequestList.size());
                            // approximateMap receives, per existing service fence id, the one new
                            // request to merge with it; splitApproximateRequests returns the
                            // requests that still need their own fence.
                            Map<Integer, HmsGeofenceRequest> approximateMap = new HashMap<Integer, HmsGeofenceRequest>();
                            List<HmsGeofenceRequest> geofenceRequestAfterFinalCheck = splitApproximateRequests(geofenceRequestList, approximateMap);
                            // An empty list means every request was merged into an existing fence.
                            if (geofenceRequestAfterFinalCheck.size() <= 0) {
                                isAllRequestApproximate = true;
                            }
                            // Merging runs first because it can add the rebuilt approximate fences
                            // to the list that addNormalGeofence then registers.
                            addApproximateGeofence(approximateMap, geofenceRequestAfterFinalCheck);
                            addNormalGeofence(geofenceRequestAfterFinalCheck, isAllRequestApproximate);
                            printRequestInfo("handleAsyncAdd END");
                        } catch (RuntimeException e) {
                            Log.e(TAG, "RuntimeException: handleAsyncAdd: " + e.getMessage());
                        }
                        return;
                    }
                    // Reports code 0 for every id of a remove batch when no service call is
                    // needed, and drops the client records. A service fence is dropped only when
                    // it was a suspended non-approximate fence or in error. A suspended
                    // approximate fence stays, since the remove case already took the id out of
                    // its originalIds.
                    case REQUEST_DELETE_BATCH_INTENT: {
                        Bundle deleteOutBundle = msg.getData();
                        try {
                            checkIdsBundle(deleteOutBundle);
                            int[] removeIds = deleteOutBundle.getIntArray(HMS_IDS);
                            Intent intent = new Intent();
                            intent.putExtra(HMS_INTENT_TYPE, INTENT_DELETE_BATCH_LISTENER);
                            ArrayList<GeofenceResult> resultList = new ArrayList<>();
                            // Every id gets a success result even when it is unknown, so the
                            // client receives one entry per id it asked to remove.
                            for (int id : removeIds) {
                                resultList.add(new GeofenceResult(id, 0));
                                HmsGeofenceRequest request = allHmsRequests.get(id);
                                if (request == null) {
                                    Log.e(TAG, "handleAsyncDeleteLogicCB-->request is null. id=" + id);
                                } else {
                                    request.idArray = null;
                                    allHmsRequests.remove(id);
                                    int fenceId = request.lbsFenceId;
                                    HmsGeofenceRequest lbsRequest = allLbsRequests.get(fenceId);
                                    if (lbsRequest == null) {
                                        Log.e(TAG, "handleAsyncDeleteLogicCB request is null. lbsId=" + fenceId);
                                    } else {
                                        // Suspended and error fences were never registered with
                                        // the service, so deleting them locally completes the
                                        // removal.
                                        if (!lbsRequest.isApproximate && POS_MONITOR_SUSPEND.equals(lbsRequest.fenceTag)) {
                                            allLbsRequests.remove(fenceId);
                                        }
                                        if (POS_MONITOR_ERROR.equals(lbsRequest.fenceTag)) {
                                            allLbsRequests.remove(fenceId);
                                        }
                                    }
                                }
                            }
                            intent.putExtra(HMS_LISTENER_RESULT, resultList);
                            Log.d(TAG, "handleAsyncDeleteLogicCB resultList size:" + resultList.size());
                            sendPendingIntent(intent);
                            Log.d(TAG, "handleAsyncDeleteLogicCB exit");
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleAsyncDeleteLogicCB " + e.getMessage());
                        }
                        return;
                    }
                    // Dynamic pass around a position: ranks all fences by distance to their
                    // border, keeps the nearest ones as ACTIVE, and suspends the rest. It replaces
                    // the manage fence with one whose radius ends midway into the first large gap,
                    // removes dropped fences from the service and adds newly selected ones
                    // together with the new manage fence.
                    case REQUEST_DYNAMIC_ADD_GEOFENCE: {
                        Location location = (Location) msg.obj;
                        try {
                            Log.d(TAG, "handleDynamicAdd enter");
                            final Point currLocationPoi = new Point(location.getLatitude(), location.getLongitude());
                            Log.d(TAG, "generateManageGeofenceRequest");
                            // The old manage fence is taken out of the ranking here; its service
                            // id is still removed further down with the suspended fences.
                            if (manageFenceId != -1) {
                                allLbsRequests.remove(manageFenceId);
                            }
                            int size = allLbsRequests.size();
                            List<HmsGeofenceRequest> lbsRequestList = new ArrayList<>(size);
                            if (size != 0) {
                                for (int i = 0; i < size; i++) {
                                    lbsRequestList.add(allLbsRequests.valueAt(i));
                                }
                                // Sort by distance from the current location to each fence border
                                Collections.sort(lbsRequestList, new Comparator<HmsGeofenceRequest>() {
                                    @Override
                                    public int compare(HmsGeofenceRequest lbsA, HmsGeofenceRequest lbsB) {
                                        // The comparator writes each fence's border distance into
                                        // flags, and later steps read flags after the sort.
                                        // Example: 100 m from a centre with radius 30 gives 70,
                                        // and 10 m from the same centre gives 20, because the
                                        // absolute value treats inside and outside alike.
                                        lbsA.flags = calculateDistance(currLocationPoi, lbsA);
                                        lbsB.flags = calculateDistance(currLocationPoi, lbsB);
                                        return lbsA.flags - lbsB.flags;
                                    }

                                    private int calculateDistance(Point location, HmsGeofenceRequest request) {
                                        return (int) Math.abs(((int) GeofenceUtils.distanceBetween(request.point, location)) - request.radius);
                                    }
                                });
                            }
                            // Takes at most 31 fences; the loop below always drops at least the
                            // last one when two or more are taken, so at most 30 stay selected.
                            int count = lbsRequestList.size() < MAX_REQUEST_NUM + 1 ? lbsRequestList.size() : MAX_REQUEST_NUM + 1;
                            List<HmsGeofenceRequest> geofenceRequests = lbsRequestList.subList(0, count);
                            double radius = 0.0;
                            // Drops fences from the far end until a gap over 10 m separates the
                            // last removed one from its neighbour. Example: flags 5, 8, 40, 45
                            // drops 45 (gap 5), then drops 40 (gap 32) and sets radius 32/2 + 8 =
                            // 24, keeping 5 and 8. With no such gap only the nearest stays and
                            // radius stays 0.
                            for (int index = geofenceRequests.size() - 1; index > 0; index--) {
                                HmsGeofenceRequest last = geofenceRequests.get(index);
                                HmsGeofenceRequest first = geofenceRequests.get(index - 1);
                                int diff = last.flags - first.flags;
                                geofenceRequests.remove(index);
                                if (diff > 10) {
                                    radius = (diff / 2) + first.flags;
                                    break;
                                }
                            }
                            Log.d(TAG, "generateManageGeofenceRequest.radiusOfManageGeofence:" + radius);
                            // The manage fence is centred on the current position. Its expired
                            // flag is how sendAddRequestToService recognises it and stores its
                            // returned id in manageFenceId.
                            HmsGeofenceRequest manageRequest = new HmsGeofenceRequest(currLocationPoi, radius, -1L);
                            manageRequest.expired = true;
                            // statusText marks selection only for this pass; the loop below reads
                            // it and resets it to NONE.
                            for (HmsGeofenceRequest request : geofenceRequests) {
                                request.statusText = POS_MONITOR_ACTIVE;
                            }
                            size = allLbsRequests.size();
                            List<Integer> removeLbsIdList = new ArrayList<>();
                            List<HmsGeofenceRequest> addRequestList = new ArrayList<>();
                            Set<Integer> addRequestIds = new HashSet<>();
                            int[] ids = null;
                            // Compares each fence's registration state (fenceTag) with its
                            // selection (statusText). Registered and selected is left alone.
                            // Registered and not selected is suspended and removed from the
                            // service. Unregistered and selected is re-added, and its ids may need
                            // initial reporting. Neither is marked SUSPEND.
                            for (int i = 0; i < size; i++) {
                                HmsGeofenceRequest request = allLbsRequests.valueAt(i);
                                String statusFence = request.fenceTag;
                                String statusMonitor = request.statusText;
                                request.statusText = POS_MONITOR_NONE;
                                // Fences matching this test are left out of the batch-id search
                                // below.
                                if (POS_MONITOR_ACTIVE.equals(statusFence) && POS_MONITOR_ACTIVE.equals(statusMonitor)) {
                                    Log.d(TAG, "handleDynamicAdd continue fence id:" + request.lbsFenceId);
                                } else {
                                    // Only fences re-added in this pass get their client ids
                                    // recorded in addRequestIds, and only while no batch id array
                                    // has been found yet.
                                    boolean needReportInit = false;
                                    if (POS_MONITOR_ACTIVE.equals(statusFence) || POS_MONITOR_ACTIVE.equals(statusMonitor)) {
                                        if (POS_MONITOR_ACTIVE.equals(statusFence) && !POS_MONITOR_ACTIVE.equals(statusMonitor)) {
                                            request.fenceTag = POS_MONITOR_SUSPEND;
                                            removeLbsIdList.add(request.lbsFenceId);
                                            Log.d(TAG, "handleDynamicAdd removeIdList.add:" + request.lbsFenceId);
                                        } else if (!POS_MONITOR_ACTIVE.equals(statusFence) && POS_MONITOR_ACTIVE.equals(statusMonitor)) {
                                            addRequestList.add(request);
                                            needReportInit = true;
                                            Log.d(TAG, "handleDynamicAdd addRequestList.add:" + request.lbsFenceId);
                                        }
                                    } else {
                                        // ERROR fences not selected also become SUSPEND, and the
                                        // members of an approximate fence are pointed back at it
                                        // so later lookups through lbsFenceId still find it.
                                        request.fenceTag = POS_MONITOR_SUSPEND;
                                        int lbsFenceId = request.lbsFenceId;
                                        if (request.isApproximate) {
                                            for (Integer hmsId : request.originalIds) {
                                                getHmsRequest(hmsId).lbsFenceId = lbsFenceId;
                                            }
                                        }
                                        Log.d(TAG, "handleDynamicAdd setCurrStatus(STATUS_SUSPEND):" + request.lbsFenceId);
                                    }
                                    // Finds the first client request that still owes a batch
                                    // result. Its idArray is the batch reported below unless one
                                    // of its ids is being re-added now, in which case the add
                                    // result for that fence reports the batch instead.
                                    if (ids == null) {
                                        if (request.isApproximate) {
                                            for (Integer hmsId : request.originalIds) {
                                                HmsGeofenceRequest hmsRequest = getHmsRequest(hmsId);
                                                if (needReportInit) {
                                                    addRequestIds.add(hmsId);
                                                }
                                                if (hmsRequest.idArray != null) {
                                                    Log.d(TAG, "handleDynamicAdd--> success set requestIdBatch");
                                                    ids = hmsRequest.idArray;
                                                    break;
                                                }
                                            }
                                        } else {
                                            HmsGeofenceRequest requestA = getHmsRequest(request.retryCount);
                                            if (needReportInit) {
                                                addRequestIds.add(requestA.retryCount);
                                            }
                                            if (requestA.idArray != null) {
                                                Log.d(TAG, "handleDynamicAdd--> success set requestIdBatch");
                                                ids = requestA.idArray;
                                            }
                                        }
                                    }
                                }
                            }
                            // The previous manage fence leaves the service in the same remove
                            // calls as the suspended fences.
                            if (manageFenceId != -1) {
                                removeLbsIdList.add(manageFenceId);
                            }
                            size = removeLbsIdList.size();
                            Log.d(TAG, "handleDynamicAdd removeIdList.size:" + size);
                            if (size > 0) {
                                int[] removeLbsIds = new int[size];
                                for (int i = 0; i < size; i++) {
                                    removeLbsIds[i] = removeLbsIdList.get(i);
                                }
                                try {
                                    DynamicGeofenceManager.this.removeGeofenceIds(size, removeLbsIds);
                                } catch (RemoteException e) {
                                    LbsLogger.logException(TAG, "handleDynamicAdd ", e);
                                }
                            }
                            // Example: batch [5, 6] with only 6 being re-added leaves {6} after
                            // the intersection, so nothing is posted; with neither re-added the
                            // intersection is empty and FORBG reports the batch now.
                            if (ids != null) {
                                Set<Integer> optimizedSet = new HashSet<>();
                                for (int id : ids) {
                                    optimizedSet.add(id);
                                }
                                optimizedSet.retainAll(addRequestIds);
                                if (optimizedSet.size() == 0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putIntArray(HMS_IDS, ids);
                                    Message message = handler.obtainMessage(REQUEST_ADD_BATCH_INTENT_FORBG);
                                    message.setData(bundle);
                                    message.sendToTarget();
                                }
                            }
                            // The manage fence goes last in the same add call, so one service call
                            // registers the selected fences and the new manage fence.
                            addRequestList.add(manageRequest);
                            sendAddRequestToService(addRequestList);
                            printRequestInfo("handleDynamicAdd END");
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleDynamicAdd " + e.getMessage());
                        }
                        return;
                    }
                    // Removes client fences. Members of an approximate fence that still covers
                    // others are only taken out of its originalIds. Registered fences are removed
                    // from the service; suspended and error ones need no service call. An unknown
                    // id makes getHmsRequest throw, which ends the whole batch in the catch below.
                    case REQUEST_DELETE_BATCH: {
                        Bundle removeBundle = msg.getData();
                        try {
                            checkIdsBundle(removeBundle);
                            printRequestInfo("handleAsyncRemove START");
                            int[] remove = removeBundle.getIntArray(HMS_IDS);
                            int removeSize = remove.length;
                            List<Integer> removeLbsIdList = new ArrayList<>();
                            for (int i = 0; i < removeSize; i++) {
                                Log.d(TAG, "remove fenceID-->" + remove[i]);
                                HmsGeofenceRequest hmsRequest = getHmsRequest(remove[i]);
                                // idArray lets the remove-result case find the rest of this batch
                                // and report the ids that got no service result.
                                hmsRequest.idArray = remove;
                                HmsGeofenceRequest lbsRequest = getLbsRequest(hmsRequest.lbsFenceId);
                                // Example: a fence covering [7, 9] loses 7 here with no service
                                // call; removing 9 later finds one member left and removes the
                                // fence itself.
                                if (lbsRequest.isApproximate) {
                                    List<Integer> idListTmp = lbsRequest.originalIds;
                                    Log.d(TAG, "originalIdList size-->" + idListTmp.size());
                                    if (idListTmp.size() > 1) {
                                        idListTmp.remove(Integer.valueOf(remove[i]));
                                        continue;
                                    }
                                }

                                Log.d(TAG, "remove hmsfence ID:" + remove[i] + ", remove lbsfence ID:" + lbsRequest.lbsFenceId + ", getCurrStatus:" + lbsRequest.fenceTag);
                                // Only fences the service actually holds are sent for removal.
                                if (!POS_MONITOR_SUSPEND.equals(lbsRequest.fenceTag) && !POS_MONITOR_ERROR.equals(lbsRequest.fenceTag)) {
                                    removeLbsIdList.add(lbsRequest.lbsFenceId);
                                }
                            }
                            int removeLbsIdSize = removeLbsIdList.size();
                            Log.d(TAG, "removeLbsIdList.size-->" + removeLbsIdSize);
                            // With nothing to remove on the service, the batch is reported right
                            // away; otherwise reporting waits for a REQUEST_ONFENCE_FULL_DEL_BATCH
                            // message, which reads the idArray set above.
                            if (removeLbsIdSize == 0) {
                                Bundle bundle = new Bundle();
                                bundle.putIntArray(HMS_IDS, remove);
                                Message message = handler.obtainMessage(REQUEST_DELETE_BATCH_INTENT);
                                message.setData(bundle);
                                message.sendToTarget();
                                return;
                            }
                            int[] removeLbsIds = new int[removeLbsIdSize];
                            for (int i = 0; i < removeLbsIdSize; i++) {
                                removeLbsIds[i] = removeLbsIdList.get(i);
                            }
                            try {
                                DynamicGeofenceManager.this.removeGeofenceIds(removeLbsIdSize, removeLbsIds);
                            } catch (RemoteException e) {
                                Log.e(TAG, "exception: handleAsyncRemove.removeGeofence");
                            }
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleAsyncRemove " + e.getMessage());
                        }
                        return;
                    }
                    // Applies service add results: each fence becomes ACTIVE or ERROR, each
                    // covered client id gets its service fence id stored through GeofenceDao, and
                    // client ids whose batch is still owed a result are reported with the service
                    // code.
                    case REQUEST_ONFENCE_FULL_ADD_BATCH: {
                        Bundle resultBundle = msg.getData();
                        Log.d(TAG, "handleFullResultAddCB start");
                        try {
                            ArrayList<GeofenceResult> geofenceResultList = resultBundle.getParcelableArrayList(GEOFENCE_RESULT);
                            Intent intent = new Intent();
                            intent.putExtra(HMS_INTENT_TYPE, INTENT_ADD_BATCH_LISTENER);
                            List<Integer> lbsIdList = new ArrayList<>();
                            Set<Integer> hmsFailIdList = new HashSet<>();
                            ArrayList<GeofenceResult> hmsResultList = new ArrayList<>();
                            boolean reportedToHms = false;
                            for (GeofenceResult result : geofenceResultList) {
                                int lbsFenceId = result.fenceId;
                                int returnCode = result.errorCode;
                                Log.d(TAG, "handleFullResultAddCB lbsFenceId: " + lbsFenceId + " lbsResult: " + returnCode);
                                // The manage fence has no client ids and is tracked only by
                                // manageFenceId.
                                if (lbsFenceId == manageFenceId) {
                                    Log.d(TAG, "handleFullResultAddCB manage fence add callback. continue...");
                                    continue;
                                }
                                HmsGeofenceRequest lbsRequest = getLbsRequest(lbsFenceId);
                                // Any nonzero code counts as a failed registration; the same code
                                // is passed on to the client for the covered ids.
                                if (returnCode != 0) {
                                    lbsRequest.fenceTag = POS_MONITOR_ERROR;
                                } else {
                                    lbsRequest.fenceTag = POS_MONITOR_ACTIVE;
                                }
                                Log.d(TAG, "handleFullResultAddCB lbsRequest.getComposite()=" + lbsRequest.isApproximate);
                                GeofenceDao dao = new GeofenceDao();
                                if (lbsRequest.isApproximate) {
                                    for (Integer hmsId : lbsRequest.originalIds) {
                                        dao.updateLbsFenceId(hmsId, lbsFenceId);
                                        boolean hasReported = completeHmsRequestResult(hmsId, returnCode, lbsIdList, hmsResultList, hmsFailIdList);
                                        // reportedToHms becomes true once any covered id still had
                                        // a pending batch, and stays true for the rest of the
                                        // loop.
                                        if (!reportedToHms) {
                                            reportedToHms = hasReported;
                                        }
                                    }
                                } else {
                                    dao.updateLbsFenceId(lbsRequest.retryCount, lbsFenceId);
                                    boolean hasReported = completeHmsRequestResult(lbsRequest.retryCount, returnCode, lbsIdList, hmsResultList, hmsFailIdList);
                                    if (!reportedToHms) {
                                        reportedToHms = hasReported;
                                    }
                                }
                            }
                            // No pending batch means these adds came from a dynamic pass re-adding
                            // fences the client already knew about, so nothing is sent.
                            if (!reportedToHms) {
                                Log.d(TAG, "handleFullResultAddCB dynamic adjustment, not need report to HMS.");
                                return;
                            }
                            // The rest of the batch is reported as added; its initial transition is deferred
                            if (lbsIdList.size() > 0) {
                                for (int lbsId : lbsIdList) {
                                    // lbsIdList holds the client ids of the first reported batch,
                                    // and hmsFailIdList holds ids already given a result above,
                                    // whatever their code. Example: batch [11, 12, 13] where 11
                                    // and 12 had a service result gives 13 a code 0 and queues it
                                    // for an initial transition.
                                    if (!hmsFailIdList.contains(lbsId)) {
                                        hmsResultList.add(new GeofenceResult(lbsId, 0));
                                        pendingSuspendIds.add(lbsId);
                                    }
                                }
                            }
                            intent.putExtra(HMS_LISTENER_RESULT, hmsResultList);
                            sendPendingIntent(intent);
                            Log.d(TAG, "handleFullResultAddCB send hmsIntent, size=" + hmsResultList.size());
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleFullResultAddCB " + e.getMessage());
                        }
                        return;
                    }
                    // Decides enter or exit for each client id from lastLocation against that
                    // client's own circle, not the approximate fence covering it, and reports a
                    // change through the same entered and exited handling as live transitions.
                    case REQUEST_INITIAL_TRANSITION: {
                        Bundle initialBundle = msg.getData();
                        try {
                            int[] ids = initialBundle.getIntArray(HMS_IDS);
                            for (int id : ids) {
                                Log.d(TAG, "handleLogicInitialTransition: hmsFenceId=" + id);
                                HmsGeofenceRequest hmsRequest = allHmsRequests.get(id);
                                if (hmsRequest == null) {
                                    Log.e(TAG, "handleLogicInitialTransition-->hmsRequest is null. id=" + id);
                                } else {
                                    // lastLocation is read here without the lock; both posters of
                                    // this code check for a position before posting.
                                    final Point currLocationPoi = new Point(lastLocation.getLatitude(), lastLocation.getLongitude());
                                    Point fencePoi = hmsRequest.point;
                                    int distance = (int) GeofenceUtils.distanceBetween(currLocationPoi, fencePoi);
                                    int radius = (int) hmsRequest.radius;
                                    // Example: 120 m from the centre with radius 100 gives 2
                                    // (exit); exactly 100 m gives 1 (enter), because only a larger
                                    // distance counts as outside.
                                    int transition = 1;
                                    if (distance > radius) {
                                        transition = 2;
                                    }
                                    Log.d(TAG, "handleLogicInitialTransition: hmsFenceId=" + id + ", transition=" + transition);
                                    // lastStatus is updated even for expired fences, so they are
                                    // not re-evaluated as a change later; only the report is
                                    // skipped.
                                    if (hmsRequest.lastStatus != transition) {
                                        hmsRequest.lastStatus = transition;
                                        // 1 is handled as enter and 2 as exit, matching the
                                        // transition values the service sends.
                                        if (!isFenceExpired(hmsRequest)) {
                                            Intent intent = new Intent();
                                            intent.putExtra(HMS_INTENT_TYPE, INTENT_MONITOR_TRANSITION);
                                            intent.putExtra(MONITOR_GEOFENCE_ID, id);
                                            intent.putExtra(HMS_LOCATION, lastLocation);
                                            intent.putExtra(MONITOR_TRANSITION, transition);
                                            intent.putExtra(MONITOR_TIMESTAMP, lastLocationTime);
                                            if (transition == 1) {
                                                handleGeofenceEntered(hmsRequest, intent);
                                            } else if (transition == 2) {
                                                handleGeofenceExited(hmsRequest, intent);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleLogicInitialTransition " + e.getMessage());
                        }
                        return;
                    }
                    // Takes a service transition for a service fence. The carried position becomes
                    // the last location, deferred initial transitions are flushed, and the
                    // transition is passed on to each covered client id whose state changed.
                    // Leaving the manage fence reruns the dynamic pass instead.
                    case REQUEST_LBS_MONITOR_TRANSITION: {
                        Bundle monitorBundle = msg.getData();
                        int lbsFenceId = monitorBundle.getInt(MONITOR_GEOFENCE_ID, -1);
                        int transition = monitorBundle.getInt(MONITOR_TRANSITION, -1);
                        long timestamp = monitorBundle.getLong(MONITOR_TIMESTAMP);
                        Location location = (Location) monitorBundle.getParcelable(HMS_LOCATION);
                        Log.d(TAG, "current time->" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp)));
                        // The service position is also stored as the GPS position, so the FORBG
                        // case treats it as fresh for the next 60 s.
                        synchronized (lock) {
                            lastLocation = location;
                            lastLocationTime = timestamp;
                            lastGpsLocation = location;
                            lastGpsLocationTime = timestamp;
                        }
                        // Posts any deferred initial transitions before the per-client messages
                        // below. lastStatus is updated here first, so those initial messages skip
                        // ids whose state this transition already set.
                        initialSuspendFence();
                        // The manage fence reports no client transition; only its exit (2)
                        // matters, and only because the position left the area the current
                        // selection was built for.
                        if (lbsFenceId == manageFenceId) {
                            Log.d(TAG, "monitor manage fence: lbsFenceId=" + lbsFenceId + ", transition=" + transition);
                            // Leaving the manage fence triggers a new dynamic adjustment
                            if (transition == 2) {
                                Message message = handler.obtainMessage(REQUEST_DYNAMIC_ADD_GEOFENCE);
                                message.obj = location;
                                message.sendToTarget();
                            }
                            return;
                        }
                        Log.d(TAG, "monitor normal fence: lbsFenceId=" + lbsFenceId + ", transition=" + transition);
                        HmsGeofenceRequest lbsRequest = allLbsRequests.get(lbsFenceId);
                        if (lbsRequest == null) {
                            Log.e(TAG, "monitor normal fence: lbsRequest=null, lbsFenceId=" + lbsFenceId);
                            return;
                        }
                        // Each member is checked separately because members of one approximate
                        // fence can be in different states; a missing member is skipped and the
                        // rest still get reported.
                        if (lbsRequest.isApproximate) {
                            for (Integer originalId : lbsRequest.originalIds) {
                                HmsGeofenceRequest hmsRequest = allHmsRequests.get(originalId);
                                if (hmsRequest == null) {
                                    Log.e(TAG, "monitor normal fence: hmsRequest=null, originalId=" + originalId);
                                    continue;
                                }
                                if (hmsRequest.lastStatus != transition) {
                                    hmsRequest.lastStatus = transition;
                                    if (!isFenceExpired(hmsRequest)) {
                                        sendMonitorTransitionMessage(originalId, transition, timestamp, location);
                                    }
                                }
                            }
                            return;
                        }
                        // A non-approximate fence carries its client id in retryCount.
                        int hmsId = lbsRequest.retryCount;
                        HmsGeofenceRequest hmsRequest = allHmsRequests.get(hmsId);
                        if (hmsRequest == null) {
                            Log.e(TAG, "monitor normal fence: hmsRequest=null, hmsId=" + hmsId);
                            return;
                        }
                        if (hmsRequest.lastStatus != transition) {
                            hmsRequest.lastStatus = transition;
                            if (!isFenceExpired(hmsRequest)) {
                                sendMonitorTransitionMessage(hmsId, transition, timestamp, location);
                            }
                        }
                        return;
                    }
                    // Builds and sends the client intent for one client transition; despite the
                    // local name, the id read here is a client id, as sendMonitorTransitionMessage
                    // puts it.
                    case REQUEST_MOINITOR_TRANSITION: {
                        Bundle transitionBundle = msg.getData();
                        try {
                            new Date().getTime();
                            // Missing keys default to -1, which matches neither branch below, so
                            // nothing is sent.
                            int lbsFenceId = transitionBundle.getInt(MONITOR_GEOFENCE_ID, -1);
                            int transition = transitionBundle.getInt(MONITOR_TRANSITION, -1);
                            Log.d(TAG, "handleMonitorTransition: hmsFenceId=" + lbsFenceId + ", transition=" + transition);
                            Intent intent = new Intent();
                            intent.putExtra(HMS_INTENT_TYPE, INTENT_MONITOR_TRANSITION);
                            intent.putExtra(MONITOR_GEOFENCE_ID, lbsFenceId);
                            Location location = transitionBundle.getParcelable(HMS_LOCATION);
                            intent.putExtra(HMS_LOCATION, location);
                            intent.putExtra(MONITOR_TRANSITION, transition);
                            intent.putExtra(MONITOR_TIMESTAMP, transitionBundle.getLong(MONITOR_TIMESTAMP));

                            // getHmsRequest throws for a client id removed after this message was
                            // queued, which ends the case in the catch below.
                            HmsGeofenceRequest hmsRequest = getHmsRequest(lbsFenceId);
                            if (transition == 1) {
                                handleGeofenceEntered(hmsRequest, intent);
                            } else if (transition == 2) {
                                handleGeofenceExited(hmsRequest, intent);
                            }
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleMonitorTransition " + e.getMessage());
                        }
                        return;
                    }
                    // Applies service remove results. Fences removed to make room for an
                    // approximate one are only dropped from the map. Client fences are dropped and
                    // reported with the service code. Then the rest of the owed batch, the ids
                    // removed locally without a service result, is reported as 0 and cleaned up.
                    case REQUEST_ONFENCE_FULL_DEL_BATCH: {
                        Bundle fullBundle = msg.getData();
                        try {
                            ArrayList<GeofenceResult> geofenceResultList = fullBundle.getParcelableArrayList(GEOFENCE_RESULT);
                            printRequestInfo("handleFullResultRemoveCB START");
                            Intent intent = new Intent();
                            intent.putExtra(HMS_INTENT_TYPE, INTENT_DELETE_BATCH_LISTENER);
                            ArrayList<GeofenceResult> hmsResultList = new ArrayList<>();
                            boolean hasReportedToHms = false;
                            int[] ids = null;
                            List<Integer> idListWithReportedToHms = new ArrayList<>();
                            for (GeofenceResult result : geofenceResultList) {
                                int lbsFenceId = result.fenceId;
                                int returnCode = result.errorCode;
                                Log.d(TAG, "genFullResultRemoveCB lbsFenceId: " + lbsFenceId + " lbsResult: " + returnCode);
                                // The old manage fence removed by a dynamic pass is ignored here.
                                if (lbsFenceId == manageFenceId) {
                                    continue;
                                }

                                HmsGeofenceRequest lbsRequest = allLbsRequests.get(lbsFenceId);
                                if (lbsRequest == null) {
                                    Log.e(TAG, "genFullResultRemoveCB lbsRequest is null. lbsFenceId: " + lbsFenceId);
                                    continue;
                                }
                                // A fence suspended by a dynamic pass while its remove was pending
                                // stays in the map for later selection.
                                if (POS_MONITOR_SUSPEND.equals(lbsRequest.fenceTag)) {
                                    continue;
                                }
                                // APPROXIMATE_DELETE fences were removed by
                                // addApproximateGeofence, not by the client, so nothing is
                                // reported for them.
                                if (POS_MONITOR_APPROXIMATE_DELETE.equals(lbsRequest.fenceTag)) {
                                    allLbsRequests.remove(lbsFenceId);
                                    continue;
                                }

                                HmsGeofenceRequest hmsRequest = null;
                                // An approximate fence reaches the service remove only once a
                                // single member is left (see the remove case), so more than one
                                // member here is only logged.
                                if (lbsRequest.isApproximate) {
                                    List<Integer> hmsFenceIds = lbsRequest.originalIds;
                                    if (hmsFenceIds.size() != 1) {
                                        printRequestInfo("exception: genFullResultRemoveCB");
                                        continue;
                                    }

                                    Log.i(TAG, "genFullResultRemoveCB remove hms fence id:" + hmsFenceIds.get(0));
                                    hmsRequest = allHmsRequests.get(hmsFenceIds.get(0));
                                    allHmsRequests.remove(hmsFenceIds.get(0));
                                } else {
                                    Log.i(TAG, "genFullResultRemoveCB lbsRequest.getHmsFenceId()=" + lbsRequest.retryCount);
                                    hmsRequest = allHmsRequests.get(lbsRequest.retryCount);
                                    allHmsRequests.remove(lbsRequest.retryCount);
                                }
                                if (hmsRequest == null) {
                                    Log.e(TAG, "genFullResultRemoveCB hmsRequest is null.");
                                    continue;
                                }
                                // The intent is sent only if at least one client fence got a
                                // result, so a result that only concerns merged or manage fences
                                // sends nothing.
                                hasReportedToHms = true;
                                if (ids == null) {
                                    if (hmsRequest.idArray != null) {
                                        ids = hmsRequest.idArray;
                                    }
                                }
                                hmsResultList.add(new GeofenceResult(hmsRequest.retryCount, returnCode));
                                idListWithReportedToHms.add(hmsRequest.retryCount);
                                allLbsRequests.remove(lbsFenceId);
                            }
                            // Ids of the batch with no service result were handled locally by the
                            // remove case; they are reported as 0 and removed here.
                            if (ids != null && ids.length > 0) {
                                for (int id : ids) {
                                    if (!idListWithReportedToHms.contains(id)) {
                                        hmsResultList.add(new GeofenceResult(id, 0));
                                        HmsGeofenceRequest hmsRequest = getHmsRequest(id);
                                        HmsGeofenceRequest lbsRequest = allLbsRequests.get(hmsRequest.lbsFenceId);
                                        // An approximate fence is dropped only when this id is its
                                        // one remaining member; otherwise it still covers other
                                        // client ids.
                                        if (lbsRequest != null) {
                                            if (lbsRequest.isApproximate) {
                                                List<Integer> idList = lbsRequest.originalIds;
                                                if (idList.size() == 1) {
                                                    if (id == idList.get(0)) {
                                                        allLbsRequests.remove(hmsRequest.lbsFenceId);
                                                    }
                                                }
                                            } else {
                                                allLbsRequests.remove(hmsRequest.lbsFenceId);
                                            }
                                        }
                                        allHmsRequests.remove(id);
                                    }
                                }
                            }
                            if (hasReportedToHms) {
                                Log.d(TAG, "handleFullResultRemoveCB hmsResultList size=" + hmsResultList.size());
                                intent.putExtra(HMS_LISTENER_RESULT, hmsResultList);
                                sendPendingIntent(intent);
                            }
                            printRequestInfo("genFullResultRemoveCB END");
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleFullResultRemoveCB " + e.getMessage());
                        }
                        return;
                    }
                    // Reports a batch as added without a service round trip, then starts or defers
                    // initial transitions. Ids waiting for a position are skipped; their result
                    // comes later, from the dynamic pass or as a failure.
                    case REQUEST_ADD_BATCH_INTENT_FORBG: {
                        Bundle bundleForIntent = msg.getData();
                        try {
                            checkIdsBundle(bundleForIntent);
                            int[] ids = bundleForIntent.getIntArray(HMS_IDS);
                            Intent intent = new Intent();
                            intent.putExtra(HMS_INTENT_TYPE, INTENT_ADD_BATCH_LISTENER);
                            List<Integer> hmsSuccessIds = new ArrayList<>();
                            ArrayList<GeofenceResult> resultList = new ArrayList<>();
                            for (int id : ids) {
                                Log.d(TAG, "handleAsyncAddLogicCB--> fence id:" + id);
                                // Ids waiting in hmsFenceIdSetAll are reported later, either by
                                // the pass that dynamicListener starts or by
                                // notifyAddGeofenceFail.
                                if (hmsFenceIdSetAll.contains(id)) {
                                    Log.d(TAG, "hmsFenceIdSetAll.contains(id):" + id);
                                    continue;
                                }
                                HmsGeofenceRequest request = getHmsRequest(id);
                                request.idArray = null;
                                HmsGeofenceRequest lbsRequest = allLbsRequests.get(request.lbsFenceId);
                                if (lbsRequest != null) {
                                    // A fence whose add failed is reported with -161; every other
                                    // state, including a missing fence, is reported as 0.
                                    if (POS_MONITOR_ERROR.equals(lbsRequest.fenceTag)) {
                                        resultList.add(new GeofenceResult(id, -161));
                                    } else {
                                        resultList.add(new GeofenceResult(id, 0));
                                    }
                                } else {
                                    resultList.add(new GeofenceResult(id, 0));
                                }
                                hmsSuccessIds.add(id);
                            }
                            intent.putExtra(HMS_LISTENER_RESULT, resultList);
                            Log.d(TAG, "handleAsyncAddLogicCB--> sendIntent resultList size:" + resultList.size());
                            if (resultList.size() > 0) {
                                sendPendingIntent(intent);
                            }
                            // Without any GPS position there is nothing to compute inside or
                            // outside from, so the ids wait for the next service transition.
                            if (lastGpsLocation == null) {
                                Log.e(TAG, "handleAsyncAddLogicCB--> lastPassiveGpsLocation is null.");
                                pendingSuspendIds.addAll(hmsSuccessIds);
                                return;
                            }
                            long timestamp = new Date().getTime();
                            // Example: a GPS position from 45 s ago triggers initial transitions
                            // now, while one from 75 s ago defers them to pendingSuspendIds.
                            if (timestamp - lastGpsLocationTime > MAX_TIME_FOR_LOCATION) {
                                Log.d(TAG, "handleAsyncAddLogicCB--> lastPassiveGpsTimestamp is too long or not initialized, so not outdoor.");
                                pendingSuspendIds.addAll(hmsSuccessIds);
                            } else {
                                Log.d(TAG, "handleAsyncAddLogicCB--> lastPassiveGpsTimestamp is near, so outdoor.");
                                Bundle bundle = new Bundle();
                                int[] successIds = new int[hmsSuccessIds.size()];
                                for (int i = 0; i < successIds.length; i++) {
                                    successIds[i] = hmsSuccessIds.get(i);
                                }
                                bundle.putIntArray(HMS_IDS, successIds);
                                Message message = handler.obtainMessage(REQUEST_INITIAL_TRANSITION);
                                message.setData(bundle);
                                message.sendToTarget();
                            }
                            Log.d(TAG, "handleAsyncAddLogicCB--> exit");
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleAsyncAddLogicCB " + e.getMessage());
                        }
                        return;
                    }
                    // Codes 10 and 11 forward connection state to huaweiHiGeoServiceConnection on
                    // the handler thread; exceptions from the callback are logged, not passed on.
                    case SEND_CONNECTED_MSG:
                        msg.getData();
                        try {
                            if (huaweiHiGeoServiceConnection != null) {
                                Log.e(TAG, "handleSendConnectedMsg.mHuaweiHiGeoServiceConnection is not null");
                                huaweiHiGeoServiceConnection.onStart();
                            } else {
                                Log.e(TAG, "handleSendConnectedMsg.mHuaweiHiGeoServiceConnection is null");
                            }
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleSendConnectedMsg " + e.getMessage());
                        }
                        return;
                    // Like the connected case, but calls onStop.
                    case SEND_DISCONNECTED_MSG:
                        msg.getData();
                        try {
                            if (huaweiHiGeoServiceConnection != null) {
                                Log.e(TAG, "handleSendDisconnectedMsg.mHuaweiHiGeoServiceConnection is not null");
                                huaweiHiGeoServiceConnection.onStop();
                            } else {
                                Log.e(TAG, "handleSendDisconnectedMsg.mHuaweiHiGeoServiceConnection is null");
                            }
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleSendDisconnectedMsg " + e.getMessage());
                        }
                        return;
                    // The restart and died cases only log whether serviceLinkExceptionCallback is
                    // set; they call nothing on it.
                    case SEND_SERVICE_RESTARTED_MSG:
                        msg.getData();
                        try {
                            if (serviceLinkExceptionCallback != null) {
                                Log.e(TAG, "handleSendServiceRestartMsg.mServiceLinkExceptionCallback is not null");
                            } else {
                                Log.e(TAG, "handleSendServiceRestartMsg.mServiceLinkExceptionCallback is null");
                            }
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleSendServiceRestartMsg " + e.getMessage());
                        }
                        return;
                    case SEND_SERVICE_DIED_MSG:
                        msg.getData();
                        try {
                            if (serviceLinkExceptionCallback != null) {
                                Log.e(TAG, "handleSendServiceDiedMsg.mServiceLinkExceptionCallback is not null");
                            } else {
                                Log.e(TAG, "handleSendServiceDiedMsg.mServiceLinkExceptionCallback is null");
                            }
                        } catch (RuntimeException e) {
                            Log.e(TAG, "handleSendServiceDiedMsg " + e.getMessage());
                        }
                        return;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Synchronized so concurrent first calls build one instance; later calls ignore their
     * arguments.
     */
    public static synchronized DynamicGeofenceManager getInstance(Context context, String packageName) {
        if (instance == null) {
            instance = new DynamicGeofenceManager(context, packageName);
        }
        return instance;
    }

    /**
     * Takes a batch of client requests. Each gets a client id in retryCount and is stored in
     * T_GNSSFENCE; on the handler thread the batch joins allHmsRequests and is then merged and
     * registered. Add, remove and transition results go to pendingIntent. Returns the client ids
     * in request order.
     */
    public final int[] addGeofences(final List<HmsGeofenceRequest> requests, PendingIntent pendingIntent) {
        // Ids are generated and stored through GeofenceDao on the caller's thread, so they can be
        // returned before the handler processes anything.
        hmsPendingIntent = pendingIntent;
        int[] ids = new int[requests.size()];
        GeofenceDao dao = new GeofenceDao();
        for (int i = 0; i < ids.length; i++) {
            HmsGeofenceRequest request = requests.get(i);
            request.retryCount = generateHmsGeofenceId();
            dao.insert(request);
            ids[i] = request.retryCount;
        }
        // Posted before the add message so that, in queue order, the batch is in allHmsRequests
        // when the add case groups it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (HmsGeofenceRequest request : requests) {
                    allHmsRequests.put(request.retryCount, request);
                }
            }
        });
        Bundle bundle = new Bundle();
        bundle.putIntArray(HMS_IDS, ids);
        Message message = handler.obtainMessage(REQUEST_ADD_BATCH_INTENT);
        message.setData(bundle);
        message.sendToTarget();
        return ids;
    }

    /**
     * Removes client fences by the ids addGeofences returned; the result goes to the pending
     * intent.
     */
    public final void removeGeofences(int[] ids) {
        // The handler checks the bundle with checkIdsBundle, so a null or empty array, or one
        // starting with -1, is logged and ignored.
        Bundle bundle = new Bundle();
        bundle.putIntArray(HMS_IDS, ids);
        Message message = handler.obtainMessage(REQUEST_DELETE_BATCH);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Example: a stored maximum of 1000050 gives 1000051, so the first generated id is 1000052; an
     * empty table or a failed query gives MIN_REQUEST_ID.
     */
    public static int initHmsGeofenceId() {
        int idFiledFromDb = readMaxHmsGeofenceIdFromDb();
        if (idFiledFromDb == 0) {
            idFiledFromDb = MIN_REQUEST_ID;
        } else {
            idFiledFromDb++;
        }
        hmsGeofenceId = idFiledFromDb;
        return idFiledFromDb;
    }

    /**
     * Any exception from the query is logged and turns into 0, which the caller treats like an
     * empty table.
     */
    private static int readMaxHmsGeofenceIdFromDb() {
        int maxHmsGeofenceId = 0;
        GeofenceDao dao = new GeofenceDao();
        try {
            maxHmsGeofenceId = dao.queryMaxHmsGeofenceId();
        } catch (Exception e) {
            LbsLogger.logException(TAG, "queryMaxHmsGeofenceId error:", e);
        }
        Log.d(TAG, "readMaxHmsGeofenceIdFromDb, maxHmsGeofenceId=" + maxHmsGeofenceId);
        return maxHmsGeofenceId;
    }

    // Removes the ids in chunks of 24 per service call
    public final void removeGeofenceIds(int ids, int[] removeIds) throws RemoteException {
        // ids is the number of entries to send from removeIds, not necessarily its length.
        // Example: 50 gives two calls of 24 and one of 2; 24 gives one call and no remainder call.
        int removeCommandCount = ids / 24;
        int redundantCount = ids % 24;
        Log.e(TAG, "removeDynamicGeofence removeCommandCount=" + removeCommandCount + ",redundantCount=" + redundantCount);
        for (int iCount = 0; iCount < removeCommandCount; iCount++) {
            int[] removeIdsTmp = new int[24];
            System.arraycopy(removeIds, iCount * 24, removeIdsTmp, 0, 24);
            Log.e(TAG, "removeDynamicGeofence removeIdsTmp.length=24");
            gService.removeGeofence(removeIdsTmp, packageName);
        }
        if (redundantCount > 0) {
            int[] removeIdsL = new int[redundantCount];
            System.arraycopy(removeIds, removeCommandCount * 24, removeIdsL, 0, redundantCount);
            Log.e(TAG, "removeDynamicGeofence removeIdsTmp.length=" + redundantCount);
            gService.removeGeofence(removeIdsL, packageName);
        }
    }

    /**
     * An expireTime of -1 means no expiry; otherwise the fence counts as expired only strictly
     * after that time.
     */
    private static boolean isFenceExpired(HmsGeofenceRequest request) {
        long currentTime = new Date().getTime();
        long expireTime = request.expireTime;
        if (expireTime != -1 && currentTime > expireTime) {
            Log.d(TAG, "checkFenceExpired TRUE fenceID:" + request.retryCount);
            return true;
        }
        return false;
    }

    /**
     * Queues a client-level transition so reporting goes through the REQUEST_MOINITOR_TRANSITION
     * case; the type value added here is not read by that case.
     */
    private void sendMonitorTransitionMessage(int fenceId, int transition, long timestamp, Location location) {
        Bundle bundle = new Bundle();
        bundle.putInt(MONITOR_GEOFENCE_ID, fenceId);
        bundle.putInt(MONITOR_TRANSITION, transition);
        bundle.putInt(HMS_INTENT_TYPE, INTENT_MONITOR_TRANSITION);
        bundle.putLong(MONITOR_TIMESTAMP, timestamp);
        bundle.putParcelable(HMS_LOCATION, location);
        Message message = handler.obtainMessage(REQUEST_MOINITOR_TRANSITION);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * For each existing service fence matched to a new request, builds one approximate fence over
     * both sets of client ids. A registered fence is removed from the service and its replacement
     * is queued for registration. A suspended or error fence is replaced in place under the same
     * id with no service call. If nothing ends up queued, the batch is reported at once.
     */
    private void addApproximateGeofence(Map<Integer, HmsGeofenceRequest> approximateMap, List<HmsGeofenceRequest> lbsNewRequestList) {
        Log.d(TAG, "addApproximateGeofence approximateMap.size="
                + approximateMap.entrySet().size() + ", lbsNewRequestList.size=" + lbsNewRequestList.size());
        int[] appRequestCallbackIds = null;
        List<HmsGeofenceRequest> requestList = new ArrayList<>();
        for (Map.Entry<Integer, HmsGeofenceRequest> item : approximateMap.entrySet()) {
            int lbsId = item.getKey();
            HmsGeofenceRequest hmsRequest = item.getValue();
            // The first idArray found decides which batch the immediate report at the end covers.
            if (appRequestCallbackIds == null) {
                if (hmsRequest.idArray != null) {
                    appRequestCallbackIds = hmsRequest.idArray;
                }
            }
            requestList.clear();
            List<Integer> hmsIdList = new ArrayList<>();
            // New ids come first in hmsIdList, then those of the existing fence.
            if (hmsRequest.isApproximate) {
                for (Integer hmsId : hmsRequest.originalIds) {
                    hmsIdList.add(hmsId);
                    requestList.add(allHmsRequests.get(hmsId));
                }
            } else {
                hmsIdList.add(hmsRequest.retryCount);
                requestList.add(hmsRequest);
            }
            HmsGeofenceRequest lbsRequest = getLbsRequest(lbsId);
            if (lbsRequest.isApproximate) {
                List<Integer> idList = lbsRequest.originalIds;
                for (Integer hmsId : idList) {
                    hmsIdList.add(hmsId);
                    requestList.add(allHmsRequests.get(hmsId));
                }
            } else {
                hmsIdList.add(lbsRequest.retryCount);
                requestList.add(lbsRequest);
            }
            // A fresh generated id in retryCount keys the new fence in allLbsRequests until the
            // service returns its own id.
            HmsGeofenceRequest lbsRequestNew = GeofenceUtils.generateApproximateRequest(requestList);
            lbsRequestNew.originalIds = hmsIdList;
            lbsRequestNew.isApproximate = true;
            lbsRequestNew.retryCount = generateHmsGeofenceId();
            Log.d(TAG, "sethmsfenceid4:" + lbsRequestNew.retryCount);
            String currStatus = lbsRequest.fenceTag;
            // APPROXIMATE_DELETE tells the remove-result case to drop the old fence without
            // reporting to the client.
            if (POS_MONITOR_ACTIVE.equals(currStatus)) {
                lbsRequest.fenceTag = POS_MONITOR_APPROXIMATE_DELETE;
                int[] ids = new int[1];
                ids[0] = lbsId;
                try {
                    Log.d(TAG, "addApproximateGeofence remove old geofenceId-->" + lbsId);
                    gService.removeGeofence(ids, packageName);
                } catch (RemoteException e) {
                    Log.e(TAG, "addApproximateGeofence exception: gService.removeGeofence");
                }
                lbsNewRequestList.add(lbsRequestNew);
            } else {
                // Keeping the old state means a suspended merge stays suspended and an error merge
                // stays in error until a dynamic pass selects it.
                if (POS_MONITOR_SUSPEND.equals(currStatus)) {
                    lbsRequestNew.fenceTag = POS_MONITOR_SUSPEND;
                } else if (POS_MONITOR_ERROR.equals(currStatus)) {
                    lbsRequestNew.fenceTag = POS_MONITOR_ERROR;
                }
                // Reusing the old id keeps every member's lbsFenceId pointing at a valid key.
                lbsRequestNew.lbsFenceId = lbsId;
                for (Integer id : lbsRequestNew.originalIds) {
                    HmsGeofenceRequest request = getHmsRequest(id);
                    request.lbsFenceId = lbsId;
                }
                allLbsRequests.put(lbsId, lbsRequestNew);
            }
        }

        Log.d(TAG, "addApproximateGeofence lbsNewRequestList.size()-->" + lbsNewRequestList.size());
        // With nothing to register, no add result will arrive, so FORBG reports the batch instead.
        if (lbsNewRequestList.size() == 0) {
            // A single-id batch still waiting for a position is reported later by that path
            // instead.
            if (appRequestCallbackIds.length == 1) {
                if (hmsFenceIdSetAll.contains(appRequestCallbackIds[0])) {
                    Log.d(TAG, "hmsFenceIdSetAll.contains(" + appRequestCallbackIds[0] + ")");
                    return;
                }
            }
            Bundle bundle = new Bundle();
            bundle.putIntArray(HMS_IDS, appRequestCallbackIds);
            Message message = handler.obtainMessage(REQUEST_ADD_BATCH_INTENT_FORBG);
            message.setData(bundle);
            message.sendToTarget();
        }
    }

    /**
     * Registers new fences directly while the total stays at or under 30. Above that it stores
     * them locally, suspends those outside the current manage fence, and either runs the dynamic
     * pass (recent position), asks for a position first (stale), or reports the batch at once when
     * none is nearby.
     */
    private void addNormalGeofence(List<HmsGeofenceRequest> requests, boolean isAllRequestApproximate) {
        int addNum = requests.size();
        Log.d(TAG, "addNormalGeofence lbsNewRequestList.size:" + addNum);
        if (addNum > 0) {
            int allNum = allLbsRequests.size() + addNum;
            Log.d(TAG, "addNormalGeofence allSize:" + allNum + ", isAllRequestApproximate:" + isAllRequestApproximate);
            // Example: 28 stored fences plus 3 new ones gives 31, which goes through the dynamic
            // route.
            if (allNum > MAX_REQUEST_NUM && !isAllRequestApproximate) {
                boolean isCurrentLocationInFence = false;
                List<Integer> requestIds = new ArrayList<>();

                Log.d(TAG, "addNormalGeofence gManageFenceId:" + manageFenceId);
                Set<Integer> hmsRequestIds = new HashSet<>();
                // Each new fence is keyed by its own retryCount until a dynamic pass registers it;
                // its members point at that key.
                for (int i = 0; i < addNum; i++) {
                    HmsGeofenceRequest lbsRequest = requests.get(i);
                    int hmsFenceId = lbsRequest.retryCount;
                    Log.d(TAG, "addNormalGeofence hmsFenceId:" + hmsFenceId);
                    if (lbsRequest.isApproximate) {
                        for (Integer fenceId : lbsRequest.originalIds) {
                            HmsGeofenceRequest hmsRequest = getHmsRequest(fenceId);
                            hmsRequest.lbsFenceId = hmsFenceId;
                            hmsRequestIds.add(fenceId);
                            requestIds.add(fenceId);
                        }
                    } else {
                        hmsRequestIds.add(hmsFenceId);
                        requestIds.add(hmsFenceId);
                    }
                    lbsRequest.lbsFenceId = hmsFenceId;
                    allLbsRequests.put(hmsFenceId, lbsRequest);
                    // Without a manage fence there is no area to compare with, so the batch goes
                    // through the dynamic pass.
                    if (manageFenceId == -1 || allLbsRequests.get(manageFenceId) == null) {
                        isCurrentLocationInFence = true;
                    } else if (GeofenceUtils.isIntersected(allLbsRequests.get(manageFenceId), lbsRequest)) {
                        isCurrentLocationInFence = true;
                    } else {
                        lbsRequest.fenceTag = POS_MONITOR_SUSPEND;
                    }
                }

                // At least one new fence may be near the current position, so the selection has to
                // be rebuilt around it.
                if (isCurrentLocationInFence) {
                    long timestamp = new Date().getTime();
                    // A stale position cannot be used for ranking, so a new one is requested; the
                    // waiting ids go into hmsFenceIdSetAll so they can be failed if none arrives.
                    if (timestamp - lastLocationTime > MAX_TIME_FOR_LOCATION) {
                        hmsFenceIdSetAll.addAll(hmsRequestIds);
                        Log.d(TAG, "triggerInitialLocation isLocationUpdatesListening:" + isLocationUpdatesListening);
                        // An open request is shared: a second batch during the wait only adds its
                        // ids to hmsFenceIdSetAll.
                        if (!isLocationUpdatesListening) {
                            isLocationUpdatesListening = true;
                            LocationListener locationChangeListener = dynamicListener;
                            try {
                                boolean gpsEnabled = false;
                                boolean networkEnabled = false;
                                Log.d(TAG, "startLocation");
                                // Each provider is used only when enabled and its permission is
                                // granted; both feed the same listener, and the first position to
                                // arrive wins.
                                if (context != null && isProviderEnabled(context, LocationManager.GPS_PROVIDER) && hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
                                    Log.d(TAG, "GpsEnabled");
                                    gpsEnabled = true;
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIME_FOR_UPDATE, 0, locationChangeListener);
                                }
                                if (context != null && isProviderEnabled(context, LocationManager.NETWORK_PROVIDER) && hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
                                    Log.d(TAG, "NetworkEnabled");
                                    networkEnabled = true;
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TIME_FOR_UPDATE, 0, locationChangeListener);
                                }
                                // The stop task removes the listener after 5 s and reports failure
                                // if no position arrived.
                                if (gpsEnabled || networkEnabled) {
                                    StopLocationUpdatesTask stopLocationUpdatesTask = new StopLocationUpdatesTask(locationChangeListener);
                                    handler.postDelayed(stopLocationUpdatesTask, TIME_FOR_REMOVE);
                                } else {
                                    // With no usable provider, the waiting ids in hmsFenceIdSetAll
                                    // are reported as failed right away.
                                    isLocationUpdatesListening = false;
                                    notifyAddGeofenceFail();
                                }
                            } catch (Exception e) {
                                isLocationUpdatesListening = false;
                                LbsLogger.logException(TAG, "exception: startLocation ", e);
                                notifyAddGeofenceFail();
                            }
                        }
                    } else {
                        // A recent position is enough, so the dynamic pass runs with lastLocation
                        // without a new request.
                        Log.d(TAG, "addNormalGeofence no need to startLocation.lastTimestamp:" + lastLocationTime);
                        Message message = handler.obtainMessage(REQUEST_DYNAMIC_ADD_GEOFENCE);
                        message.obj = lastLocation;
                        message.sendToTarget();
                    }
                } else {
                    // Every new fence was suspended away from the manage fence, so no service call
                    // is made and the batch is reported as added.
                    int requestIdCount = requestIds.size();
                    int[] requestIdsL = new int[requestIdCount];
                    for (int i = 0; i < requestIdCount; i++) {
                        requestIdsL[i] = requestIds.get(i).intValue();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putIntArray(HMS_IDS, requestIdsL);
                    Log.d(TAG, "addNormalGeofence requestIds.size:" + requestIdCount);
                    Message message = handler.obtainMessage(REQUEST_ADD_BATCH_INTENT_FORBG);
                    message.setData(bundle);
                    message.sendToTarget();
                }
            } else {
                // Under the cap, all fences go straight to the service, which returns their ids.
                Log.d(TAG, "addNormalGeofence send fence to LBS size:" + addNum);
                sendAddRequestToService(requests);
            }
        }
        Log.d(TAG, "addNormalGeofence exit");
    }

    /**
     * Increments before returning, so the value passed in is never returned itself. Example: at
     * 2000000 it returns 2000001, and the next call wraps to 1000000 and returns 1000001.
     */
    private synchronized int generateHmsGeofenceId() {
        if (hmsGeofenceId > MAX_REQUEST_ID) {
            hmsGeofenceId = MIN_REQUEST_ID;
        }
        hmsGeofenceId++;
        Log.d(TAG, "generateHmsGeofenceId:" + hmsGeofenceId);
        return hmsGeofenceId;
    }

    /**
     * Matches each new request or group to the first service fence id, from
     * GeofenceUtils.findApproximateFenceIds, that no other request has taken in this call.
     * Unmatched requests are returned for normal registration; matches go into approximateMap
     * keyed by the service fence id.
     */
    private List<HmsGeofenceRequest> splitApproximateRequests(List<HmsGeofenceRequest> requests, Map<Integer, HmsGeofenceRequest> approximateMap) {
        List<HmsGeofenceRequest> lbsNewRequestList = new ArrayList<>();
        for (HmsGeofenceRequest requestA : requests) {
            Log.d(TAG, "hmsRequest.getHmsFenceId():" + requestA.retryCount);
            List<Integer> approximatedLbsFenceIds = GeofenceUtils.findApproximateFenceIds(requestA, allLbsRequests, allHmsRequests);
            if (approximatedLbsFenceIds.size() == 0) {
                Log.d(TAG, requestA.retryCount + " not approximate with other fence.");
                lbsNewRequestList.add(requestA);
            } else {
                boolean isApproximate = false;
                for (Integer lbsFenceId : approximatedLbsFenceIds) {
                    // A service fence can absorb only one new request per call, so a second close
                    // request falls through to the next id or to normal registration.
                    if (approximateMap.get(lbsFenceId) != null) {
                        continue;
                    }
                    Log.d(TAG, requestA.retryCount + " approximate with " + lbsFenceId);
                    isApproximate = true;
                    // If the matched id is itself in hmsFenceIdSetAll, the new request's id is
                    // added to that set too.
                    if (hmsFenceIdSetAll.contains(lbsFenceId)) {
                        Log.d(TAG, "hmsFenceIdSetAll.contains(lbsFenceId)" + lbsFenceId + "," + requestA.retryCount);
                        hmsFenceIdSetAll.add(requestA.retryCount);
                    }
                    approximateMap.put(lbsFenceId, requestA);
                    break;
                }
                // Close fences that were all taken leave the request to be registered on its own.
                if (!isApproximate) {
                    lbsNewRequestList.add(requestA);
                }
            }
        }
        return lbsNewRequestList;
    }

    /**
     * The intent is sent as fill-in extras on the client's PendingIntent; a cancelled
     * PendingIntent is only logged, so the result is lost.
     */
    private void sendPendingIntent(Intent intent) {
        try {
            if (hmsPendingIntent != null) {
                hmsPendingIntent.send(context, 0, intent);
            } else {
                Log.d(TAG, "hmsPendingIntent is null");
            }
        } catch (PendingIntent.CanceledException e) {
            LbsLogger.logException(TAG, "pending cancel error:", e);
        }
    }

    /**
     * Returns false when the context is null or the location service is not a LocationManager;
     * otherwise asks the cached manager.
     */
    public static boolean isProviderEnabled(Context context, String providerName) {
        Log.d(TAG, "isProviderEnabled,providerName:" + providerName);
        if (context == null) {
            return false;
        }
        // The manager is cached on first use, so later calls ignore the context they are given.
        if (locationManager2 == null) {
            Object locationService = context.getSystemService("location");
            if (locationService != null && (locationService instanceof LocationManager)) {
                locationManager2 = (LocationManager) locationService;
            } else {
                return false;
            }
        }
        boolean isProviderEnabledFlag = locationManager2.isProviderEnabled(providerName);
        Log.d(TAG, "isProviderEnabled:" + isProviderEnabledFlag);
        return isProviderEnabledFlag;
    }

    /**
     * Checks the permission for this process's own pid and uid.
     */
    public final boolean hasPermission(String permName) {

        if (context.checkPermission(permName, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "checkPermission:" + true);
            return true;
        } else {
            Log.d(TAG, "checkPermission:" + false);
            return false;
        }
    }

    /**
     * The first transition after an add uses the initialTriggers mask, later ones the monitored
     * mask; bit 4 starts a dwell timer, which sends a dwell (4) report later unless an exit
     * cancels it.
     */
    private void handleGeofenceEntered(HmsGeofenceRequest geofenceRequest, Intent intent) {
        if (geofenceRequest.isInitial) {
            if (isInitialTriggerMatched(1, geofenceRequest)) {
                sendPendingIntent(intent);
            }

            if (isInitialTriggerMatched(4, geofenceRequest)) {
                startDwellTimer(geofenceRequest, intent);
            }
            // isInitial is cleared even when nothing was reported, so only the first computed
            // state counts as initial.
            geofenceRequest.isInitial = false;
        } else {
            if (isTransitionMonitored(1, geofenceRequest)) {
                sendPendingIntent(intent);
            }

            if (isTransitionMonitored(4, geofenceRequest)) {
                startDwellTimer(geofenceRequest, intent);
            }
        }
    }

    /**
     * An initial exit uses the initialTriggers mask and cancels no timer; a later exit also
     * cancels the pending dwell task of that client id.
     */
    private void handleGeofenceExited(HmsGeofenceRequest geofenceRequest, Intent intent) {
        Log.d(TAG, "handleGeofenceExited geofenceRequest.mIsInitial=" + geofenceRequest.isInitial);
        if (geofenceRequest.isInitial) {
            if (isInitialTriggerMatched(2, geofenceRequest)) {
                sendPendingIntent(intent);
            }
            geofenceRequest.isInitial = false;
        } else {
            if (isTransitionMonitored(2, geofenceRequest)) {
                sendPendingIntent(intent);
            }
            // dwellRunnables is keyed by client id, which is how an exit finds the task started on
            // entry.
            int hmsFenceId = geofenceRequest.retryCount;
            Runnable dwellTask = dwellRunnables.get(hmsFenceId);
            if (dwellTask != null) {
                handler.removeCallbacks(dwellTask);
                dwellRunnables.remove(hmsFenceId);
                Log.d(TAG, "successful stop dwellPostDelayed. hmsFenceId=" + hmsFenceId);
            }
        }
    }

    /**
     * The dwell report is scheduled loiteringDelayMs after the enter, on the handler thread.
     */
    private void startDwellTimer(HmsGeofenceRequest geofenceRequest, Intent intent) {
        Log.d(TAG, "startDwellPostDelayed begin...mLoiteringDelayMs=" + geofenceRequest.loiteringDelayMs);
        DwellTimeoutTask dwellTimeoutTask = new DwellTimeoutTask(geofenceRequest, intent);
        handler.postDelayed(dwellTimeoutTask, geofenceRequest.loiteringDelayMs);
        // The map keeps one task per client id; removeCallbacks on exit uses this entry.
        dwellRunnables.put(geofenceRequest.retryCount, dwellTimeoutTask);
    }

    /**
     * originalMonitorTransitions is the monitored transition mask. Example: mask 3 and
     * initialTriggers 1 give 1, so an initial enter is reported and an initial exit is not.
     */
    private static boolean isInitialTriggerMatched(int transition, HmsGeofenceRequest geofenceRequest) {
        int requestTransition = geofenceRequest.originalMonitorTransitions;
        int initialTrigger = geofenceRequest.initialTriggers;
        int matched = requestTransition & initialTrigger;
        Log.d(TAG, "mOriginalMonitorTransitions:" + requestTransition + ", initialTriggers:" + initialTrigger);
        // Example: mask 3 with initial triggers 4 gives 0, so nothing is reported; mask 3 with
        // initial triggers 3 reports either an initial enter or an initial exit.
        if (matched == 0 || (matched & transition) == 0) {
            Log.d(TAG, "no need to trigger.");
            return false;
        }
        return true;
    }

    /**
     * Example: mask 5 (enter and dwell) with transition 2 gives 0, so an exit is not reported.
     */
    private static boolean isTransitionMonitored(int transition, HmsGeofenceRequest geofenceRequest) {
        int transitions = geofenceRequest.originalMonitorTransitions;
        if (transitions == 0 || (transition & transitions) == 0) {
            Log.d(TAG, "no need to report.");
            return false;
        }
        return true;
    }

    /**
     * Sends one add-result intent with every waiting id marked -161; with an empty waiting set the
     * intent carries an empty list.
     */
    private void notifyAddGeofenceFail() {
        Log.d(TAG, "notifyAddGeofenceFail begin");
        Intent intent = new Intent();
        intent.putExtra(HMS_INTENT_TYPE, INTENT_ADD_BATCH_LISTENER);
        ArrayList<GeofenceResult> geofenceResults = collectAddFailResults();
        intent.putExtra(HMS_LISTENER_RESULT, geofenceResults);
        sendPendingIntent(intent);
        Log.d(TAG, "notifyAddGeofenceFail end");
    }

    /**
     * Each waiting id's service fence is marked ERROR, so the FORBG case and later removes treat
     * it as failed; the set is cleared so the ids are reported once.
     */
    private ArrayList<GeofenceResult> collectAddFailResults() {
        Log.d(TAG, "getAddFailGeofenceRequests." + hmsFenceIdSetAll.size());
        ArrayList<GeofenceResult> results = new ArrayList<>();
        if (hmsFenceIdSetAll != null && hmsFenceIdSetAll.size() != 0) {
            for (Integer key : hmsFenceIdSetAll) {
                results.add(new GeofenceResult(key, -161));
                // Goes from the client id through lbsFenceId; a missing link throws from
                // getLbsRequest.
                getLbsRequest(getHmsRequest(key).lbsFenceId).fenceTag = POS_MONITOR_ERROR;
            }
            hmsFenceIdSetAll.clear();
            Log.d(TAG, "getAddFailGeofenceRequests.geofenceResults.size:" + results.size() + "," + hmsFenceIdSetAll.size());
        }
        return results;
    }

    /**
     * Registers fences and re-keys allLbsRequests by the ids returned in the same order as
     * requests. If the result is null nothing is re-keyed, and the fences stay under their old
     * keys.
     */
    private void sendAddRequestToService(List<HmsGeofenceRequest> requests) {
        try {
            int[] lbsIdsReturn = gService.addGeofence(requests, packageName);
            if (lbsIdsReturn == null) {
                Log.e(TAG, "sendAddRequest2Service lbsIdsReturn is null");
                return;
            }
            int lbsIdsLength = lbsIdsReturn.length;
            Log.d(TAG, "sendAddRequest2Service lbsIdsReturn length->" + lbsIdsLength);
            for (int i = 0; i < lbsIdsLength; i++) {
                int lbsFenceId = lbsIdsReturn[i];
                Log.d(TAG, "sendAddRequest2Service lbsFenceId->" + lbsFenceId);
                HmsGeofenceRequest lbsRequest = requests.get(i);
                if (lbsRequest == null) {
                    Log.d(TAG, "sendAddRequest2Service lbsRequest is null.i=" + i + ",lbsFenceId=" + lbsFenceId);
                } else {
                    // The expired flag marks the manage fence built by the dynamic pass; its
                    // returned id becomes manageFenceId.
                    if (lbsRequest.expired) {
                        manageFenceId = lbsFenceId;
                    }
                    // A fence stored under an earlier key, such as its own retryCount or an older
                    // service id, is moved. Example: key 1000005 with returned id 17 becomes key
                    // 17.
                    if (lbsRequest.lbsFenceId > 0) {
                        allLbsRequests.remove(lbsRequest.lbsFenceId);
                    }
                    lbsRequest.lbsFenceId = lbsFenceId;
                    allLbsRequests.put(lbsFenceId, lbsRequest);
                    // Members of an approximate fence are pointed at the new id so transitions and
                    // removes can find it through lbsFenceId.
                    if (lbsRequest.isApproximate) {
                        for (Integer hmsId : lbsRequest.originalIds) {
                            HmsGeofenceRequest hmsRequest = allHmsRequests.get(hmsId);
                            if (hmsRequest != null) {
                                hmsRequest.lbsFenceId = lbsFenceId;
                            } else {
                                Log.e(TAG, "sendAddRequest2Service hmsRequest is null.hmsFenceId=" + hmsId);
                            }
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            LbsLogger.logException(TAG, "sendAddRequest2Service exception:sendAddRequest2Service->", e);
        }
    }

    /**
     * Throws instead of returning null; each handler case catches RuntimeException, so a missing
     * fence ends that message's processing.
     */
    private HmsGeofenceRequest getLbsRequest(int fenceId) {
        HmsGeofenceRequest request = allLbsRequests.get(fenceId);
        if (request == null) {
            throw new RuntimeException(fenceId + " is not corresponding value in the allLbs.");
        }
        return request;
    }

    /**
     * Same contract as getLbsRequest, for client ids.
     */
    private HmsGeofenceRequest getHmsRequest(int hmsFenceId) {
        HmsGeofenceRequest request = allHmsRequests.get(hmsFenceId);
        if (request == null) {
            throw new RuntimeException(hmsFenceId + " is not corresponding value in the allHms.");
        }
        return request;
    }

    /**
     * Throws on a null bundle, a missing or empty id array, or a first id of -1, which the calling
     * cases log and drop.
     */
    private static void checkIdsBundle(Bundle deleteOutBundle) {
        if (deleteOutBundle == null) {
            throw new RuntimeException();
        }
        int[] ids = deleteOutBundle.getIntArray(HMS_IDS);
        if (ids == null || ids.length == 0 || ids[0] == -1) {
            throw new RuntimeException();
        }
    }

    /**
     * Reports one client id if its batch is still owed a result. The first reported id fills
     * lbsIdList with its whole batch, so the add-result case can report the rest. Clearing idArray
     * keeps the id from being reported twice.
     */
    private boolean completeHmsRequestResult(int hmsFenceId, int returnCode, List<Integer> lbsIdList,
                                             List<GeofenceResult> hmsResultList, Set<Integer> hmsFailIdList) {
        HmsGeofenceRequest hmsRequest = getHmsRequest(hmsFenceId);
        // A null idArray means the batch was already reported, as after a dynamic re-add, so the
        // caller sends nothing for this id.
        if (hmsRequest.idArray == null) {
            return false;
        }
        if (lbsIdList.size() == 0) {
            for (int id : hmsRequest.idArray) {
                lbsIdList.add(id);
            }
        }
        hmsRequest.idArray = null;
        hmsResultList.add(new GeofenceResult(hmsRequest.retryCount, returnCode));
        // Every reported id goes into this set whatever its code, so the caller does not report it
        // again as code 0.
        hmsFailIdList.add(hmsRequest.retryCount);
        return true;
    }

    /**
     * Flushes pendingSuspendIds into one REQUEST_INITIAL_TRANSITION message once a position is
     * known.
     */
    private void initialSuspendFence() {
        int suspendSize = pendingSuspendIds.size();
        Log.d(TAG, "initialSuspendFence suspendSize=" + suspendSize);
        if (suspendSize > 0) {
            int[] removeIds = new int[suspendSize];
            for (int i = 0; i < suspendSize; i++) {
                removeIds[i] = pendingSuspendIds.get(i);
            }
            // The ids stay queued when there is no position, and are tried again on the next
            // service transition.
            if (lastLocation == null) {
                Log.e(TAG, "initialSuspendFence lastLocation is null.");
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putIntArray(HMS_IDS, removeIds);
            Message message = handler.obtainMessage(REQUEST_INITIAL_TRANSITION);
            message.setData(bundle);
            message.sendToTarget();
            // Cleared only after posting; the posted message holds its own copy of the ids.
            pendingSuspendIds.clear();
        }
    }

    /**
     * Logs both maps as key followed by retryCount and lbsFenceId, plus fenceTag for service
     * fences; any exception is logged instead of reaching the handler.
     */
    private void printRequestInfo(String tag) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(tag).append(":");
            builder.append("allHmsGeofenceRequest: [");
            HmsGeofenceRequest request;
            int hmsSize = allHmsRequests.size();
            builder.append("hmsSize: ").append(hmsSize).append("]\n");
            Log.d(TAG, builder.toString());
            builder.delete(0, builder.length());
            for (int i = 0; i < hmsSize; i++) {
                request = allHmsRequests.valueAt(i);
                builder.append("*****").append(allHmsRequests.keyAt(i)).append("-->");
                if (request == null) {
                    builder.append("hmsRequest is null");
                } else {
                    builder.append(request.retryCount).append(" ,");
                    builder.append(request.lbsFenceId).append("\n");
                }
            }
            Log.d(TAG, builder.toString());

            StringBuilder lbsBuilder = new StringBuilder();
            lbsBuilder.append("allLbsGeofenceRequest: [-->");
            int lbsSize = allLbsRequests.size();
            lbsBuilder.append("lbsSize: ").append(lbsSize).append("]\n");
            Log.d(TAG, lbsBuilder.toString());
            lbsBuilder.delete(0, lbsBuilder.length());
            for (int i = 0; i < lbsSize; i++) {
                request = allLbsRequests.valueAt(i);
                lbsBuilder.append("*****").append(allLbsRequests.keyAt(i)).append("-->");
                if (request == null) {
                    lbsBuilder.append("lbsRequest is null");
                } else {
                    lbsBuilder.append(request.retryCount).append(" ,");
                    lbsBuilder.append(request.lbsFenceId).append(" ,");
                    lbsBuilder.append(request.fenceTag).append("\n");
                }
            }
            Log.d(TAG, lbsBuilder.toString());
        } catch (Exception e) {
            LbsLogger.logException(TAG, "printInfo err", e);
        }
    }

    /**
     * Ends a one-shot position request started by addNormalGeofence; posted with TIME_FOR_REMOVE
     * delay on the handler.
     */
    final class StopLocationUpdatesTask implements Runnable {

        LocationListener listener;

        public StopLocationUpdatesTask(LocationListener listener) {
            this.listener = listener;
        }

        @Override
        public final void run() {
            try {
                Log.d(TAG, "mLocationManager.removeUpdates");
                locationManager.removeUpdates(listener);
                // The flag is still set only if dynamicListener received no position and no
                // provider was disabled, so the waiting fences are reported as failed.
                if (isLocationUpdatesListening) {
                    Log.d(TAG, "LocationUpdate is still Listening when stop locationupdates.");
                    notifyAddGeofenceFail();
                }
            } catch (Exception e) {
                LbsLogger.logException(TAG, "StopLocationUpdates error.", e);
            } finally {
                // Cleared in all cases so the next addNormalGeofence can start a new request.
                isLocationUpdatesListening = false;
            }
        }
    }

    /**
     * Sends the dwell report for one client fence after loiteringDelayMs, reusing the enter intent
     * so location and timestamp stay those of the entry.
     */
    final class DwellTimeoutTask implements Runnable {

        HmsGeofenceRequest request;

        Intent intent;

        public DwellTimeoutTask(HmsGeofenceRequest request, Intent intent) {
            this.request = request;
            this.intent = intent;
        }

        @Override
        public final void run() {
            final long currentTime = new Date().getTime();
            final long expire = request.expireTime;
            final int geofenceId = request.retryCount;
            Log.d(TAG, "2=nowTime=" + currentTime + ", expireTime=" + expire + ", geofenceId=" + geofenceId);
            // Removes its own entry first, so a later exit finds nothing to cancel.
            dwellRunnables.remove(geofenceId);
            // The fence must not have expired when the timer fires, not only at entry; -1 means no
            // expiry.
            if (expire == -1 || currentTime <= expire) {
                intent.putExtra(MONITOR_TRANSITION, 4);
                sendPendingIntent(intent);
            } else {
                Log.d(TAG, "geofence already expire. geofenceId=" + geofenceId);
            }
        }
    }
}
