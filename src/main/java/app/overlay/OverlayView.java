/*
 * Builds a floating overlay card with a mission counter and minus, plus and next buttons, inflated
 * from a layout into this FrameLayout. The constructor captures the base text sizes and heights
 * and creates the window parameters. It then arranges the card from saved preferences, registers
 * with StateStore, wires the buttons and touch handling, shows the current state and queues a
 * banner load. applyPreferences rebuilds the arrangement only when the saved settings change, and
 * resizes the window if it is attached. updateState maps a MissionState onto the counter text, the
 * button labels and their enabled flags.
 */
package app.overlay;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.preference.PreferenceManager;

import org.garvelia.overlay.OverlayService;
import org.garvelia.overlay.R;
import org.garvelia.overlay.api.Banner;

public final class OverlayView extends FrameLayout {

    /**
     * A single worker thread runs submitted tasks one at a time off the main thread; being static,
     * it is shared by every OverlayView.
     */
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(1);

    public final Button minusButton;
    public final Button plusButton;
    public final Button nextButton;
    public final LinearLayout cardContent;
    public final TextView counterText;
    public final ListenerCallback stateListener;

    // Text-sized controls captured once from the inflated layout; the resize
    // applies a persisted scale factor on top of these values
    public final float buttonTextSize;
    public final float counterTextSize;
    public final int buttonMinHeight;

    /**
     * An overlay window that wraps its content and is opaque, with no alpha channel. Because it is
     * not focusable and not touch modal, key input and touches outside the card reach the windows
     * behind it.
     */
    public final WindowManager.LayoutParams layoutParams;

    // Signature of the applied card settings; unchanged settings skip the rebuild
    public String layoutSignature;

    public OverlayView(OverlayService service, String sourceName) {
        super(service);

        // Attaching to this view puts the layout's children inside the card, and this must happen
        // before the findViewById calls below.
        service.getSystemService(LayoutInflater.class)
                .inflate(R.layout.activity_overlay, this, true);
        counterText = findViewById(R.id.textMission);
        minusButton = findViewById(R.id.buttonMinus);
        nextButton = findViewById(R.id.buttonNext);
        plusButton = findViewById(R.id.buttonPlus);
        cardContent = findViewById(R.id.cardContent);

        // These base sizes are read before applyPreferences runs, which scales from them; reading
        // the already-scaled sizes would compound the factor on every rebuild.
        buttonTextSize = nextButton.getTextSize();
        counterTextSize = counterText.getTextSize();
        buttonMinHeight = nextButton.getMinHeight();

        layoutParams = new WindowManager.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.RGB_888
        );
        // START | TOP makes the window's x and y offsets count from the screen's top-left corner.
        layoutParams.gravity = Gravity.START | Gravity.TOP;

