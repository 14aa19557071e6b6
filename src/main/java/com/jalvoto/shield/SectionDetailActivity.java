/*
 * Shows one section passed in the sec extra: its HTML content in a WebView and, below it, either
 * the section's children or, for a DOCUMENTS section, the documents of its folder. Content is
 * first read from the file the sync stored under plan/module/section. Only if that read fails and
 * the app is online is it fetched from json/getsection. A tapped child opens ContactsActivity for
 * a TEAM section and another SectionDetailActivity for anything else, each level passing its own
 * id as parentId. A tapped document goes to ShieldWebViewClient.openDocument together with this
 * screen's WebView.
 */
package com.jalvoto.shield;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvoto.shield.adapter.SectionAdapter;
import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.https.HttpsManager;
import com.jalvoto.shield.model.DocumentLink;
import com.jalvoto.shield.model.Section;
import com.jalvoto.shield.utils.InternalStorageHelper;
import com.jalvoto.shield.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A section's content, its child sections and, for a document folder, its documents.
 */
public class SectionDetailActivity extends Activity {
	private ProgressDialog pd;
	private WebView m_webView;
	/**
	 * One client per screen, kept in a field so the list handlers can reach it for documents and
	 * contacts.
	 */
	private ShieldWebViewClient m_client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Section section = getIntent().getParcelableExtra("sec");
		String parentId = getIntent().getStringExtra("parentId");
		setTitle(section.getHeading());
		setContentView(R.layout.activity_section_detail);

		m_webView = findViewById(R.id.section_content);
		m_client = new ShieldWebViewClient();
		m_webView.setWebViewClient(m_client);

		ListView listView = findViewById(R.id.section_list);
		if (section.getType() == Section.SectionType.DOCUMENTS) {
			// The folder is chosen as SectionAdapter chooses it for a document row.
			String folder = section.getHeading();
			// A folder listed under the Documents heading is looked up again through AppData by
			// module id and parentId, and that section's heading names the folder instead.
			if ("Documents".equals(folder)) {
				folder = AppData.instance().getSection(section.getModuleId(), parentId).getHeading();
			}
			listView.setAdapter(new ArrayAdapter<DocumentLink>(this, android.R.layout.simple_list_item_1,
					AppData.instance().getDocuments(folder)));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					m_client.openDocument((DocumentLink) a.getItemAtPosition(position), m_webView);
				}
			});
		} else {
			listView.setAdapter(new SectionAdapter(this, section.getSections(), section.getId()));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					Section s = (Section) a.getItemAtPosition(position);
					Intent intent;
					if (s.getType() == Section.SectionType.TEAM) {
						intent = new Intent(SectionDetailActivity.this, ContactsActivity.class);
						intent.putExtra("team", m_client.createContactsItem(s, m_webView));
					} else {
						intent = new Intent(SectionDetailActivity.this, SectionDetailActivity.class);
						// The child gets this section's id as parentId, which a Documents child
						// needs to find its folder.
						intent.putExtra("parentId", section.getId());
						intent.putExtra("sec", s);
					}
					startActivity(intent);
				}
			});
		}

		try {
			// What the sync stored of json/getsection for this section.
			showContent(InternalStorageHelper.readFile(this, AppData.instance().getPlanId() + "/"
					+ section.getModuleId() + "/" + section.getId()));
		} catch (IOException e) {
			if (AppData.instance().isOnline()) {
				new RequestSection().execute(section);
			}
		}
	}

	private void showContent(String sectionJson) {
		try {
			// optString gives an empty string when content is absent, so the page is blank rather
			// than failing; only JSON that cannot be parsed is printed.
			String content = new JSONObject(sectionJson).optString("content");
			m_webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class RequestSection extends AsyncTask<Section, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(SectionDetailActivity.this);
			pd.setTitle("Loading");
			pd.setMessage("Please wait...");
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
		}

		@Override
		protected String doInBackground(Section... params) {
			Section section = params[0];
			Map<String, String> requestParams = new HashMap<String, String>();
			// The plan id is sent both as a parameter and as the third argument of
			// sendPostRequest, and the section and module ids go as sid and mid.
			requestParams.put(HttpsManager.PLAN_PARAM, AppData.instance().getPlanId());
			requestParams.put("sid", section.getId());
			requestParams.put("mid", section.getModuleId());
			return HttpsManager.sendPostRequest("json/getsection", requestParams, AppData.instance().getPlanId());
		}

		@Override
		protected void onPostExecute(String response) {
			if (response != null) {
				// The response goes through Utils.getJsonObjectStringFromResponseForSave before
				// showContent reads content from it; with a null response nothing is shown, but
				// the dialog is still dismissed.
				showContent(Utils.getJsonObjectStringFromResponseForSave(response));
			}
			pd.dismiss();
		}
	}
}
