/*
 * Builds the app's settings screen. The activity sets its layout, applies the window setup and, on
 * first creation only, installs the nested preference fragment. The fragment inflates the
 * preference XML, optionally rooted at a sub-screen key, and attaches listener and handler objects
 * to individual preferences: permission switches request through the activity's two launchers,
 * color lists get drawn dot icons, and the card-item and layout entries get click handlers. An
 * import-layout string passed as an intent extra opens the import dialog once. The compass-related
 * preferences share one refresher, which runs at creation and is also handed to a single change
 * listener.
 */
package org.garvelia.overlay;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.overlay.ActionClickListener;
import app.overlay.CardItems;
import app.overlay.CardItemsRefresher;
import app.overlay.ResetClickListener;
import overlay.Layouts;
import app.overlay.PermissionRequestListener;
import overlay.PermissionResultHandler;
import app.overlay.PreferenceClickHandler;
import app.overlay.SettingsChangeListener;

import util.Checks;
import util.WindowSetup;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {

  public static final int REQUEST_NONE = 0;
  /**
   * Both launchers are created as field initializers because registerForActivityResult must be
   * called before the activity is started. The fragment reaches them by casting its host activity
   * to SettingsActivity.
   */
  public final ActivityResultLauncher locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new PermissionResultHandler(this, R.string.location_enable));
  public final ActivityResultLauncher notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new PermissionResultHandler(this, R.string.notifications_enable));

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings);
    WindowSetup.apply(this);

    // After a recreation the fragment manager restores the existing fragment itself, so adding one
    // here again would stack a duplicate.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
    }
  }

  public static class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String root) {
      Checks.requireAttached(requireContext());
      PreferenceManager manager = getPreferenceManager();
      if (manager == null) {
        throw new RuntimeException("This should be called after super.onCreate.");
      }
      Context context = requireContext();

      PreferenceScreen preferenceScreen = manager.inflateFromResource(context, org.garvelia.overlay.R.xml.root_preferences, null);

      // When a key is given, only that nested screen is shown; a key naming any other preference
      // type is rejected with an exception.
      if (root != null) {
        Preference preference = preferenceScreen.findPreference(root);
        if (!(preference instanceof PreferenceScreen)) {
          throw new IllegalArgumentException("Preference object with key ".concat(root).concat(" is not a PreferenceScreen"));
        }
        preferenceScreen = (PreferenceScreen) preference;
      }
      setPreferenceScreen(preferenceScreen);

      // Walks the screen that was just set, which is the sub-screen when a root key was given.
      initPreferenceTree(getPreferenceManager().getPreferenceScreen());

      SwitchPreferenceCompat enablePreference = findPreference(getString(R.string.location_enable));
      enablePreference.setOnPreferenceChangeListener(new PermissionRequestListener(this, "android.permission.ACCESS_FINE_LOCATION", a -> ((SettingsActivity) a).locationPermissionLauncher));
      // The switch mirrors the real grant state, and once granted it is disabled, so from here it
      // can only be used to ask. The lambda maps the host activity to its launcher, which requires
      // the host to be a SettingsActivity.
      boolean hasPermission = requireContext().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
      enablePreference.setChecked(hasPermission);
      enablePreference.setEnabled(!hasPermission);

      enablePreference = findPreference(getString(R.string.notifications_enable));
      // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that the switch gets no
      // listener and is shown on and locked.
      if (Build.VERSION.SDK_INT >= 33) {
        enablePreference.setOnPreferenceChangeListener(new PermissionRequestListener(this, "android.permission.POST_NOTIFICATIONS", a -> ((SettingsActivity) a).notificationPermissionLauncher));

        hasPermission = requireContext().checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        enablePreference.setChecked(hasPermission);
        enablePreference.setEnabled(!hasPermission);
      } else {
        enablePreference.setChecked(true);
        enablePreference.setEnabled(false);
      }

      Preference displayTestPreference = findPreference(getString(R.string.notification_progress));
      displayTestPreference.setOnPreferenceClickListener(new SettingsChangeListener(this, "default", 1));
      displayTestPreference = findPreference(getString(R.string.notification_step_in_range));
      displayTestPreference.setOnPreferenceClickListener(new SettingsChangeListener(this, "step", 1));

      // Set list entry icons
      int[] colorPrefKeys = {R.string.route_color_open, R.string.route_color_other, R.string.route_color_done, R.string.route_color_me};
      // Each entry becomes "●  name  value". For example, a name "Red" with value "#FF0000"
      // becomes "●  Red  #FF0000", and the leading bullet is then covered by a 16dp dot of that
      // color. If the value does not parse, the plain text bullet stays.
      for (int prefKey : colorPrefKeys) {
        ListPreference colorPref = findPreference(getString(prefKey));

        CharSequence[] entries = colorPref.getEntries();
        CharSequence[] entryValues = colorPref.getEntryValues();
        CharSequence[] entriesSpan = new CharSequence[entries.length];
        for (int i = 0; i < entries.length; i++) {
          // Circle placeholder, replaced by the color icon if the value parses
          String entry = "●  ";
          entry += entries[i];
          entry += "  ";
          entry += entryValues[i];
          SpannableString span = new SpannableString(entry);
          GradientDrawable icon = createColorDot(16, entryValues[i].toString());
          if (icon != null) {
            // Don't forget to (re)set bounds
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

            // The span covers only index 0, the bullet character, and leaves the name and value as
            // text.
            span.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_CENTER), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          entriesSpan[i] = span;
        }
        colorPref.setEntries(entriesSpan);

        // Set initial current color value left of the preference name
        GradientDrawable icon = createColorDot(24, colorPref.getValue());
        if (icon != null) {
          colorPref.setIcon(icon);
        }

        // The listener receives the preference itself, presumably so the icon can follow later
        // value changes.
        colorPref.setOnPreferenceChangeListener(new SettingsChangeListener(this, colorPref, 2));
      }

      Preference cardItemsPref = findPreference(getString(R.string.card_items));
      // The summary is computed once here from the stored value.
      updateCardItemsSummary(cardItemsPref);
      cardItemsPref.setOnPreferenceClickListener(new PreferenceClickHandler(this, 0));

      Preference exportLayoutPref = findPreference(getString(R.string.layout_export));
      Preference importLayoutPref = findPreference(getString(R.string.layout_import));
      exportLayoutPref.setOnPreferenceClickListener(new PreferenceClickHandler(this, 1));
      importLayoutPref.setOnPreferenceClickListener(new PreferenceClickHandler(this, 2));
      // Layout passed in via intent extra
      String layoutToImport = requireActivity().getIntent().getStringExtra("org.garvelia.overlay.IMPORT_LAYOUT");
      if (layoutToImport != null) {
        // Consume the extra so it is handled only once
        requireActivity().getIntent().removeExtra("org.garvelia.overlay.IMPORT_LAYOUT");
        showLayoutImportDialog(layoutToImport);
      }

      // Bind controls to ensure proper state handling
      ListPreference orientationPref = findPreference(getString(R.string.route_orientation));
      SwitchPreferenceCompat alwaysCompassPref = findPreference(getString(R.string.route_compass_always));
      ListPreference compassNeedlePref = findPreference(getString(R.string.route_compass_needle));
      Preference compassUpdateIntervalPref = findPreference(getString(R.string.route_compass_interval));
      Preference compassUpdateStepPref = findPreference(getString(R.string.route_compass_step));
      // The refresher gets all five compass preferences. Running it once now sets their initial
      // state before any change events arrive.
      CardItemsRefresher compassBind = new CardItemsRefresher(compassNeedlePref, alwaysCompassPref, orientationPref, compassUpdateIntervalPref, compassUpdateStepPref, 1);
      compassBind.run();
      // One listener instance is shared by the orientation, always-compass and needle preferences.
      // The interval and step preferences get no listener here and are only passed to the
      // refresher.
      SettingsChangeListener compassBindListener = new SettingsChangeListener(this, compassBind, 0);
      orientationPref.setOnPreferenceChangeListener(compassBindListener);
      alwaysCompassPref.setOnPreferenceChangeListener(compassBindListener);
      compassNeedlePref.setOnPreferenceChangeListener(compassBindListener);
    }

    /**
     * Recursive depth-first walk. Every preference, including the groups themselves, is updated
     * before that group's children are visited.
     */
    public static void initPreferenceTree(PreferenceGroup group) {
      for (int i = 0; i < group.getPreferenceCount(); i++) {
        Preference preference = group.getPreference(i);

        // Titles may wrap over several lines
        preference.setSingleLineTitle(false);

        if (preference instanceof PreferenceGroup) {
          initPreferenceTree((PreferenceGroup) preference);
        }
      }
    }

    /**
     * Builds a square borderless button of 44dp per side; for example, at density 2.0 that is 88
     * pixels. Both the TextView minimum width and the View minimum width are zeroed so the style's
     * default minimum cannot stretch the button wider than the fixed layout size. Clicks run the
     * given action through an ActionClickListener.
     */
    public final Button createButton(String text, boolean enabled, Runnable action) {
      Context context = requireContext();
      Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
      button.setText(text);
      button.setEnabled(enabled);
      button.setMinWidth(0);
      button.setMinimumWidth(0);
      float density = getResources().getDisplayMetrics().density;
      int keepConstant = Math.round(density * 44.0F);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(keepConstant, keepConstant);
      button.setLayoutParams(params);
      button.setOnClickListener(new ActionClickListener(action, 1));
      return button;
    }

    /**
     * Opens a dialog containing a 3 to 8 line text field. A non-null argument is used as the
     * field's text. With a null argument, the first clipboard item is used only if
     * Layouts.isLayoutText accepts it; otherwise the field stays empty and shows the hint.
     */
    public final void showLayoutImportDialog(String prefill) {
      Context context = requireContext();
      EditText editText = new EditText(context);
      editText.setHint(R.string.layout_import_hint);
      editText.setMinLines(3);
      editText.setMaxLines(8);
      // Without given text, try to prefill with clipboard content
      if (prefill == null) {
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
          CharSequence text = clip.getItemAt(0).coerceToText(context);
          if (text != null && Layouts.isLayoutText(text.toString())) {
            prefill = text.toString();
          }
        }
      }
      if (prefill != null) {
        editText.setText(prefill);
      }
      FrameLayout container = new FrameLayout(context);
      float density = getResources().getDisplayMetrics().density;
      int pad = Math.round(density * 20.0F);
      // Sets 20dp side padding, half of that on top and none at the bottom; for example, at
      // density 3.0 that is 60 pixels on the sides and 30 on top.
      container.setPadding(pad, pad / 2, pad, 0);
      container.addView(editText);
      new AlertDialog.Builder(context)
          .setTitle(R.string.preferences_layout_import)
          .setMessage(R.string.layout_import_confirm)
          .setView(container)
          .setPositiveButton(R.string.layout_import_action, new ResetClickListener(this, editText, 1))
          .setNegativeButton(android.R.string.cancel, null)
          .show();
    }

    /**
     * Returns null when the color string is null or does not parse, and callers then skip the
     * icon. Otherwise it returns a filled circle with a 1.5dp gray outline at alpha 140 of 255.
     * The side length is sizeDp times density, rounded; for example, 16dp at density 2.625 gives
     * 42 pixels.
     */
    public final GradientDrawable createColorDot(int sizeDp, String hex) {
      int color;
      try {
        color = Color.parseColor(hex);
      } catch(IllegalArgumentException e) {
        return null;
      } catch (NullPointerException e2) {
        return null;
      }
      float density = getResources().getDisplayMetrics().density;
      GradientDrawable circle = new GradientDrawable();
      circle.setShape(GradientDrawable.OVAL);
      circle.setColor(color);
      circle.setStroke(Math.round(density * 1.5F), Color.argb(140, 128, 128, 128));
      int size = Math.round(density * sizeDp);
      circle.setSize(size, size);
      return circle;
    }

    /**
     * Reads the stored card-item string, falling back to CardItems.defaultValue, parses it, and
     * maps each token to its label. Any token other than counter, plus or minus is labeled with
     * the "next" string. The labels are joined with ", ", so an empty list gives an empty summary.
     */
    public final void updateCardItemsSummary(Preference pref) {
      Context context = requireContext();
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      String raw = preferences.getString(getString(R.string.card_items), CardItems.defaultValue);
      ArrayList items = CardItems.parse(raw);
      ArrayList<String> names = new ArrayList<>();
      int size = items.size();
      for (int i = 0; i < size; i++) {
        String item = (String) items.get(i);
        names.add(switch (item) {
          case "counter" -> getString(R.string.card_item_counter);
          case "plus" -> getString(R.string.card_item_plus);
          case "minus" -> getString(R.string.card_item_minus);
          default -> getString(R.string.card_item_next);
        });
      }
      pref.setSummary(String.join(", ", names));
    }

    @Override
    public void onStart() {
      super.onStart();
    }
  }
}
