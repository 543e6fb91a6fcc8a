/*
 * Robolectric tests of the About screen, opened from the options menu the way a user does. Each
 * row of its expandable list is tapped through tap, and the intent that results is read back from
 * the shadowed activity or application, or the screen that replaced About is checked. Rows are
 * addressed by group and child index, so the tests depend on the configured order: in group 0,
 * website, share, review, legal, e-mail, phone and two social accounts; in group 1, legal and then
 * the privacy policy. Starting the app, granting location and reading screens and the back stack
 * come from LaunchBase.
 */
package com.calvalio.CTPM.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.CTPM.DebugInfoProvider;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.screen.AboutScreen;
import com.calvalio.CTPM.screen.LegalScreen;
import com.calvalio.CTPM.screen.WebViewScreen;
import com.calvalio.CTPM.shadows.TransitEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** About, legal, support and in-app web pages. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest extends LaunchBase {

    /** Opens About from the options menu, as the user does. */
    private AboutScreen openAbout(TransitActivity activity) {
        // Every item whose title matches the About string is clicked, not only the first; the
        // result is cast to AboutScreen, so any other screen fails here with a ClassCastException.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(R.string.about).contentEquals(item.getTitle())) ((RoboMenuItem) item).click();
        }
        idle(300);
        return (AboutScreen) screen(activity);
    }

    /** Taps a row of the about list. */
    private static void tap(TransitActivity activity, int group, int child) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.about_list_view);
        // The group and child are packed, then turned into a flat position that counts group
        // headers. If group 0 is expanded with eight children, (0,1) is flat position 2 and (1,0)
        // is 10.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // No row view is needed for the click; the child index is passed as the id.
        list.performItemClick(null, position, child);
        idle(300);
    }

    private static Intent chosen(Intent chooser) {
        // Fails unless the app wrapped its intent in a chooser; the intent that was actually
        // chosen is returned.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aboutShowsTheConfigurationAndItsActions() {
        grantLocation();
        TransitActivity activity = startMain(null);
        AboutScreen about = openAbout(activity);
        assertNotNull(about);
        // About sits on top of nearby, so the back stack holds one entry.
        assertEquals(1, backStack(activity));
        assertEquals("Real-time departures, trip plans and service alerts for the lines around you.",
                ((TextView) activity.findViewById(R.id.about_mission)).getText().toString());
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.about_list_view);
        // The configured section, then the legal group.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Eight children in the configured group: the tests below use children 0 through 7.
        assertEquals(8, list.getExpandableListAdapter().getChildrenCount(0));

        // Share: the configured share text goes to the chooser.
        tap(activity, 0, 1);
        Intent share = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Get the app: http://127.0.0.1:8080/download", share.getStringExtra(Intent.EXTRA_TEXT));

        // Review: the store app first.
        tap(activity, 0, 2);
        Intent review = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.calvalio.CTPM", review.getDataString());
        // With no store and no browser, the user is told.
        shadowOf(app).checkActivities(true);
        tap(activity, 0, 2);
        assertEquals(activity.getString(R.string.google_play_error), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        // Phone, Twitter and Facebook rows: the dialer and the configured accounts.
        tap(activity, 0, 5);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
        // Rows 6 and 7 both open an ACTION_VIEW URI whose last path segment is the configured
        // account name.
        for (int row = 6; row <= 7; row++) {
            tap(activity, 0, row);
            Intent follow = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, follow.getAction());
            assertEquals("portaldertransit", follow.getData().getLastPathSegment());
        }
        // The powered-by link names the app.
        assertEquals("http://app.example/download?app=Transit", AboutScreen.buildStoreUrl(R.string.market_url, true, activity));
    }

    @Test
    public void emailSupportAttachesTheDebugInfo() throws Exception {
        grantLocation();
        TransitActivity activity = startMain(null);
        openAbout(activity);

        // The configured e-mail row, without the Gmail app: a mailto with the debug text in the body.
        tap(activity, 0, 4);
        Intent mail = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info+en@portalder.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Transit for Android (4.1.4)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Compared only up to the live-handles count, which can change between the mail and this
        // check.
        assertTrue(body, body.startsWith(debugInfoButHandles()));
        assertTrue(body, body.contains("Connection Type: "));

        // With Gmail: the debug info goes as an attachment the provider serves.
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        gmail.activityInfo.applicationInfo = new ApplicationInfo();
        gmail.activityInfo.applicationInfo.packageName = "com.google.android.gm";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), gmail);
        // Registers the provider under the app's authority, so that the attachment URI can be
        // queried below.
        Robolectric.setupContentProvider(DebugInfoProvider.class, "com.calvalio.CTPM");
        tap(activity, 0, 4);
        mail = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.calvalio.CTPM/Debugging_info.txt", attachment.toString());
        // The provider names the file, and serves what was written for this mail.
        try (android.database.Cursor c = app.getContentResolver().query(attachment, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Debugging_info.txt", c.getString(c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
        }
        // The file written for this mail is read back as UTF-8 from the path that
        // DebugInfoProvider reports.
        String text = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(DebugInfoProvider.getDebugInfoFilePath(app)).toPath()), "UTF-8");
        assertTrue(text, text.startsWith(debugInfoButHandles()));
    }

    /** The engine's debug info up to its count of live handles, which the screens' loaders change at any time. */
    private static String debugInfoButHandles() {
        String info = TransitEngine.get().debugInfo();
        // For example, "Engine: ok\nLive handles: 3" becomes "Engine: ok\n". If the marker is
        // missing, indexOf returns -1 and substring throws.
        return info.substring(0, info.indexOf("Live handles: "));
    }

    @Test
    public void legalListsTheFeedLicences() {
        grantLocation();
        TransitActivity activity = startMain(null);
        openAbout(activity);
        tap(activity, 0, 3);
        Fragment legal = screen(activity);
        assertTrue(String.valueOf(legal), legal instanceof LegalScreen);
        idle(500);
        ListView list = (ListView) activity.findViewById(R.id.legal_list);
        int feeds = TransitEngine.get().net.feeds.size();
        // One row per engine feed, plus one when Play services are available: two feeds with Play
        // services give three rows.
        assertEquals(feeds + (TransitActivity.playServicesAvailable ? 1 : 0), list.getAdapter().getCount());
        // A licence button opens the licence.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("PORT ALDER TRANSIT", ((TextView) row.findViewById(R.id.legal_title)).getText().toString());
        row.findViewById(R.id.legal_url).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://localhost/port-alder-transit/licence", open.getDataString());

        // The legal group's first row opens the same screen from About.
        activity.onBackPressed();
        idle(300);
        assertTrue(screen(activity) instanceof AboutScreen);
        // Group 1, child 0 must open the same LegalScreen from About.
        tap(activity, 1, 0);
        assertTrue(screen(activity) instanceof LegalScreen);
    }

    @Test
    public void webPagesLoadInsideAndOtherLinksGoOut() {
        grantLocation();
        TransitActivity activity = startMain(null);
        openAbout(activity);
        // Website row: loaded in the app.
        tap(activity, 0, 0);
        Fragment page = screen(activity);
        assertTrue(String.valueOf(page), page instanceof WebViewScreen);
        WebView web = findWebView(activity);
        // The website row must load in an in-app WebView rather than start another app.
        assertEquals("http://127.0.0.1:8080/", shadowOf(web).getLastLoadedUrl());

        // Back closes the page and tells the flows to show again.
        activity.onBackPressed();
        idle(300);
        assertTrue(screen(activity) instanceof AboutScreen);

        // Privacy policy, with its title.
        tap(activity, 1, 1);
        web = findWebView(activity);
        assertEquals("https://app.example/privacy", shadowOf(web).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.privacy_policy), activity.getSupportActionBar().getTitle().toString());

        // Store pages and other schemes leave the app.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=x");
        assertEquals("https://play.google.com/store/apps/details?id=x", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5551234");
        assertEquals("tel:5551234", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("https://app.example/privacy", shadowOf(web).getLastLoadedUrl());
    }

    private static WebView findWebView(TransitActivity activity) {
        // Assumes the WebView is the container's first child; any other view there causes a
        // ClassCastException.
        android.view.ViewGroup container = (android.view.ViewGroup) activity.findViewById(R.id.webview_container);
        return (WebView) container.getChildAt(0);
    }
}
