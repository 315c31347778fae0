/*
 * Decides for each field trip link whether to skip it, send it back to its sender or open it in a
 * browser. The decision comes from OverlaySupport.linkAction, which is given the URL, whether a
 * sender was found and OverlayService.state. The activity then closes in all cases.
 */
package org.garvelia.overlay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import unnamed.EnumUnboxing;
import unnamed.OverlaySupport;

/**
 * Handles incoming field trip links: they are skipped, opened in the app
 * that sent them, or opened in a browser.
 */
public class FieldTripLinkActivity extends Activity {

	public static final int NONE = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent startIntent = getIntent();
			String original = startIntent == null ? null : getIntent().getDataString();
			String referrer = BannergressLinkActivity.getReferrerPackage(this);
			int referrerPolicy = OverlaySupport.linkAction(original,
					referrer != null, OverlayService.state);
			if (original != null) {
				// Ordinal 0 skips the link with a toast, 1 returns it to the sender, and any other
				// value opens the browser.
				int referrerAction = EnumUnboxing.ordinal(referrerPolicy);
				if (referrerAction == 0) {
					// The link is skipped
					Toast.makeText(OverlaySupport.displayContext(getApplicationContext()),
							R.string.fieldtrip_skipped, Toast.LENGTH_SHORT).show();
				} else if (referrerAction == 1) {
					// A null or "" referrer falls through to the browser inside openInPackage.
					BannergressLinkActivity.openInPackage(this,
							Uri.parse(original), referrer);
				} else {
					BannergressLinkActivity.openInBrowser(this, Uri.parse(original));
				}
			}
		} catch (RuntimeException e) {
			Toast.makeText(OverlaySupport.displayContext(getApplicationContext()), R.string.links_no_browser, Toast.LENGTH_LONG)
					.show();
		}
		finish();
	}

}
