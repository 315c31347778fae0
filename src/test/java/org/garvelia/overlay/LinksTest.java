/*
 * Checks the activities that receive VIEW links: each is built with a URL and an optional
 * referrer, must finish at once, and the test reads the intent it started. Banner links go back to
 * the referring app when it is installed, else to a browser; field-trip links are dropped while
 * the overlay runs; account links pass their code and state to SettingsActivity. setUp installs a
 * reader package to act as the referring app, and addDefaultBrowser registers a browser for
 * Robolectric to resolve.
 */
package org.garvelia.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * The https form every forwarded banner link is expected to carry.
     */
    static final String BANNER = "https://bannergress.com/banner/park-loop";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installing com.example.reader lets a referrer naming it count as an installed sender.
        PackageInfo reader = new PackageInfo();
        reader.packageName = "com.example.reader";
        shadowOf(app.getPackageManager()).installPackage(reader);
    }

    Activity open(Class<? extends Activity> type, String url, String referrer) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The referrer travels as an android-app Uri naming a package.
        if (referrer != null) intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(referrer));
        Activity activity = Robolectric.buildActivity(type, intent).create().get();
        // Each link activity must finish during create, having nothing to show.
        assertTrue(activity.isFinishing());
        return activity;
    }

    void addDefaultBrowser() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        // Makes com.example.browser the resolved handler for a browsable https VIEW intent, which
        // later tests then expect as the target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")).addCategory(Intent.CATEGORY_BROWSABLE), browser);
    }

    @Test
    public void bannerLinkGoesBackToInstalledSenderElseToBrowsers() {
        Intent sent = shadowOf(open(BannergressLinkActivity.class, BANNER, "android-app://com.example.reader")).getNextStartedActivity();
        assertEquals("com.example.reader", sent.getPackage());
        assertEquals(BANNER, sent.getDataString());

        // a sender that is not installed counts as none: any browser app through the selector
        Intent any = shadowOf(open(BannergressLinkActivity.class, BANNER, "android-app://com.example.gone")).getNextStartedActivity();
        // With no installed sender the link goes out with a selector asking for any app in the
        // browser category, itself carrying no further selector.
        assertTrue(any.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertNull(any.getSelector().getSelector());

        // no browser at all: Robolectric ignores the selector, so this app's own handler is taken out
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, BannergressLinkActivity.class));
        assertNull(shadowOf(open(BannergressLinkActivity.class, BANNER, null)).getNextStartedActivity());
        assertEquals(app.getString(R.string.links_no_browser), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        addDefaultBrowser();
        // An http banner link is forwarded in its https form.
        Intent web = shadowOf(open(BannergressLinkActivity.class, "http://bannergress.com/banner/park-loop", null)).getNextStartedActivity();
        assertEquals("com.example.browser", web.getPackage());
        assertEquals(BANNER, web.getDataString());
    }

    @Test
    public void fieldTripLinkIsSkippedWhileOverlayRunsElseHandedOn() {
        String link = "https://fieldtripwebapp.appspot.com/trip/1";
        // OverlayService.state is static, so it is set to pretend the overlay runs and reset to
        // false before handing on.
        OverlayService.state = true;
        assertNull(shadowOf(open(FieldTripLinkActivity.class, link, "android-app://com.example.reader")).getNextStartedActivity());
        assertEquals(app.getString(R.string.fieldtrip_skipped), ShadowToast.getTextOfLatestToast());
        OverlayService.state = false;
        assertEquals("com.example.reader", shadowOf(open(FieldTripLinkActivity.class, link, "android-app://com.example.reader"))
                .getNextStartedActivity().getPackage());
        addDefaultBrowser();
        assertEquals("com.example.browser", shadowOf(open(FieldTripLinkActivity.class, link, null)).getNextStartedActivity().getPackage());
    }

    @Test
    public void accountLinkOpensSettingsOnlyWithCodeAndState() {
        // Code and state come from the query and travel as extras.
        Intent settings = shadowOf(open(AccountLinkActivity.class, "garvelia-overlay://link?code=c1&state=s1", null)).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("c1", settings.getStringExtra("org.garvelia.overlay.LINK_CODE"));
        assertEquals("s1", settings.getStringExtra("org.garvelia.overlay.LINK_STATE"));
        // A link without state starts nothing.
        assertNull(shadowOf(open(AccountLinkActivity.class, "garvelia-overlay://link?code=c1", null)).getNextStartedActivity());
    }
}
