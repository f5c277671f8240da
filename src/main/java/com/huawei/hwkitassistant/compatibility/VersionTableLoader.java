/*
 * Requests a kit's version table by category name through the FunctionPanel client and parses the
 * returned JSON into VersionEntry objects held in versionList. load sends a request only while
 * loaded is false. It then schedules timeout task 1010 on a TimeoutHandler bound to the looper
 * given at construction. The anonymous result callback clears and refills the list, sets loaded on
 * result code 0, and cancels task 1010 for every result code, so the timeout and the result race
 * for the same task id.
 */
package com.huawei.hwkitassistant.compatibility;

import android.os.Looper;
import android.text.TextUtils;

import com.huawei.hmskit.kit.api.KitGetVersionTableResponse;
import com.huawei.hmskit.kit.api.KitResponse;
import com.huawei.hmskit.kitsupport.api.client.FunctionPanel;
import com.huawei.hmskit.kitsupport.api.client.ResultCallback;
import com.huawei.hwkitassistant.util.TimeoutHandler;
import com.huawei.hwkitassistant.util.common.Logger;
import com.huawei.hwkitassistant.util.common.NumberParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VersionTableLoader implements VersionLoader {
    /**
     * Filled only by the result callback, which clears it first, so each successful response
     * replaces the previous table rather than appending to it.
     */
    List<VersionEntry> versionList = new ArrayList<VersionEntry>();
    /**
     * Set only on result code 0; while it is false, every load call sends a new request.
     */
    boolean loaded = false;
    final TimeoutHandler handler;
    private String kitCategory;
    private VersionLoader.Callback callback;

    public VersionTableLoader(String category, Looper looper) {
        this.handler = new TimeoutHandler(looper);
        this.kitCategory = category;
    }

    @Override
    public final void load(final FunctionPanel hmsClient, VersionLoader.Callback callback) {
        // With a null client nothing happens at all, not even storing the callback.
        if (hmsClient != null) {
            this.callback = callback;
            if (!this.loaded) {
                Logger.info("CompatibleController", "loadData called");
                hmsClient.requestByName(this.kitCategory, new ResultCallback() {
                    @Override
                    public final void onResult(int res, String msg, KitResponse response) {
                        Logger.info("CompatibleController", "onLoadDataResult result ", res);
                        if (res == 0) {
                            if (response instanceof KitGetVersionTableResponse) {
                                KitGetVersionTableResponse resp = (KitGetVersionTableResponse) response;
                                // The list is cleared before the table is checked, so a success
                                // response with a null table or a missing array leaves the list
                                // empty.
                                VersionTableLoader.this.versionList.clear();
                                JSONObject jsonObj = resp.versionTable;
                                if (jsonObj != null) {
                                    JSONArray jsonArray = null;
                                    try {
                                        // A missing or non-array key is logged and leaves
                                        // jsonArray null, so the loop is skipped but loaded still
                                        // becomes true.
                                        jsonArray = jsonObj.getJSONArray("kit_verion_list");
                                    } catch (JSONException e) {
                                        Logger.warn("CompatibleController", "retrieveFromJson got JSONException when parsing root");
                                    }

                                    if (jsonArray != null) {
                                        int jsonArrayLength = jsonArray.length();

                                        for (int index = 0; index < jsonArrayLength; ++index) {
                                            try {
                                                List<VersionEntry> versionEntryList = VersionTableLoader.this.versionList;
                                                JSONObject jsonObject = jsonArray.getJSONObject(index);
                                                VersionEntry versionEntry = null;
                                                if (jsonObject != null) {
                                                    String sdkVer = jsonObject.optString("sdk_ver");
                                                    String serviceVer = jsonObject.optString("service_ver");
                                                    String forcedFlag = jsonObject.optString("forced_update_flag");
                                                    // All three fields must be non-empty; otherwise
                                                    // versionEntry stays null and that null is still
                                                    // added to the list.
                                                    if (!TextUtils.isEmpty(sdkVer) && !TextUtils.isEmpty(serviceVer)
                                                            && !TextUtils.isEmpty(forcedFlag)) {
                                                        // NumberParser.parseInt returns 1 for a non-numeric
                                                        // flag, e.g. "yes" gives 1 while "0" gives 0.
                                                        versionEntry = new VersionEntry(sdkVer, serviceVer,
                                                                NumberParser.parseInt(forcedFlag));
                                                    }
                                                }

                                                versionEntryList.add(versionEntry);
                                            } catch (JSONException e) {
                                                // An element that is not a JSON object throws before
                                                // the add, so nothing is added for that index.
                                                Logger.warn("CompatibleController", "retrieveFromJson got JSONException ", index);
                                            }
                                        }
                                    }
                                }
                            } else {
                                Logger.warn("CompatibleController", "onLoadDataResult get unexpected entity type");
                            }

                            // Reached for any code-0 result, including the unexpected-type branch,
                            // so later load calls will not request again.
                            VersionTableLoader.this.loaded = true;
                        }

                        // Runs for every result code, so a failed request still cancels the
                        // pending timeout.
                        VersionTableLoader.this.handler.cancel(1010);
                    }
                });
                // The timeout is scheduled after the request call. If the result arrives
                // synchronously inside hmsClient.requestByName, the cancel above finds nothing and this task
                // still fires after 3000 ms.
                this.handler.schedule(1010, new Runnable() {
                    // The timeout task has an empty body; when 3000 ms pass without a result,
                    // TimeoutHandler only removes the entry for id 1010.
                    @Override
                    public final void run() {
                    }
                });
            }
        }
    }
}
