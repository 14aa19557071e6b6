/*
 * Checks how the section WebView's client handles tapped links. Portal document links open the
 * stored file through the content provider, and portal section and team links open their screens.
 * Other addresses go to whatever app views them, and links that cannot be resolved show a warning
 * instead of starting anything.
 */
package com.jalvoto.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.jalvoto.shield.model.Section;
import com.jalvoto.shield.model.Team;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShieldWebViewClientTest extends AppTestBase {
    private static final String PORTAL = "https://portal.vendor.example/";
    private WebView web;

    @Before
    public void openASection() {
        // Every test starts from the Assembly points section reached through the Evacuation
        // module.
        web = child(evacuation(), 0).findViewById(R.id.section_content);
    }

    private Intent click(String url) {
        // Every tapped link must be claimed by the client; the returned intent is null when
        // nothing was started.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return nextStarted();
    }

    @Test
    public void documentLinksShowTheDocument() {
        // The space in the folder name becomes an underscore in the content URI, under the current
        // plan.
        Intent view = click(PORTAL + "documents?fid=Floor Plans&dnm=level2.txt");
        assertEquals(Uri.parse("content://com.jalvoto.shield.SectionDetailFragment/p100/Floor_Plans/level2.txt"), view.getData());
        // A link id can also resolve to a stored document.
        view = click(PORTAL + "link?lid=l1");
        assertEquals(Uri.parse("content://com.jalvoto.shield.SectionDetailFragment/p100/Floor_Plans/level1.txt"), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void storedSectionLinksOpenTheirScreens() {
        Intent team = click(PORTAL + "link?lid=l2");
        assertEquals(ContactsActivity.class.getName(), team.getComponent().getClassName());
        assertEquals(2, ((Team) team.getParcelableExtra("team")).getContacts().size());
        Intent section = click(PORTAL + "link?lid=l3");
        assertEquals(SectionDetailActivity.class.getName(), section.getComponent().getClassName());
        assertEquals("m2", section.getStringExtra("parentId"));
        assertEquals("s3", ((Section) section.getParcelableExtra("sec")).getId());
    }

    @Test
    public void otherAddressesGoToTheirViewer() {
        // The second address uses the portal's host on a different port, so it counts as another
        // address.
        String[] others = {"https://www.example.org/page", "https://portal.vendor.example:8443/link?lid=l1"};
        for (String other : others) {
            Intent view = click(other);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(other), view.getData());
        }
        // An address that no app on the device opens is passed over.
        shadowOf(app).checkActivities(true);
        assertNull(click(others[0]));
    }

    @Test
    public void linksThatCannotBeOpenedWarn() {
        // Two link ids that resolve to nothing openable, and a document link without its folder.
        for (String link : new String[] {"link?lid=l4", "link?lid=unknown", "documents?dnm=level2.txt"}) {
            assertNull(click(PORTAL + link));
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .startsWith("The link provided could not be opened."));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }
}
