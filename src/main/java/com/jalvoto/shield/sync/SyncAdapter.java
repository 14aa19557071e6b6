/*
 * Downloads every plan the server lists for the account into app storage and deletes whatever the
 * current plan list no longer names. onPerformSync drives one pass: it fetches the plan list,
 * removes plans whose stored role has changed, lets requestModules fetch each plan's modules,
 * sections, documents, tables and role, and finally runs cleanUp. The fields mPlanIds and
 * lastSyncTime are shared state: the first collects the names cleanUp must keep, and the second
 * carries a plan's stored sync time from requestModules into requestDocs.
 */
package com.jalvoto.shield.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.jalvoto.java.util.FileUtils;
import com.jalvoto.java.util.StringUtils;
import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.https.HttpsManager;
import com.jalvoto.shield.utils.InternalStorageHelper;
import com.jalvoto.shield.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync adapter for syncing with the server.
 */
class SyncAdapter extends AbstractThreadedSyncAdapter {
    private final Context mContext;
    /**
     * Sync time of the plan being processed, as text. The string form of Long.MAX_VALUE marks a
     * plan with no stored time, and requestModules compares against it by value.
     */
    private String lastSyncTime;
    /**
     * Top-level file and folder names that cleanUp keeps: the three fixed names, then the ids of
     * the plans handled in the current pass.
     */
    private final List<String> mPlanIds;

    public SyncAdapter(Context context) {
        super(context, true);
        mContext = context;
        mPlanIds = new ArrayList<String>();
        mPlanIds.add("lst"); // last sync time
        mPlanIds.add("plans"); // Authorized plans
        mPlanIds.add("role"); // User Role
        lastSyncTime = Long.toString(Long.MAX_VALUE);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // When offline, the pass does nothing and leaves stored data untouched.
        if (HttpsManager.isOnline(mContext)) {
            AccountManager am = (AccountManager) mContext.getSystemService(Context.ACCOUNT_SERVICE);
            // A null plan list ends the pass without writing or deleting anything.
            JSONArray plans = HttpsManager.listPlans(account.name, am.getPassword(account));
            if (plans != null) {
                // Only this sync's plans are kept: drop the plan ids an earlier sync added.
                mPlanIds.subList(3, mPlanIds.size()).clear();
                // This must run before requestModules. A plan removed here no longer has a folder,
                // so requestModules treats it as new and fetches it in full.
                checkIfRolesChangedForPlans(plans);
                requestModules(plans);

                // Save list of plans to device
                InternalStorageHelper.makeFileInFolderAndWrite(getContext(), "", "plans", plans.toString());
                // Store last sync time
                InternalStorageHelper.makeFileInFolderAndWrite(getContext(), "", "lst", Long.toString(System.currentTimeMillis()));

                // This runs last so that the plan ids added by requestModules are protected. For
                // example, with stored folders A and B and a list naming only A, folder B is
                // deleted from internal and external storage.
                cleanUp();
            }
        }
    }

