/*
 * Shows a team's contacts in a list, taken from the team in the launching intent or, when that
 * team has none, fetched from the server. onCreate either binds the sorted contacts at once or
 * starts RequestContacts. That task shows a blocking progress dialog, posts the plan, section and
 * module ids, and builds a new team from the returned data. onPostExecute then binds the contacts
 * or a single placeholder line and dismisses the dialog.
 */
package com.jalvoto.shield;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvoto.shield.adapter.ContactsAdapter;
import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.https.HttpsManager;
import com.jalvoto.shield.model.Contact;
import com.jalvoto.shield.model.Section;
import com.jalvoto.shield.model.Team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends Activity {
	/**
	 * Created only by showDialog, so it stays null when the contacts were already present and no
	 * fetch ran.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle("Contacts");
		}
		Team team = getIntent().getParcelableExtra("team");

		setContentView(R.layout.activity_contacts);
		ListView listView = findViewById(R.id.contacts_list_view);

		// An empty list is the only trigger for a network fetch; a team that already holds
		// contacts is never refreshed.
		List<Contact> contacts = team.getContacts();
		if (contacts.isEmpty()) {
			RequestContacts rc = new RequestContacts();
			rc.execute(team);
		} else {
			// Sorts in place by Contact's natural order, which also reorders the list the team
			// holds.
			Collections.sort(contacts);
			ContactsAdapter adapter = new ContactsAdapter(this, contacts);
			listView.setClickable(false);
			listView.setAdapter(adapter);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showDialog() {
		pd = new ProgressDialog(this);
		pd.setTitle("Loading");
		pd.setMessage("Please wait...");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}

	private class RequestContacts extends AsyncTask<Team, String, Team> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		@Override
		protected Team doInBackground(Team... params) {
			Team team = params[0];
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put(HttpsManager.PLAN_PARAM, AppData.instance().getPlanId());
			requestParams.put("sid", team.getId());
			requestParams.put("mid", team.getModuleId());

			// A null response skips parsing and returns the original team, whose list is empty, so
			// the placeholder line is shown.
			String response = HttpsManager.sendPostRequest("json/getsection", requestParams, AppData.instance().getPlanId());
			/* Checking response */
			if (response != null) {

				try {
					JSONObject json = new JSONObject(response);
					JSONObject section = json.getJSONObject("data");

					// On success the intent's team is replaced by a new one; if "data" is missing,
					// the JSONException keeps the original.
					team = createContactsItem(team, section);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return team;
		}

		@Override
		protected void onPostExecute(Team team) {
			super.onPostExecute(team);

			ListView listView = findViewById(R.id.contacts_list_view);
			List<Contact> contacts = team.getContacts();
			if(contacts.isEmpty()){
				ArrayList<String> list = new ArrayList<String>();
				list.add("No team members assigned.");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(ContactsActivity.this, android.R.layout.simple_list_item_1, list);
				listView.setClickable(false);
				listView.setAdapter(adapter);
			} else {
				Collections.sort(contacts);
				ContactsAdapter adapter = new ContactsAdapter(ContactsActivity.this, contacts);
				listView.setClickable(false);
				listView.setAdapter(adapter);
			}

			if (pd != null) {
				pd.dismiss();
			}
		}

		/**
		 * A Team is passed where a Section is declared, so only its module id, id and subsections
		 * are copied into the new team named "Contacts". If any contact lacks a name, number or
		 * email, setContacts is skipped and the team keeps the empty list given to its
		 * constructor, so one bad entry hides every contact.
		 */
		private Team createContactsItem(Section section, JSONObject item) {
			Team team = new Team(section.getModuleId(), section.getId(), "Contacts", section.getSections(), new ArrayList<>());

			try {
				JSONArray contacts = item.getJSONArray("contacts");

				List<Contact> contactsList = new ArrayList<Contact>();
				for (int i = 0; i < contacts.length(); i++) {

					JSONObject contact = contacts.getJSONObject(i);

					contactsList.add(new Contact(contact.getString("name"), contact.getString("number"), contact.getString("email")));
				}
				team.setContacts(contactsList);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return team;
		}

	}

}
