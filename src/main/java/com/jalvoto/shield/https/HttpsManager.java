/*
 * Sends form posts to one HTTPS service and keeps an Apache HttpClient per plan id, plus a default
 * client for requests with no plan. listPlans saves the user's credentials in AppData, fetches the
 * plan list through the default client and signs into a plan. Later calls that pass a plan id
 * reuse that plan's client. A plan seen for the first time gets a new client, which first posts
 * the saved credentials through signIn. Documents are written under the app's files directory in a
 * folder per plan id, and document lists and special tables go through InternalStorageHelper with
 * the plan id.
 */
package com.jalvoto.shield.https;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jalvoto.java.util.StringUtils;
import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.utils.InternalStorageHelper;
import com.jalvoto.shield.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpsManager {

    public static final String
            // The service's address: the system property shield.baseUrl, by default the live one.
            BASE_URL = System.getProperty("shield.baseUrl", "https://api.service.example/"),
            EMAIL_PARAM = "KbdrUserName",
            PASSWORD_PARAM = "KbdrPassword",
            PLAN_PARAM = "KbdrPlan";

    private static final String DEFAULT_HTTP_CLIENT_ID = "default_id";

    /**
     * Built before HTTP_CLIENTS because static initializers run in textual order; swapping the two
     * blocks would store null under the default key.
     */
    private static final DefaultHttpClient DEFAULT_HTTP_CLIENT;
    static {
        DEFAULT_HTTP_CLIENT = prepRequest();
    }
    /**
     * Each client has its own cookie store, so any cookies the sign-in post sets stay with that
     * plan's client. Entries are added on first use, and the code here never removes them.
     */
    private static final Map<String, DefaultHttpClient> HTTP_CLIENTS;
    static {
        HTTP_CLIENTS = new HashMap<>();
        HTTP_CLIENTS.put(DEFAULT_HTTP_CLIENT_ID, DEFAULT_HTTP_CLIENT);
    }

    /**
     * Returns the data array of the JSON plan list, or null when any request or parse step fails.
     * The credentials go into AppData first because signIn reads them back whenever a plan's
     * client is created.
     */
    public static JSONArray listPlans(String email, String pass) {
        // Necessary parameters.
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put(EMAIL_PARAM, email);
        requestParams.put(PASSWORD_PARAM, pass);

        AppData.instance().setEmail(email);
        AppData.instance().setPassword(pass);

        String plansString = sendPostRequest("listplans", requestParams, null);
        String planId = null;
        if (StringUtils.isBlank(plansString)) {
            plansString = sendPostRequest("json/listplans", requestParams, null);

            if (plansString == null) {
                return null;
            }
        } else {
            // A non-blank plain-text reply is read as lines of comma-separated fields, and its
            // first field is the plan id: "17,Main\n18,Other" gives "17".
            String[] planBits = plansString.split("\n");
            if (planBits.length!=0) {
                planId = planBits[0].split(",")[0];
            }
        }

        if(planId!=null) {
            requestParams.put(PLAN_PARAM, planId);
            // For a new plan id this creates the plan's client, whose signIn posts the
            // credentials, and then posts them again with the plan.
            String result = sendPostRequest("", requestParams, planId);
            if (result == null) {
                return null;
            }
            plansString = sendPostRequest("json/listplans", null, planId);
            if (plansString == null) {
                return null;
            }

        }
        JSONArray jsonArray = null;
        try {
            // Expects an object whose data array holds plan objects with a string id. The first
            // plan is then signed into, and if that post fails the whole result becomes null. A
            // non-string id throws ClassCastException, which this catch does not handle.
            jsonArray = new JSONObject(plansString).getJSONArray("data");

            planId = (String) jsonArray.getJSONObject(0).get("id");
            requestParams.put(PLAN_PARAM, planId);
            String result = sendPostRequest("", requestParams, planId);
            if (result == null) {
                jsonArray = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonArray = null;
        }

        return jsonArray;
    }

    /**
     * Posts params to BASE_URL + path, form-encoded as UTF-8. Returns the body only for a 200
     * status, and null for any other status or any exception. A null params map sends an empty
     * form.
     */
    public static String sendPostRequest(String path, Map<String, String> params, String planId) {
        List<NameValuePair> pairs = new ArrayList<>();
        if (params != null) {
            for (String key : params.keySet()) {
                if ("lst".equals(key)) {
                    Log.e("shield", "lst = "+params.get(key));
                }
                pairs.add(new BasicNameValuePair(key, params.get(key)));
            }
        }

        HttpPost httpPost = new HttpPost(BASE_URL + path);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // A null planId selects the default client, and an unknown plan gets a new one. The new
        // client is put in the map before signIn, because signIn calls back into this method with
        // the same plan id and would otherwise keep creating clients.
        DefaultHttpClient httpClient = getHttpClient(planId);
        if (httpClient == null) {
            httpClient = prepRequest();
            HTTP_CLIENTS.put(planId, httpClient);
            signIn(planId);
        }

        try {
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // The client's one connection is freed only once the body is read.
                entity.consumeContent();
                return null;
            }
            return EntityUtils.toString(entity, HTTP.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Downloads one document into filesDir/planId/folder/fileId through the plan's client. File
     * treats the doubled separator as one. Failures are only printed, and the caller gets no
     * status.
     */
    public static void downloadAndSaveFile(Context c, String planId, String folder, String fileId) {
        String fileDirectory = c.getFilesDir() + File.separator +
                File.separator + planId + File.separator + folder + File.separator;
        File fileDir = new File(fileDirectory);
        File file = new File(fileDirectory + fileId);
        File baseDir = c.getFilesDir();
        // The check uses canonical paths, so a planId, folder or fileId such as "../../x" that
        // climbs out of the files directory returns here, before anything is created or requested.
        if (!isInsideDirectory(baseDir, fileDir) || !isInsideDirectory(baseDir, file)) {
            return;
        }
        if (fileDir.exists() || fileDir.mkdirs()) {
            List<NameValuePair> pairs = new ArrayList<>();

            try {
                // folder is URL-encoded here and the form entity encodes it again, so after the
                // server decodes the form it still holds a percent-encoded folder; fileId is sent
                // as given.
                pairs.add(new BasicNameValuePair("fid", URLEncoder.encode(folder, "UTF-8")));
                pairs.add(new BasicNameValuePair("did", fileId));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            HttpPost httpPost = new HttpPost(BASE_URL + "documents/dwdoc");
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            DefaultHttpClient httpClient = getHttpClient(planId);
            if (httpClient == null) {
                httpClient = prepRequest();
                HTTP_CLIENTS.put(planId, httpClient);
                signIn(planId);
            }
            try {
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    InputStream is = entity.getContent();
                    // An existing file is overwritten. Reading to the end of the stream frees the
                    // client's single connection, as consumeContent does on the other branch.
                    OutputStream os = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int numRead;
                    while ((numRead = is.read(buffer)) != -1) {
                        os.write(buffer,0,numRead);
                    }
                    os.close();
                } else {
                    entity.consumeContent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when target lies strictly below base after canonicalization. The trailing
     * separator stops a sibling with a shared prefix from matching: base /data/files and target
     * /data/files2 become "/data/files/" and "/data/files2/", which fail startsWith. base itself
     * fails the equality test, and an IOException counts as outside.
     */
    public static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            String targetPath = target.getCanonicalPath() + File.separator;
            return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Tests only the host of BASE_URL with isReachable under a 5000 ms timeout, not the HTTPS
     * service. A failed lookup, a URL without a host or any other exception gives false.
     */
    public static boolean canPingServer() {
        boolean reachable;
        try {
            reachable = InetAddress.getByName(URI.create(BASE_URL).getHost()).isReachable(5000);
        } catch (Exception e) {
            reachable = false;
        }
        return reachable;
    }

    /**
     * The connection manager knows only https on port 443 and holds one connection at a time, so
     * each response must be read or consumed before the client sends again. Each call also sets
     * the process-wide default hostname verifier of HttpsURLConnection.
     */
    private static DefaultHttpClient prepRequest() {
        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        DefaultHttpClient client = new DefaultHttpClient();

        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(hostnameVerifier);
        registry.register(new Scheme("https", socketFactory, 443));
        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        return httpClient;
    }

    public static void requestAndSaveDocumentList(String planId, Context context) {
        Map<String, String> docParams = new HashMap<>();
        docParams.put(PLAN_PARAM, planId);
        String documentList = Utils.getJsonObjectStringFromResponseForSave(
                sendPostRequest("json/listdocs", docParams, planId));
        InternalStorageHelper.makeFileInFolderAndWrite(context, planId, "documents", documentList);
    }

    /**
     * Returns null for a plan id that has no client yet; callers take that as the cue to create
     * one and sign in.
     */
    private static DefaultHttpClient getHttpClient(String planId) {
        return planId == null ? HTTP_CLIENTS.get(DEFAULT_HTTP_CLIENT_ID) : HTTP_CLIENTS.get(planId);
    }

    /**
     * Saves only data.rowData as a JSON array string, named by the table id under the plan id. A
     * null reply is logged and a reply without those keys is printed; in both cases nothing is
     * written.
     */
    public static void requestAndSaveSpecialTable(String planId, String tableId, Context context) {
        Map<String,String> params = new HashMap<>();
        params.put("tid", tableId);
        String response  = HttpsManager.sendPostRequest("json/getspecialtable",
                params, planId);
        if (response == null) {
            Log.e("shield", "No special table " + tableId + " for plan " + planId);
            return;
        }
        try {
            JSONObject resObject = new JSONObject(response);
            JSONObject data = resObject.getJSONObject("data");
            JSONArray rowData = data.getJSONArray("rowData");
            InternalStorageHelper.makeFileInFolderAndWrite(context, planId, tableId, rowData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the credentials that listPlans stored, plus the plan id, through the plan's client, so
     * the caller must already have put that client in the map. The reply is discarded.
     */
    private static void signIn(String planId) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put(PASSWORD_PARAM, AppData.instance().getPassword());
        requestParams.put(EMAIL_PARAM, AppData.instance().getEmail());
        requestParams.put(PLAN_PARAM, planId);

        sendPostRequest("", requestParams, planId);
    }
}
