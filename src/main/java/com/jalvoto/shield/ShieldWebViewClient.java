/*
 * Routes links tapped inside a WebView. HTTPS links to the portal host are resolved against plan
 * data stored on the device, and any other address goes to whichever app handles ACTION_VIEW. A
 * path starting with "documents" opens a stored file directly. A path starting with "link" looks
 * up a record in the plan's stored links table and opens a document, a team's contact list or a
 * section detail screen. A document not yet on the device is fetched by a background task while a
 * progress dialog, held in myDialog and shared with that task, is showing; links that cannot be
 * resolved end at a warning dialog.
 */
package com.jalvoto.shield;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.https.HttpsManager;
import com.jalvoto.shield.model.Contact;
import com.jalvoto.shield.model.DocumentLink;
import com.jalvoto.shield.model.Section;
import com.jalvoto.shield.model.Team;
import com.jalvoto.shield.utils.InternalStorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShieldWebViewClient extends WebViewClient {

    /**
     * Set in openDocument's "Yes" handler and read by RequestDocument.onPostExecute, where whether
     * it is still showing decides if the downloaded file gets opened.
     */
    private ProgressDialog myDialog;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The single return below is true, so the WebView never loads any tapped link itself,
        // portal or external.
        Uri uri = Uri.parse(url);
        if (isShieldUrl(url)) {
            Log.e("shield", " is Shield url:" + url);
            handleShieldUri(view, uri);
        } else {
            // An external address such as a mail or web link goes to another app; if no app can
            // take it, the exception is only logged and nothing else happens.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app on the device opens this address.
                e.printStackTrace();
            }
        }
        return true;
    }

    private boolean isShieldUrl(String url) {
        Uri uri = Uri.parse(url);
        // Host and scheme compare without case, but an explicit port fails the check: a link to
        // the portal host with ":8443" gives getPort() 8443 rather than -1. Any user info before
        // the host also rejects the link.
        return "https".equalsIgnoreCase(uri.getScheme())
                && "portal.vendor.example".equalsIgnoreCase(uri.getHost())
                && uri.getPort() == -1
                && uri.getEncodedUserInfo() == null;
    }

    private void handleShieldUri(WebView view, Uri uri) {
        // The first path segment picks the action; a link whose path is "/documents" with query
        // "fid=Team Files" takes the first case.
        List<String> targets = uri.getPathSegments();
        if (!targets.isEmpty()) {
            Log.e("shield", "Target = " + targets.get(0));
            switch (targets.get(0)) {
                case "documents":
                    String docName = uri.getQueryParameter("dnm");
                    String folderId = uri.getQueryParameter("fid");
                    if (folderId == null) {
                        // No folder to open: warn below.
                        break;
                    }
                    // Folder ids in these links use underscores in place of spaces.
                    folderId = folderId.replace(" ", "_");
                    // The documents case opens the file at once, without checking that it is
                    // stored or listed for the plan.
                    DocumentLink docLink = new DocumentLink(docName, folderId, AppData.instance()
                            .getPlanId());
                    showDocument(docLink, view);
                    return;
                case "link":
                    String linkId = uri.getQueryParameter("lid");
                    try {
                        JSONObject linkObj = null;
                        // The links table is read from the file named by the links table id inside
                        // the current plan's folder.
                        String linkFile = InternalStorageHelper.readFile(view.getContext(),
                                AppData.instance().getPlanId() + File.separatorChar + AppData
                                        .LINKS_TABLE_ID);
                        // the links file holds the links in an array, so we loop until we find
                        // the link that matches the lid we got from our link's query param
                        JSONArray rowData = new JSONArray(linkFile);
                        for (int i = 0; i < rowData.length(); i++) {
                            JSONObject jsonObject = rowData.getJSONObject(i);
                            // Each record's id field is compared with the "lid" parameter, and the
                            // first match wins.
                            String id = jsonObject.getString("adj?kmns");
                            if (linkId.equals(id)) {
                                linkObj = jsonObject;
                                break;
                            }
                        }
                        if (linkObj != null) {
                            // Types other than "document" and "section" leave the switch and reach
                            // the warning at the end.
                            switch (linkObj.getString("type")) {
                                case "document":
                                    String folder = linkObj.getString("pid");
                                    String fileName = linkObj.getString("sbjid");
                                    DocumentLink dl = new DocumentLink(fileName, folder,
                                            AppData.instance().getPlanId());

                                    // Link records keep folder names with underscores, while the
                                    // plan's document list is keyed by the spaced name, so
                                    // "Team_Files" is looked up as "Team Files". The contains
                                    // check relies on DocumentLink equality.
                                    if (!AppData.instance().getDocuments(folder.replaceAll("_", " "))
                                            .contains(dl)) {
                                        new AlertDialog.Builder(view.getContext())
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle("Warning")
                                                .setMessage(
                                                        "The link provided could not be opened.  You " +
                                                        "may not have access to the linked content or, " +
                                                        "it may have been deleted, moved or renamed by " +
                                                        "another person.")
                                                .setNegativeButton("Ok", null)
                                                .show();
                                    } else {
                                        openDocument(dl, view);

                                    }
                                    return;
                                case "section":
                                    // Only the module whose id equals the record's "pid" is
                                    // searched for the section "sbjid"; if no module holds it,
                                    // control falls through to the warning.
                                    for (com.jalvoto.shield.model.Module m : AppData.instance().getModules()) {
                                        if (m.getId().equals(linkObj.getString("pid"))) {
                                            Section s = m.findSection(linkObj.getString("sbjid"));
                                            if (s != null) {
                                                // TEAM sections open a contact list built from the
                                                // team's stored file; every other section type opens
                                                // the detail screen with its parent module id.
                                                if (s.getType() == Section.SectionType.TEAM) {
                                                    Log.e("shield", "Team link clicked. ");
                                                    Intent contactIntent = new Intent(view.getContext(),
                                                            ContactsActivity.class);
                                                    contactIntent.putExtra("team", createContactsItem(s, view));
                                                    view.getContext().startActivity(contactIntent);
                                                    Log.e("shield", "Team clicked...");
                                                } else {
                                                    Intent detailIntent = new Intent(view.getContext(),
                                                            SectionDetailActivity.class);
                                                    detailIntent.putExtra("parentId", linkObj.getString
                                                            ("pid"));
                                                    detailIntent.putExtra("sec", s);
                                                    view.getContext().startActivity(detailIntent);
                                                }
                                                return;
                                            }
                                        }
                                    }
                            }
                        }
                    } catch (JSONException e) {
                        // Read and parse failures are only logged, then fall through to the
                        // warning below.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        // Reached on an empty path, an unknown first segment, a missing "fid", no matching link
        // record, an unknown record type, a section that cannot be found, or a caught exception.
        new AlertDialog.Builder(view.getContext()).setIcon(android.R
                .drawable.ic_dialog_alert).setTitle("Warning").setMessage("The link provided could" +
                " not be opened.  You may not have access to the linked content or, it may have " +
                "been deleted, moved or renamed by another person.").setPositiveButton("OK", new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shows a stored document, or offers to download it first when it is not stored yet.
     */
    void openDocument(DocumentLink dl, WebView view) {
        // Presence is judged only by a file existing at the app's files directory plus the link's
        // internal path.
        if(! new File(view.getContext().getFilesDir().getAbsolutePath() + dl.getInternalUrl()).exists()){
            new AlertDialog.Builder(view.getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("This Document hasn't been " +
                            "downloaded yet. Would you like to do so now? ")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The task starts before myDialog is assigned. This still works
                            // because onPostExecute runs on the main thread after this click
                            // handler returns. Tapping "Cancel" only closes the dialog; the
                            // download keeps running, and onPostExecute then skips opening the
                            // file.
                            RequestDocument rd = new RequestDocument(view);
                            rd.execute(dl);
                            myDialog = new ProgressDialog(view.getContext());
                            myDialog.setMessage("Loading...");
                            myDialog.setCancelable(false);
                            myDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            myDialog.show();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .show();
        }
        else {
            showDocument(dl, view);
        }
    }

    private void showDocument(DocumentLink dl, WebView view) {
        try {
            // The viewer receives a content URI built from this authority plus the link's internal
            // path, not a file path.
            Uri uri = Uri.parse("content://com.jalvoto.shield.SectionDetailFragment" + dl.getInternalUrl());
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            // Spaces are stripped before the extension lookup; for "/Annual Report.pdf" the
            // extension is "pdf", giving "application/pdf".
            String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap
                    .getFileExtensionFromUrl(uri.toString().replaceAll(" ", "")));

            if (mimeType == null) {
                // An unknown extension falls back to the wildcard type, so the choice of viewer is
                // left to the system.
                mimeType = "*/*";
            }

            newIntent.setDataAndType(uri, mimeType);
            view.getContext().startActivity(newIntent);
        }
        catch (Exception e){
            // Any failure, including having no app for the type, ends in the "Unsupported file
            // type" dialog.
            e.printStackTrace();
            AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext())
                    .setTitle("Unsupported file type")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            dialog.show();
        }
    }

    Team createContactsItem(Section sr, View view) {
        // The team starts with an empty contact list, so a read or parse failure returns it with
        // no contacts rather than null.
        Team team= new Team(sr.getModuleId(), sr.getId(), "Contacts", sr.getSections(), new ArrayList<Contact>());

        try {
            // Team data sits in the file named plan id / module id / section id.
            JSONObject jsonObject = new JSONObject(InternalStorageHelper.readFile(view.getContext(), AppData.instance().getPlanId() + "/" + sr.getModuleId() + "/" +
                    sr.getId()));
            // get team contacts
            JSONArray contacts = jsonObject.getJSONArray("contacts");
            List<Contact> contactsList = new ArrayList<>();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject c = contacts.getJSONObject(i);
                // Each contact needs "name", "number" and "email"; one missing key throws before
                // setContacts runs, so the team keeps its empty list.
                contactsList.add(new Contact(c.getString("name"), c.getString("number"), c.getString("email")));
            }
            team.setContacts(contactsList);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return team;
    }

    /**
     * Downloads one document off the main thread, then opens it on the main thread if the user is
     * still waiting.
     */
    private class RequestDocument extends AsyncTask<DocumentLink, String, DocumentLink> {

        WebView m_view;
        Context m_context;

        RequestDocument(WebView v) {
            m_view = v;
            m_context = v.getContext();
        }

        @Override
        protected DocumentLink doInBackground(DocumentLink... params) {
            // Only the first link passed to execute is used.
            DocumentLink s = params[0];
            HttpsManager.downloadAndSaveFile(m_context,
                    AppData.instance().getPlanId(),s.getFolderName(), s.getFileName());
            return s;
        }

        @Override
        protected void onPostExecute(DocumentLink documentLink) {
            super.onPostExecute(documentLink);
            // The dialog counts as showing only while the user has not cancelled, so a cancelled
            // download is never opened.
            if(myDialog.isShowing()){
                myDialog.dismiss();
                showDocument(documentLink, m_view);
            }
        }
    }
}
