/*
 * Checks the section screen: its HTML content goes into a WebView, its children are listed, and a
 * team child opens the contacts screen. A section holding a team must survive a parcel round trip.
 * A documents folder lists its files and opens each through a content URI; a file that is not
 * stored is downloaded first, after asking. Online content is fetched when it is not stored.
 */
package com.jalvoto.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalvoto.shield.app.AppData;
import com.jalvoto.shield.https.HttpsManager;
import com.jalvoto.shield.model.Contact;
import com.jalvoto.shield.model.Section;
import com.jalvoto.shield.model.Team;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SectionDetailActivityTest extends AppTestBase {

    static String content(SectionDetailActivity screen) {
        // The shadow keeps the last data passed to loadDataWithBaseURL, which is the HTML the
        // screen shows.
        return shadowOf((WebView) screen.findViewById(R.id.section_content)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void storedContentAndChildrenAreShown() {
        // Child 0 of the Evacuation module is the Assembly points section.
        SectionDetailActivity section = child(evacuation(), 0);
        assertEquals("Assembly points", section.getTitle());
        assertTrue(content(section).contains("Meet at the car park."));
        ListView children = section.findViewById(R.id.section_list);
        assertEquals("Documents", children.getItemAtPosition(0).toString());
        // The Documents row's folder is its parent's heading, which holds a document.
        View row = children.getAdapter().getView(0, null, children);
        assertEquals(View.VISIBLE, row.findViewById(R.id.module_chevron).getVisibility());
    }

    @Test
    public void aTeamOpensItsContacts() {
        ((ListView) evacuation().findViewById(R.id.section_list)).performItemClick(null, 1, 1);
        Intent intent = nextStarted();
        assertEquals(ContactsActivity.class.getName(), intent.getComponent().getClassName());
        Team team = intent.getParcelableExtra("team");
        assertEquals(2, team.getContacts().size());
    }

    @Test
    public void aTeamAmongASectionsChildrenComesBackFromAParcel() {
        Team team = new Team("m1", "s2", "Fire wardens", null,
                Collections.singletonList(new Contact("Ana Berg", "555-0101", "ana.berg@mail.example")));
        // A section with a Team among its children; the child must come back as a Team, with its
        // contacts, not as a plain Section.
        Parcel parcel = Parcel.obtain();
        new Section("m1", "s1", "Assembly points", Collections.singletonList(team), null, Section.SectionType.SECTION)
                .writeToParcel(parcel, 0);
        // The parcel has to be rewound to the start before what was written can be read back.
        parcel.setDataPosition(0);
        Team back = (Team) Section.CREATOR.createFromParcel(parcel).getSections().get(0);
        assertEquals("Ana Berg", back.getContacts().get(0).getName());
    }

    @Test
    public void aFolderListsItsDocumentsAndOpensThem() {
        // The first row under Assembly points is its Documents folder.
        SectionDetailActivity folder = child(child(evacuation(), 0), 0);
        ListView documents = folder.findViewById(R.id.section_list);
        assertEquals(1, documents.getCount());
        assertEquals("map.txt", documents.getItemAtPosition(0).toString());

        documents.performItemClick(null, 0, 0);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI path is the plan id, then the heading with spaces as underscores, then the file
        // name.
        assertEquals(Uri.parse("content://com.jalvoto.shield.SectionDetailFragment/p100/Assembly_points/map.txt"), view.getData());
        assertEquals("text/plain", view.getType());

        // Not stored yet: asked, downloaded, then shown.
        File stored = new File(app.getFilesDir(), "p100/Assembly_points/map.txt");
        // Removing the stored copy makes the next click ask to download.
        assertTrue(stored.delete());
        documents.performItemClick(null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("This Document hasn't been downloaded yet."));
        // Accepting starts the download; idling runs what it posts to the main thread, after which
        // the file exists and the same URI is opened.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(stored.exists());
        assertEquals(view.getData(), nextStarted().getData());
    }

    @Test
    public void onlineContentIsFetchedWhenNotStored() {
        HttpsManager.listPlans(EMAIL, PASSWORD);
        AppData.instance().setIsOnline(true);
        AppData.instance().setPlanId("p100");
        // A section given only in the intent, with no stored content, so the screen fetches it
        // because it is online.
        Intent intent = new Intent(app, SectionDetailActivity.class)
                .putExtra("sec", new Section("m2", "s3", "Restart checklist", null, null, Section.SectionType.SECTION))
                .putExtra("parentId", "m2");
        assertTrue(content(open(SectionDetailActivity.class, intent)).contains("Check power"));
    }
}
