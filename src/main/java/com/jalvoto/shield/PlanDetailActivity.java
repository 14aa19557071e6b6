/*
 * Lists the current plan's modules from AppData, fetching them from json/listmodules first when
 * the app is online and AppData has none, and appends a Documents entry when AppData holds
 * documents. Tapping any row opens SectionDetailActivity with the row as a Section and its id as
 * parentId. The list is one ArrayList that showModules refills in place, so the adapter built over
 * it in onCreate picks up each refill after notifyDataSetChanged. When the user has a single plan,
 * Back asks before leaving.
 */
package com.jalvoto.shield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvoto.shield.adapter.ModuleAdapter;
import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.https.HttpsManager;
import com.jalvoto.shield.model.Module;
import com.jalvoto.shield.model.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The modules of the plan that PlansActivity set in AppData, and its document folders.
 */
public class PlanDetailActivity extends Activity {
	private List<Module> m_modules;
	private ModuleAdapter m_adapter;
	/**
	 * Created in LoadModules.onPreExecute and dismissed in onPostExecute; it cannot be cancelled,
	 * so the screen stays blocked until the request finishes.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("planHeading"));
		setContentView(R.layout.activity_plan_detail);

		// Called before either branch below reaches showModules, which reads hasDocuments.
		AppData.instance().loadDocuments(this);
		m_modules = new ArrayList<Module>();
		m_adapter = new ModuleAdapter(this, m_modules);
		ListView listView = findViewById(R.id.module_list);
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Module m = (Module) a.getItemAtPosition(position);
				// The Documents entry is already a Section; a module is shown as one.
				Section s = m instanceof Section ? (Section) m : new Section(m.getId(), m.getId(),
						m.getHeading(), m.getSections(), null, Section.SectionType.SECTION);
				Intent intent = new Intent(PlanDetailActivity.this, SectionDetailActivity.class);
				intent.putExtra("parentId", m.getId());
				intent.putExtra("sec", s);
				startActivity(intent);
			}
		});

		// Offline, PlansActivity has already put the stored modules into AppData.
		if (AppData.instance().isOnline() && AppData.instance().getModules().isEmpty()) {
			// The plan id becomes params[0] in doInBackground.
			new LoadModules().execute(AppData.instance().getPlanId());
		} else {
			showModules();
		}
	}

	private void showModules() {
		m_modules.clear();
		m_modules.addAll(AppData.instance().getModules());
		if (AppData.instance().hasDocuments()) {
			// The Documents entry has id docs and the document folders as its child sections, so
			// tapping it opens like any module.
			m_modules.add(new Section("docs", "docs", "Documents",
					AppData.instance().getDocumentFoldersAsSections(), null, Section.SectionType.SECTION));
		}
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// With a single plan the plans list was skipped, so Back leaves the app.
		if (!AppData.instance().userIsOnSinglePlan()) {
			super.onBackPressed();
			return;
		}
		// Only Yes finishes this activity; No just closes the dialog and the screen stays.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Closing Activity")
				.setMessage("Are you sure you want to quit?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton("No", null).show();
	}

	private class LoadModules extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(PlanDetailActivity.this);
			pd.setTitle("Loading");
			pd.setMessage("Please wait...");
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String planId = params[0];
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("exbia", "true");
			requestParams.put("extoc", "true");
			requestParams.put("inc", "m2m3m4m5m7");
			// A null response leaves AppData as it was, and onPostExecute still shows whatever
			// modules AppData holds.
			String response = HttpsManager.sendPostRequest("json/listmodules", requestParams, planId);
			if (response != null) {
				try {
					// Only the response's data object is stored, under the plan id; a JSON error
					// is printed and ignored, so the list may come up empty.
					AppData.instance().putModuleInAppData(new JSONObject(response).getJSONObject("data"), planId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			showModules();
			pd.dismiss();
		}
	}
}
