/*
 * Checks the contacts screen, which is opened with a Team in the "team" extra. Contacts carried by
 * the team are listed sorted by name, and their buttons start an email or a dial intent. When the
 * team carries none, the screen fetches the members for the current plan's module and section, or
 * shows a single notice row.
 */
package com.jalvoto.shield;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.https.HttpsManager;
import com.jalvoto.shield.model.Contact;
import com.jalvoto.shield.model.Team;

import java.util.ArrayList;

import org.junit.Test;

public class ContactsActivityTest extends AppTestBase {

    /**
     * The team carries empty lists, so the screen has no stored contacts and has to fetch them.
     */
    private ContactsActivity contacts(String moduleId, String sectionId) {
        Team team = new Team(moduleId, sectionId, "Team", new ArrayList<>(), new ArrayList<Contact>());
        return open(ContactsActivity.class, new Intent(app, ContactsActivity.class).putExtra("team", team));
    }

    @Test
    public void storedContactsAreSortedAndHandOnEmailAndNumber() {
        ((ListView) evacuation().findViewById(R.id.section_list)).performItemClick(null, 1, 1);
        // Position 1 of the Evacuation module's list is a team with two stored contacts.
        ListView list = open(ContactsActivity.class, nextStarted()).findViewById(R.id.contacts_list_view);
        assertEquals("Ana Berg", list.getItemAtPosition(0).toString());
        assertEquals("Sam Ortiz", list.getItemAtPosition(1).toString());

        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.contact_email_button).performClick();
        // The intent each button starts wraps the real one in its EXTRA_INTENT extra.
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // For a mailto or tel address, the scheme-specific part is the address or number itself.
        assertEquals("ana.berg@mail.example", email.getData().getSchemeSpecificPart());
        row.findViewById(R.id.contact_phone_button).performClick();
        Intent phone = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("555-0101", phone.getData().getSchemeSpecificPart());
    }

    @Test
    public void contactsAreFetchedWhenNoneAreStored() {
        // Plans are listed first; the plan id then selects which plan's members are fetched.
        HttpsManager.listPlans(EMAIL, PASSWORD);
        AppData.instance().setPlanId("p100");
        ListView list = contacts("m1", "s2").findViewById(R.id.contacts_list_view);
        assertEquals(2, list.getCount());
        assertEquals("Ana Berg", list.getItemAtPosition(0).toString());

        AppData.instance().setPlanId("p200");
        list = contacts("m9", "s9").findViewById(R.id.contacts_list_view);
        assertEquals(1, list.getCount());
        // With no members, the single row is the notice text itself rather than a contact.
        assertEquals("No team members assigned.", list.getItemAtPosition(0));
    }
}
