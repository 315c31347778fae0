/*
 * Runs one of two refresh jobs picked by kind, with its five inputs passed untyped and cast inside
 * run. Kind 0 clears a LinearLayout and adds one row per entry of a mutable item list. Each row
 * has a checkbox that adds or removes the item in a shared enabled set, and up and down buttons
 * that swap the item with its neighbour and then run holder[0] so the rows can be redrawn in the
 * new order. Any other kind sets the enabled state of the needle, interval and step preferences
 * from the always-shown switch and the orientation and needle values.
 */
package app.overlay;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.garvelia.overlay.R;
import org.garvelia.overlay.SettingsActivity;

/**
 * Kind 0 rebuilds the rows of the card-items dialog; any other kind enables the compass
 * preferences from the orientation, always-shown and needle choices.
 */
public final class CardItemsRefresher implements Runnable {
  @Override
  @SuppressWarnings("unchecked")
  public void run() {
    switch (kind) {
      case 0: {
        var fragment = (SettingsActivity.SettingsFragment) first;
        var layout = (LinearLayout) second;
        var items = (List<String>) third;
        var enabled = (Set<String>) fourth;
        var holder = (Runnable[]) fifth;
        // Rows are rebuilt from scratch on each run, so the index each button captured always
        // matches the list order at the time the rows were drawn.
        layout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
          String item = items.get(i);
          // Effectively final copy of i for the lambdas below; each row's buttons act on the
          // position the row had when it was built.
          int index = i;
          LinearLayout row = new LinearLayout(layout.getContext());
          row.setOrientation(LinearLayout.HORIZONTAL);
          row.setGravity(Gravity.CENTER_VERTICAL);
          CheckBox checkBox = new CheckBox(layout.getContext());
          // Any name other than counter, plus and minus, "next" included, gets the next-item
          // label.
          checkBox.setText(switch (item) {
            case "counter" -> R.string.card_item_counter;
            case "plus" -> R.string.card_item_plus;
            case "minus" -> R.string.card_item_minus;
            default -> R.string.card_item_next;
          });
          // The listener writes straight into the shared set, so the set always holds the current
          // checks without any save step here.
          checkBox.setChecked(enabled.contains(item));
          checkBox.setOnCheckedChangeListener((view, checked) -> {
            if (checked) {
              enabled.add(item);
            } else {
              enabled.remove(item);
            }
          });
          row.addView(checkBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1F));
          // Up is disabled on the first row, so index - 1 never goes below 0; holder[0] is run
          // after the swap and must be filled before any button is pressed, or the call throws
          // NullPointerException.
          row.addView(fragment.createButton("↑", index > 0, () -> {
            Collections.swap(items, index, index - 1);
            holder[0].run();
          }));
          // Down is disabled on the last row, so index + 1 stays within the list; with a single
          // item both buttons are off.
          row.addView(fragment.createButton("↓", index < items.size() - 1, () -> {
            Collections.swap(items, index, index + 1);
            holder[0].run();
          }));
          layout.addView(row);
        }
      } break;
      default: {
        var needle = (ListPreference) first;
        var always = (SwitchPreferenceCompat) second;
        var orientation = (ListPreference) third;
        var interval = (Preference) fourth;
        var step = (Preference) fifth;
        // The needle choice matters only with the compass always shown; interval and step only
        // while the heading sensor is in use, as in RouteOverlayView.applySettings.
        needle.setEnabled(always.isChecked());
        // For example, orientation "compass" gives true whatever the switch says, while any other
        // orientation gives true only with always on and the needle set to "heading".
        boolean compassInUse = "compass".equals(orientation.getValue())
            || (always.isChecked() && "heading".equals(needle.getValue()));
        interval.setEnabled(compassInUse);
        step.setEnabled(compassInUse);
      } break;
    }
  }

  /**
   * Untyped inputs whose meaning depends on kind; run casts them, so a wrong type fails with
   * ClassCastException only when run executes.
   */
  public final Object first, second, third, fourth, fifth;
  public final int kind;

  public CardItemsRefresher(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
    this.fifth = fifth;
    this.kind = kind;
  }
}
