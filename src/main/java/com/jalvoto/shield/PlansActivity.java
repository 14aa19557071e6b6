/*
 * Lists the stored plans and opens the detail screen for the one chosen, or opens it directly when
 * there is only one plan. onCreate shows a non-cancelable progress dialog, creates the empty plan
 * list and its adapter, and starts LoadPlans, which reads and sorts the plans file in the
 * background into its own list. onPostExecute copies that list into planList on the UI thread and
 * dismisses the dialog. The dismiss listener then chooses between the single-plan shortcut and
 * refreshing the list.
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

import com.jalvoto.shield.adapter.PlanAdapter;
import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.model.Plan;
import com.jalvoto.shield.utils.InternalStorageHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlansActivity extends Activity
{
	private List<Plan>	planList ;
	private PlanAdapter listAdapter;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_plans);
		
		pd = new ProgressDialog(this);
		pd.setTitle("Loading");
		pd.setMessage("Please wait...");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();

		// Registered before loading starts, so it is in place when onPostExecute dismisses the
		// dialog after filling planList.
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Exactly one plan marks the app as single-plan and replaces this screen with that
				// plan's detail. Zero or several plans just refresh the list, so an empty or
				// unreadable file shows an empty list.
				if (planList.size() == 1) {
					Plan p = planList.get(0);

					AppData.instance().setSinglePlan(true);
					AppData.instance().setPlanId(p.getId());

					Intent intent = new Intent(getApplicationContext(), PlanDetailActivity.class);
					// The activity is started from the application context rather than this
					// activity, which needs the new-task flag.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					intent.putExtra("planHeading", p.getHeading());

					getApplicationContext().startActivity(intent);
					finish();

				} else {
					listAdapter.notifyDataSetChanged();
				}
			}
			
		});
		
		// The list is created before the task starts. The task fills it on the UI thread once
		// loading ends, before the dismiss listener reads it.
		planList = new ArrayList<Plan>();
		listAdapter = new PlanAdapter(this, planList);
		LoadPlans lp = new LoadPlans();
		lp.execute("");

		ListView planListView = findViewById(R.id.planlist);

		// adapting data and binding to list
		planListView.setAdapter(listAdapter);
		planListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				Plan plan = (Plan) a.getItemAtPosition(position);

				AppData.instance().setPlanId(plan.getId());

				Intent intent = new Intent(getApplicationContext(), PlanDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.putExtra("planHeading", plan.getHeading());

				getApplicationContext().startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		// Back asks for confirmation and finishes only on Yes.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Closing Activity")
						.setMessage("Are you sure you want to quit?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						}).setNegativeButton("No", null).show();
	}

	private class LoadPlans extends AsyncTask<String, String, String>
	{
		// Read in the background, and handed to the bound list only on the UI thread.
		private final List<Plan> m_loaded = new ArrayList<Plan>();

		@Override
		protected String doInBackground(String... params) {

			JSONArray plans;

			try {
				// If the file can't be read or parsed, the outer catch leaves m_loaded empty.
				plans = new JSONArray(InternalStorageHelper.readFile(PlansActivity.this, "plans"));
				for (int i = 0; i < plans.length(); i++) {

					try {
						// The plan is added before its offline modules are read, so a bad modules
						// file still keeps the plan, while a missing name or id skips only that
						// entry.
						Plan plan = new Plan(plans.getJSONObject(i).getString("name"), plans.getJSONObject(i).getString("id"));
						m_loaded.add(plan);

						// When offline, each plan's modules are loaded from internal storage into
						// AppData under the plan id.
						if (!AppData.instance().isOnline()) {

							String modules = InternalStorageHelper.readFile(PlansActivity.this.getBaseContext(), plan.getId() + "/modules");

							AppData.instance().putModuleInAppData(new JSONObject(modules), plan.getId());
						}

					} catch (JSONException | IOException e) {
						e.printStackTrace();
					}
				}

				Collections.sort(m_loaded);

			} catch (JSONException | IOException e) {
				e.printStackTrace();
			}

			// The result is unused. Loaded plans are handed over through m_loaded.
			return null;
		}

		@Override
		protected void onPostExecute(String object)
		{

			try
			{
				planList.addAll(m_loaded);
				listAdapter.notifyDataSetChanged();
				// Dismissing last fires the dismiss listener, which then sees the full planList.
				pd.dismiss();
			}
			catch (Exception e)
			{
				// ignored: the activity may already be gone
			}

		}
	}
}