        // layoutSignature is still null here, so this first call always rebuilds. The view is not
        // yet attached, so no window update is attempted.
        applyPreferences(service.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(service), Context.MODE_PRIVATE));

        final var listener = new ListenerCallback(this, 0);
        StateStore.addListener(listener);
        stateListener = listener;
        minusButton.setOnClickListener(new NavigationClickListener(0));
        plusButton.setOnClickListener(new NavigationClickListener(1));
        nextButton.setOnClickListener(new ActionClickListener(this, 0));
        setOnTouchListener(new DragTouchListener(this));

        // Show the current state right away
        updateState(StateStore.state);

        // The banner is loaded off the main thread
        EXECUTOR.submit(new BannerLoadTask(0, sourceName, service));
    }

    /**
     * Reads the card layout, size and items, using the defaults two_rows, 1.0 and
     * CardItems.defaultValue, and rebuilds the card only when their combination differs from the
     * last one applied.
     */
    public final void applyPreferences(SharedPreferences preferences) {
        final var context = getContext();
        final var layout = preferences.getString(context.getString(R.string.card_layout),
                "two_rows");
        final var size = preferences.getString(context.getString(R.string.card_size),
                "1.0");
        final var items = preferences.getString(context.getString(R.string.card_items),
                CardItems.defaultValue);

        // For example, "wide|1.5|" followed by the items string; any change to one of the three
        // values produces a different signature.
        final var signature = layout + "|" + size + "|" + items;
        if (signature.equals(layoutSignature)) {
            return;
        }
        layoutSignature = signature;

        float scale;
        try {
            // A size string that does not parse, such as "big", falls back to a scale of 1.0.
            scale = Float.parseFloat(size);
        } catch (NumberFormatException ignored) {
            scale = 1.0f;
        }
        float density = getResources().getDisplayMetrics().density;

        // Detach everything first, then rebuild from scratch
        for (View view : new View[]{minusButton, counterText, plusButton, nextButton}) {
            // A previous rebuild may have put these views inside a row LinearLayout rather than
            // directly in cardContent. They must leave their old parent before being added again,
            // because addView rejects a child that already has a parent.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        cardContent.removeAllViews();

        // The scaled height is set as both the TextView minimum and the View minimum, so neither
        // bound stays at the old value; a base of 48 px at scale 1.5 gives 72.
        for (Button button : new Button[]{minusButton, plusButton, nextButton}) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize * scale);
            float height = buttonMinHeight * scale;
            button.setMinHeight(Math.round(height));
            button.setMinimumHeight(Math.round(height));
        }
        counterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, counterTextSize * scale);
        counterText.setGravity(Gravity.CENTER);

        var views = new ArrayList<View>();
        // Any item name other than minus, plus or counter selects the next button.
        for (String item : CardItems.parse(items)) {
            views.add(switch (item) {
                case "minus" -> minusButton;
                case "plus" -> plusButton;
                case "counter" -> counterText;
                default -> nextButton;
            });
        }

        // Fixed column width for single-column placement, scaled
        int compact = Math.round(100 * density * scale);
        switch (layout) {
            // Each view is added directly to cardContent at the compact width.
            case "tall" -> {
                for (View view : views) {
                    cardContent.addView(view, new LinearLayout.LayoutParams(compact, WRAP_CONTENT));
                }
            }
            // All views share one horizontal row. The counter is 60 dp, the next button 90 dp and
            // the other buttons 40 dp, each times the scale; at a density of 2 and a scale of 1
            // that is 120, 180 and 80 px.
            case "wide" -> {
                var row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                for (View view : views) {
                    int width = view == counterText ? Math.round(60 * density * scale)
                            : view == nextButton ? Math.round(90 * density * scale)
                                    : Math.round(40 * density * scale);
                    row.addView(view, new LinearLayout.LayoutParams(width, WRAP_CONTENT));
                }
                cardContent.addView(row);
            }
            // Two rows: all but the last item share a row, the last one spans
            // the full content width below them
            default -> {
                // A lone item gets the compact width instead of spanning the card.
                if (views.size() == 1) {
                    cardContent.addView(views.get(0),
                            new LinearLayout.LayoutParams(compact, WRAP_CONTENT));
                } else {
                    var row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    for (View view : views.subList(0, views.size() - 1)) {
                        int width = view == counterText ? Math.round(60 * density * scale)
                                : view == nextButton ? Math.round(90 * density * scale)
                                        : Math.round(40 * density * scale);
                        row.addView(view, new LinearLayout.LayoutParams(width, WRAP_CONTENT));
                    }
                    cardContent.addView(row);
                    cardContent.addView(views.get(views.size() - 1),
                            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                }
            }
        }

        // The card resizes with its content
        if (isAttachedToWindow()) {
            // Asks the window manager to measure the WRAP_CONTENT window again around the rebuilt
            // content.
            getContext().getSystemService(WindowManager.class)
                    .updateViewLayout(this, layoutParams);
        }
    }

    /**
     * Without a banner, the counter shows the error text if the state is active and an ellipsis
     * otherwise, every button is disabled, and the next button reads as loading.
     */
    public final void updateState(MissionState state) {
        Banner banner = state.banner;
        int missionIndex = state.missionIndex;

        if (banner == null) {
            counterText.setText(state.active
                    ? R.string.overlayError : R.string.overlayEllipsis);
            minusButton.setEnabled(false);
            plusButton.setEnabled(false);
            nextButton.setEnabled(false);
            nextButton.setText(R.string.overlayLoading);
            return;
        }

        int missionCount = banner.missions.size();
        // An index of -1 means no mission has started, so with 5 missions the counter reads "—/5".
        if (missionIndex == -1) {
            counterText.setText("—/" + missionCount);
            nextButton.setText(R.string.overlayStart);
        } else {
            // The index is zero-based: index 2 of 5 shows "3/5" with Next, and index 4 shows "5/5"
            // with Close.
            counterText.setText((missionIndex + 1) + "/" + missionCount);
            nextButton.setText(missionIndex + 1 == missionCount
                    ? R.string.overlayClose : R.string.overlayNext);
        }

        // With 5 missions, index 4 counts as last and disables plus. A banner with no missions and
        // index -1 also counts as last, since -1 >= -1.
        boolean isLastMission = missionIndex >= missionCount - 1;
        // Minus is enabled only after a mission has started, and next stays disabled while the
        // state is advancing.
        minusButton.setEnabled(missionIndex >= 0);
        plusButton.setEnabled(!isLastMission);
        nextButton.setEnabled(!state.advancing);
    }

}