    /**
     * Removes a stored plan when its saved role file r is non-blank and differs from the role the
     * server returns now. A missing or unreadable role file leaves the plan in place, and plans
     * with no folder get no request. An entry lacking an id is skipped on its own and the loop
     * goes on.
     */
    private void checkIfRolesChangedForPlans(JSONArray plans) {
        Map<String, String> requestParams = new HashMap<String, String>();
        for (int i = 0; i < plans.length(); i++) {
            try {
                String oldRole = null;
                String planId = plans.getJSONObject(i).getString("id");
                if (planExistsOnDevice(planId)) {
                    try {
                        oldRole = InternalStorageHelper.readFile(mContext, planId + File.separatorChar + "r");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // This request is sent with an empty parameter map, unlike the role request in
                    // requestModules.
                    String newRole = HttpsManager.sendPostRequest("json/getrole", requestParams, planId);
                    if( StringUtils.isBlank(oldRole) || oldRole.equals(newRole) ){
                        // do nothing
                    } else {
                        // delete the plan from the device
                        InternalStorageHelper.removePlanFromDevice(mContext, planId);
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Deletes each top-level entry of the internal and external files directories whose name is
     * not in mPlanIds, and ignores deletion errors. A null external directory counts as empty.
     */
    private void cleanUp() {
        // Clean up internal storage
        File f = mContext.getFilesDir();
        for (File file : f.listFiles()) {
            if (!mPlanIds.contains(file.getName())) {
                try {
                    FileUtils.delete(file);
                } catch (IOException e) {
                }
            }
        }
        // Clean up external storage
        f = mContext.getExternalFilesDir(null);
        File[] files;
        if (f != null) {
            files = f.listFiles();
        } else {
            files = new File[0];
        }
        for (File file : files) {
            if (!mPlanIds.contains(file.getName())) {
                try {
                    FileUtils.delete(file);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Any JSONException ends the whole loop. Plans after it are never added to mPlanIds, so
     * cleanUp then deletes their folders. requestParams is shared across plans, so an lst value
     * put for one plan stays in the map unless the full-list step removes it.
     */
    private void requestModules(JSONArray plans) {
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("exbia", "true");
        requestParams.put("extoc", "true");
        requestParams.put("inc", "m2m3m4m5m7");
        try {
            for (int i = 0; i < plans.length(); i++) {
                String planId = plans.getJSONObject(i).getString("id");
                String response = null;
                // The id is added before any request, so cleanUp keeps this plan's folder even if
                // a later step for it throws.
                mPlanIds.add(planId);
                // A plan new to the device has no sync time, whatever the plan before it had.
                lastSyncTime = Long.toString(Long.MAX_VALUE);

                if (planExistsOnDevice(planId)) {
                    try {
                        // This value was stored by saveModules on the previous pass. A missing
                        // file throws IOException and falls back to the no-time marker.
                        lastSyncTime = InternalStorageHelper.readFile(mContext, planId + File.separatorChar + "lst");
                    } catch (IOException e) {
                        lastSyncTime = Long.toString(Long.MAX_VALUE);
                        e.printStackTrace();
                    }
                    requestParams.put("lst", lastSyncTime);
                }
                response = HttpsManager.sendPostRequest("json/listmodules", requestParams, planId);
                // saveModules saves the sections in this response and overwrites planId/lst, so
                // the time read above must already be captured in lastSyncTime.
                saveModules(response, planId);
                requestDocs(planId);
                HttpsManager.requestAndSaveDocumentList(planId, mContext);
                HttpsManager.requestAndSaveSpecialTable(planId, AppData.PLAN_MARKUP_TABLE_ID, mContext);
                HttpsManager.requestAndSaveSpecialTable(planId, AppData.LINKS_TABLE_ID, mContext);

                // A real sync time means the first response was relative to it, so a second
                // request without lst fetches the complete list for the modules file. Otherwise
                // the first response is reused. Example: a stored lst of 5000 leads to two
                // listmodules requests, while a new plan leads to one.
                if (!Long.toString(Long.MAX_VALUE).equals(lastSyncTime)) {
                    requestParams.remove("lst"); // request the full module list
                    InternalStorageHelper.makeFileInFolderAndWrite(mContext, planId, "modules", Utils.getJsonObjectStringFromResponseForSave(HttpsManager.sendPostRequest("json/listmodules", requestParams, planId)));
                } else {
                    // reuse the response from the first request
                    InternalStorageHelper.makeFileInFolderAndWrite(mContext, planId, "modules", Utils.getJsonObjectStringFromResponseForSave(response));
                }
                // Saved as r, the role that checkIfRolesChangedForPlans compares against on the
                // next pass.
                InternalStorageHelper.makeFileInFolderAndWrite(mContext, planId, "r", HttpsManager.sendPostRequest("json/getrole", requestParams, planId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves the plan's folder list as the documents file, then downloads every document by folder
     * id and name. A parse failure before the save keeps the old documents file, and one inside
     * the loop stops the remaining downloads.
     */
    private void requestDocs(String planId) {
        Map<String, String> requestParams = new HashMap<String, String>();
        // By this point saveModules has normally created the plan folder, so a new plan also sends
        // lst, carrying the marker.
        if (planExistsOnDevice(planId)) {
            // Uses the lastSyncTime read in requestModules, which is Long.MAX_VALUE for a plan new
            // to the device or if that read failed.
            requestParams.put("lst", lastSyncTime);
        }
        requestParams.put(HttpsManager.PLAN_PARAM, planId);
        String response = HttpsManager.sendPostRequest("json/listdocs", requestParams, planId);
        try {
            JSONObject obj = new JSONObject(response);
            JSONObject data = obj.getJSONObject("data");
            JSONArray folderArray = data.getJSONArray("folders");
            // Save the newly updated Document List on the device
            InternalStorageHelper.makeFileInFolderAndWrite(mContext, planId, "documents", folderArray.toString());
            for (int i = 0; i < folderArray.length(); i++) {
                JSONObject folderObj = folderArray.getJSONObject(i);
                JSONArray docArray = folderObj.getJSONArray("documents");
                for (int j = 0; j < docArray.length(); j++) {
                    JSONObject docObj = docArray.getJSONObject(j);
                    HttpsManager.downloadAndSaveFile(mContext, planId, folderObj.getString("id"), docObj.getString("name"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives each minor module with a blank name its major module's name and saves its sections.
     * Then it stores serverTime as the plan's lst. If the response fails to parse or lacks a
     * field, the device clock is stored instead, even after some sections were already saved.
     */
    private void saveModules(String response, String planId) {
        try {
            JSONObject obj = new JSONObject(response);
            JSONObject data = obj.getJSONObject("data");
            JSONArray majorModules = data.getJSONArray("majorModules");
            for (int i = 0; i < majorModules.length(); i++) {
                JSONObject majorModule = majorModules.getJSONObject(i);
                String majorModuleName = majorModule.getString("name");
                JSONArray minorModules = majorModule.getJSONArray("minorModules");
                for (int j = 0; j < minorModules.length(); j++) {
                    JSONObject minorModule = minorModules.getJSONObject(j);
                    String name = minorModule.getString("name");
                    if (StringUtils.isBlank(name)) {
                        minorModule.put("name", majorModuleName);
                    }
                    saveSections(planId, minorModule);
                }
            }
            InternalStorageHelper.makeFileInFolderAndWrite(mContext, planId, "lst", Long.toString(obj.getLong("serverTime")));
        } catch (JSONException e) {
            InternalStorageHelper.makeFileInFolderAndWrite(mContext, planId, "lst", Long.toString(System.currentTimeMillis()));
        }
    }

    /**
     * The minor module id is both the mid parameter and the folder planId/id that holds all its
     * sections. A module without an id or children is skipped silently.
     */
    private void saveSections(String planId, JSONObject middleMenu) {
        String sectionId, folderName;
        try {
            sectionId = middleMenu.getString("id");
            folderName = planId + "/" + sectionId;
            JSONArray lowerMenu = middleMenu.getJSONArray("children");
            for (int k = 0; k < lowerMenu.length(); k++) {
                JSONObject jsonSection = lowerMenu.getJSONObject(k);
                requestAndSaveSectionContent(planId, sectionId, folderName, jsonSection);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Works depth-first: children are fetched before the section itself, and every level is
     * written flat into one folder under its own id. A node without a children array, even an
     * empty one, throws before its own request, so neither it nor anything below it is saved.
     */
    private void requestAndSaveSectionContent(String planId, String mid, String folderName, JSONObject jsonSection) {
        Map<String, String> requestParams = new HashMap<String, String>();
        // A fresh map per call keeps a child's sid from replacing the parent's sid before the
        // parent's request.
        requestParams.put("mid", mid);
        try {
            JSONArray children = jsonSection.getJSONArray("children");
            for (int k1 = 0; k1 < children.length(); k1++) {
                requestAndSaveSectionContent(planId, mid, folderName, children.getJSONObject(k1));
            }
            String sectionId = jsonSection.getString("id");
            requestParams.put("sid", sectionId);
            String response = HttpsManager.sendPostRequest("json/getsection", requestParams, planId);
            InternalStorageHelper.makeFileInFolderAndWrite(mContext, folderName, sectionId, Utils.getJsonObjectStringFromResponseForSave(response));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the internal files directory is checked; a folder that exists on external storage alone
     * does not count.
     */
    private boolean planExistsOnDevice(String planId) {
        File f = new File(getContext().getFilesDir() + "/" + planId);
        return f.exists();
    }
}
