package org.garvelia.overlay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AccountLinkActivity extends Activity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent startIntent = getIntent();
		Uri uri = startIntent == null ? null : getIntent().getData();
		String code = null;
		String state = null;
		// A malformed URI can make query parsing throw; the catch clears both values so nothing is
		// forwarded.
		try {
			if (uri != null && "garvelia-overlay".equals(uri.getScheme())
					&& "link".equals(uri.getHost())) {
				code = uri.getQueryParameter("code");
				state = uri.getQueryParameter("state");
			}
		} catch (RuntimeException e) {
			code = null;
			state = null;
		}
		if (code != null && state != null) {
			// Together, CLEAR_TOP and SINGLE_TOP bring an existing SettingsActivity to the front
			// with this intent, rather than stacking a new copy.
			startActivity(new Intent(this, SettingsActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("org.garvelia.overlay.LINK_CODE", code)
					.putExtra("org.garvelia.overlay.LINK_STATE", state));
		}
		finish();
	}

}
