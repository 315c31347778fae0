/*
 * Sends an incoming link back to the app that sent it, or to a browser when no sender can be
 * confirmed. onCreate asks getReferrerPackage for the sender. A package name or "" goes to
 * openInPackage, where "" falls through to openInBrowser. For null, Links.rewrite is tried on the
 * URL first and the result goes to openInBrowser. openInBrowser tries the resolved default
 * browser, then any app in the browser category, then shows a toast. isHostVerified and
 * openLinkSettings are separate helpers for checking and changing this app's link handling.
 */
package org.garvelia.overlay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Locale;

import unnamed.Links;
import unnamed.OverlaySupport;
import unnamed.PackagePredicate;

/**
 * Opens incoming Bannergress links in the app that sent them, or else in
 * a browser.
 */
public class BannergressLinkActivity extends Activity {

	public static final int NONE = 0;

	/**
	 * Whether links to the given host open in this app: below API 31
	 * always, else only when link handling is allowed and the host is
	 * selected or verified.
	 */
	public static boolean isHostVerified(Context context, String host) {
		// Per-user domain verification state exists only from API 31, so older systems are treated
		// as allowed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return true;
		}
		try {
			DomainVerificationManager manager =
					context.getSystemService(DomainVerificationManager.class);
			if (manager == null) {
				return false;
			}
			DomainVerificationUserState state =
					manager.getDomainVerificationUserState(context.getPackageName());
			if (state == null || !state.isLinkHandlingAllowed()) {
				return false;
			}
			// A host missing from the map counts as not verified, and so does any state other than
			// selected or verified.
			Integer hostState = state.getHostToStateMap().get(host);
			return hostState != null && (hostState == DomainVerificationUserState.DOMAIN_STATE_SELECTED
					|| hostState == DomainVerificationUserState.DOMAIN_STATE_VERIFIED);
		} catch (PackageManager.NameNotFoundException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Opens the URL in the given app, falling back to the browser.
	 */
	public static void openInPackage(Activity context, Uri uri, String packageName) {
		// An empty name, or this app's own package, skips straight to the browser so the link is
		// not handed back to this app.
		if (packageName != null && !packageName.isEmpty()
				&& !packageName.equals(context.getPackageName())) {
			try {
				// If the named app has no activity for this URL, startActivity throws and the
				// browser path below is used instead.
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri)
						.addCategory(Intent.CATEGORY_BROWSABLE)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.setPackage(packageName));
				return;
			} catch (ActivityNotFoundException | SecurityException e) {
				// Fall back to the browser
			}
		}
		openInBrowser(context, uri);
	}

	/**
	 * Opens the URL in the default browser, else in any browser app.
	 */
	public static void openInBrowser(Activity context, Uri uri) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri)
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String packageName = null;
		try {
			// A generic https address is resolved instead of the incoming URL, because the
			// incoming URL would also match its own link handlers, such as this app.
			Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
					.addCategory(Intent.CATEGORY_BROWSABLE);
			ResolveInfo resolved = context.getPackageManager().resolveActivity(
					probe, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolved != null && resolved.activityInfo != null) {
				packageName = resolved.activityInfo.packageName;
			}
			// "android" is the package of the system chooser, which is returned when no default is
			// set. Neither that nor this app counts as a browser.
			if (packageName != null && (packageName.equals("android")
					|| packageName.equals(context.getPackageName()))) {
				packageName = null;
			}
		} catch (RuntimeException e) {
			packageName = null;
		}
		if (packageName != null) {
			try {
				context.startActivity(new Intent(browserIntent).setPackage(packageName));
				return;
			} catch (ActivityNotFoundException | SecurityException e) {
				// Try any browser app
			}
		}
		try {
			// The selector limits the target to browser-category apps, while the copied intent
			// still carries the URL, flags and category.
			Intent selectorIntent = new Intent(browserIntent);
			selectorIntent.setSelector(Intent.makeMainSelectorActivity(
					Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER).getSelector());
			context.startActivity(selectorIntent);
		} catch (ActivityNotFoundException | SecurityException e) {
			// Reached only when both the specific browser and the browser-category attempt found
			// no activity.
			Toast.makeText(OverlaySupport.displayContext(context.getApplicationContext()), R.string.links_no_browser, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Opens the system's link-handling settings for this app, else its
	 * app details.
	 */
	public static void openLinkSettings(Context context) {
		// The package: URI names this app for either settings screen.
		Uri uri = Uri.parse("package:" + context.getPackageName());
		// The open-by-default settings action exists only from API 31; older systems go straight
		// to the app details.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			try {
				context.startActivity(new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, uri));
				return;
			} catch (ActivityNotFoundException | SecurityException e) {
				// Fall back to the app details
			}
		}
		try {
			context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
		} catch (ActivityNotFoundException | SecurityException e) {
			Toast.makeText(context, R.string.links_settings_missing, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the package name of the app that sent the link: the referrer
	 * app if it passes the check, else the app named in the browser's
	 * application id extra if it passes. Returns "" when the link came
	 * from a web page, else null.
	 */
	public static String getReferrerPackage(Activity context) {
		Intent startIntent = context.getIntent();
		String extra = null;
		try {
			extra = startIntent == null ? null
					: startIntent.getStringExtra("com.android.browser.application_id");
		} catch (RuntimeException e) {
			extra = null;
		}
		String reported = null;
		try {
			Uri referrer = context.getReferrer();
			reported = referrer == null ? null : referrer.toString();
		} catch (RuntimeException e) {
			reported = null;
		}

		String ownPackage = context.getPackageName();
		PackagePredicate visibility = new PackagePredicate(context);

		boolean httpUrl = false;
		String referrerPackage = null;
		if (reported != null) {
			String urlLower = reported.trim().toLowerCase(Locale.ROOT);
			if (urlLower.startsWith("http://") || urlLower.startsWith("https://")) {
				httpUrl = true;
			} else if (urlLower.startsWith("android-app://")) {
				// android-app://<package>/<scheme>/...
				String rest = reported.trim().substring("android-app://".length());
				int slash = rest.indexOf('/');
				// With no slash, the whole remainder after the scheme is the package name.
				referrerPackage = slash < 0 ? rest : rest.substring(0, slash);
				String remainder = slash < 0 ? "" : rest.substring(slash + 1)
						.toLowerCase(Locale.ROOT);
				if (remainder.startsWith("http/") || remainder.startsWith("https/")) {
					httpUrl = true;
				}
			}
		}

		// Check the referrer app
		boolean viaReferrer = false;
		// This app's own package is never accepted as the sender, and an exception from the
		// predicate counts as a failed check.
		if (referrerPackage != null && !referrerPackage.isEmpty()
				&& !referrerPackage.equals(ownPackage)) {
			try {
				viaReferrer = visibility.test(referrerPackage);
			} catch (RuntimeException e) {
				viaReferrer = false;
			}
		}

		if (viaReferrer) {
			return referrerPackage;
		}
		boolean viaExtra = false;
		if (extra != null && !extra.isEmpty() && !extra.equals(ownPackage)) {
			try {
				viaExtra = visibility.test(extra);
			} catch (RuntimeException e) {
				viaExtra = false;
			}
		}
		if (viaExtra) {
			return extra;
		}
		// No checked app: "" for a link from a web page, else null
		return httpUrl ? "" : null;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent startIntent = getIntent();
			// The data string may be null; the referrer lookup still runs, but nothing is opened
			// then.
			String original = startIntent == null ? null : getIntent().getDataString();
			String referrer = getReferrerPackage(this);
			if (referrer != null) {
				if (original != null) {
					openInPackage(this, Uri.parse(original), referrer);
				}
			} else {
				// Prefer the rewritten link, if there is one
				String resolved = Links.rewrite(original);
				if (resolved != null) {
					original = resolved;
				}
				if (original != null) {
					openInBrowser(this, Uri.parse(original));
				}
			}
		} catch (RuntimeException e) {
			Toast.makeText(OverlaySupport.displayContext(getApplicationContext()), R.string.links_no_browser, Toast.LENGTH_LONG)
					.show();
		}
		// Runs after either branch and after the error toast, so this activity never stays on
		// screen.
		finish();
	}

}
