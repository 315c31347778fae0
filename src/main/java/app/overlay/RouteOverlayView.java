/*
 * Builds a list of route points and a parallel list of edge flags from a MissionState in setState,
 * and redraws them every frame in onDraw inside a translucent overlay window that ignores touches.
 * setState walks the banner's missions in map order: earlier missions as visited, the current
 * mission's located steps, the next mission's first step as an open target, and when
 * showWholeBanner is set, all later steps as "ahead". onDraw eases the map rotation, compass
 * needle, centre and scale toward their targets, and keeps requesting animation frames until they
 * settle. applySettings reads colours and compass options, and turns the rotation-vector sensor on
 * or off through setCompassEnabled.
 */
package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.garvelia.overlay.OverlayService;
import org.garvelia.overlay.R;
import org.garvelia.overlay.api.Banner;
import org.garvelia.overlay.api.Mission;
import org.garvelia.overlay.api.MissionStep;
import org.garvelia.overlay.api.MissionType;
import org.garvelia.overlay.api.POIType;

/**
 * Overlay window that draws the banner's mission route around the current
 * location, with an optional compass.
 *
 * <p>Geographic coordinates are re-projected every frame with a local
 * equirectangular projection around the smoothed view centre.
 */
public final class RouteOverlayView extends View {

	private static final float LABEL_FONT_DP = 9.5F;
	public static final int SHADOW_COLOR = Color.argb(200, 0, 0, 0);

	/**
	 * Display density in pixels per dp; every stroke width, radius, margin and font size is scaled
	 * by it.
	 */
	public final float density;
	public final WindowManager.LayoutParams windowParams;

	/**
	 * The stroke widths passed below are in dp. The outline is wider than the open line, so it
	 * shows as a dark border around open edges only.
	 */
	public final Paint outlinePaint;
	public final Paint openLinePaint;
	public final Paint doneLinePaint;
	public final Paint otherLinePaint;
	public final Paint backgroundPaint = createPaint(SHADOW_COLOR);
	public final Paint markerPaint = createPaint(Color.WHITE);
	public final Paint labelFillPaint = createPaint(Color.TRANSPARENT);
	public final Paint doneFillPaint = createPaint(Color.TRANSPARENT);
	public final Paint mePaint = createPaint(Color.TRANSPARENT);
	public final Paint otherPaint = createPaint(Color.TRANSPARENT);
	public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * When false, setState adds only the current mission and the first step of the next one,
	 * leaving out earlier and later missions.
	 */
	public boolean showWholeBanner = true;

	/**
	 * Last state given to setState; applySettings replays it when showWholeBanner changes.
	 */
	public MissionState overlayState;
	public Banner banner;
	public Location location;
	public int currentIndex;
	/**
	 * Points in drawing order. pointFlags.get(i) says whether a segment is drawn from point i-1 to
	 * point i, so both lists always have the same length and the flag at index 0 is never read.
	 */
	public List<RoutePoint> points = Collections.emptyList();
	public List<Boolean> pointFlags = Collections.emptyList();

	/** Centre latitude of the current (smoothly transitioning) view. */
	public double smoothedLatitude = Double.NaN;

	/** Centre longitude of the current (smoothly transitioning) view. */
	public double smoothedLongitude = Double.NaN;

	/** Eased metres-per-pixel of the current view scale. */
	public double metersPerPixel = Double.NaN;

	/** Rotation of the current view, in degrees. */
	public double mapRotation;

	/** Low-pass smoothed compass heading for the on-screen needle, or NaN. */
	public double smoothedHeading = Double.NaN;

	public final float[] rotationMatrix = new float[9];
	public final float[] orientationValues = new float[9];
	public final float[] gravityValues = new float[3];
	public final HeadingListener headingListener = new HeadingListener(this);

	/**
	 * True when the settings ask for compass-up rotation; onDraw then rotates the map to
	 * smoothedHeadingTarget.
	 */
	public boolean compassOrientation;
	public boolean compassAlways;
	/**
	 * Set only when compassAlways is on and the needle option is "heading"; the needle then shows
	 * the smoothed heading instead of north.
	 */
	public boolean needleHeading;
	public boolean sensorRegistered;
	public long compassInterval = 1000L;
	public double rawHeading = Double.NaN;

	/** Raw heading plus the state's rotation offset, normalised to degrees; NaN when unknown. */
	public double smoothedHeadingTarget = Double.NaN;

	/**
	 * Listener that detach removes from StateStore.
	 */
	public ListenerCallback settings;
	public long lastFrameTime;
	public final float statusBarHeight;

	public static Paint createPaint(int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	/**
	 * Sizes the overlay to the screen width minus sideBarWidth (at least 1 px) and a quarter of
	 * the screen height, placed at the top right of the side bar. The not-focusable and
	 * not-touchable flags let input pass through to the apps below.
	 */
	public RouteOverlayView(OverlayService service, int sideBarWidth) {
		super(service);
		this.density = service.getResources().getDisplayMetrics().density;
		this.outlinePaint = createStrokePaint(SHADOW_COLOR, 6.5F);
		this.openLinePaint = createStrokePaint(Color.TRANSPARENT, 3.5F);
		this.doneLinePaint = createStrokePaint(Color.TRANSPARENT, 3.0F);
		this.otherLinePaint = createStrokePaint(Color.TRANSPARENT, 2.5F);
		this.textPaint.setFakeBoldText(true);
		this.textPaint.setTextAlign(Paint.Align.CENTER);

		Resources res = service.getResources();
		// Reads the platform's status bar height resource if it exists, otherwise uses 24 dp.
		// onDraw uses it to keep content out of the part of the window the status bar covers.
		int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
		this.statusBarHeight = statusBarId > 0
			? res.getDimensionPixelSize(statusBarId) : 24F * density;

		DisplayMetrics metrics = service.getResources().getDisplayMetrics();
		this.windowParams = new WindowManager.LayoutParams(
			Math.max(metrics.widthPixels - sideBarWidth, 1),
			(int)(service.getResources().getDisplayMetrics().heightPixels * 0.25F),
			WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
			PixelFormat.TRANSLUCENT
		);
		this.windowParams.gravity = Gravity.TOP | Gravity.START;
		this.windowParams.x = sideBarWidth;
		this.windowParams.alpha = 0.8F;
	}

	public final Paint createStrokePaint(int color, float widthDp) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStrokeWidth(widthDp * density);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		return paint;
	}

	/**
	 * Each colour preference falls back to its default when it is missing or not parseable, so a
	 * bad stored value never throws out of this method.
	 */
	public final void applySettings(SharedPreferences prefs) {
		Context context = getContext();
		String rawOpen = prefs.getString(context.getString(R.string.route_color_open), "#FFEA00");
		int openColor;
		try {
			openColor = Color.parseColor(rawOpen);
		} catch (IllegalArgumentException | NullPointerException error) {
			openColor = Color.parseColor("#FFEA00");
		}
		String rawDone = prefs.getString(context.getString(R.string.route_color_done), "#969696");
		int doneColor;
		try {
			doneColor = Color.parseColor(rawDone);
		} catch (IllegalArgumentException | NullPointerException error) {
			doneColor = Color.parseColor("#969696");
		}
		String rawMe = prefs.getString(context.getString(R.string.route_color_me), "#00E5FF");
		int meColor;
		try {
			meColor = Color.parseColor(rawMe);
		} catch (IllegalArgumentException | NullPointerException error) {
			meColor = Color.parseColor("#00E5FF");
		}
		String rawOther = prefs.getString(context.getString(R.string.route_color_other), "#FFFFFF");
		int otherColor;
		try {
			otherColor = Color.parseColor(rawOther);
		} catch (IllegalArgumentException | NullPointerException error) {
			otherColor = Color.parseColor("#FFFFFF");
		}
		otherPaint.setColor(otherColor);
		otherLinePaint.setColor(otherColor);
		// Visited segments and dots share the done colour with alpha forced to 170, whatever alpha
		// the stored colour had.
		int doneTransparent = Color.argb(
			170,
			Color.red(doneColor),
			Color.green(doneColor),
			Color.blue(doneColor)
		);
		labelFillPaint.setColor(openColor);
		openLinePaint.setColor(openColor);
		doneFillPaint.setColor(doneTransparent);
		doneLinePaint.setColor(doneTransparent);
		mePaint.setColor(meColor);
		// Picks black label text on light open colours and white on dark ones, so labels stay
		// readable on the open fill; for example #FFEA00 gives black.
		int labelTextColor = Color.luminance(openColor) > 0.4F ? Color.BLACK : Color.WHITE;
		textPaint.setColor(labelTextColor);
		invalidate();

		Context compassContext = getContext();
		String orientation = prefs.getString(
			compassContext.getString(R.string.route_orientation),
			"north"
		);
		// Any orientation value other than "compass" keeps the map north-up.
		compassOrientation = "compass".equals(orientation);
		String interval = prefs.getString(
			compassContext.getString(R.string.route_compass_interval),
			String.valueOf(1000L)
		);
		// A non-numeric interval falls back to 1000 ms.
		try {
			compassInterval = Long.parseLong(interval);
		} catch (NumberFormatException error) {
			compassInterval = 1000L;
		}
		compassAlways = prefs.getBoolean(compassContext
			.getString(R.string.route_compass_always), false);
		needleHeading = compassAlways && "heading".equals(prefs.getString(
			compassContext.getString(R.string.route_compass_needle),
			"north"
		));
		// The sensor is needed only when the map rotates or the needle shows the heading; an
		// always-on compass that points north needs no readings.
		setCompassEnabled(compassOrientation || needleHeading);
		boolean whole = prefs.getBoolean(compassContext
			.getString(R.string.route_show_whole_banner), true);
		// The point list depends on this flag, so a change rebuilds it from the saved state, if
		// there is one.
		if (whole != showWholeBanner) {
			showWholeBanner = whole;
			if (overlayState != null) {
				setState(overlayState);
			}
		}
		invalidate();
	}

	/**
	 * Rebuilds points and pointFlags from scratch on every call. Missions are taken in the
	 * iteration order of the banner's missions map, and missionIndex is clamped at 0, so a
	 * negative index behaves as the first mission with nothing marked done.
	 */
	public final void setState(MissionState state) {
		this.overlayState = state;
		int bannerIndex = state.version;
		int missionIndex = state.missionIndex;
		Banner latestBanner = state.banner;
		// A new state version recomputes the heading target and asks for another frame so the
		// rotation eases toward it.
		if (bannerIndex != currentIndex) {
			currentIndex = bannerIndex;
			updateHeading();
			postInvalidateOnAnimation();
		}
		location = state.location;

		ArrayList<RoutePoint> built = new ArrayList<>();
		ArrayList<Boolean> flags = new ArrayList<>();
		if (latestBanner != null) {
			ArrayList<Mission> ordered = new ArrayList<>(latestBanner.missions.values());
			int current = Math.max(missionIndex, 0);
			// Missions before the current one are added as visited.
			if (showWholeBanner) {
				for (int i = 0; i < Math.min(current, ordered.size()); i++)
					addMissionPoints(built, flags, ordered, i, true, false);
			}

			if (current < ordered.size()) {
				Mission activeMission = ordered.get(current);
				// Any mission type except anyOrder links its steps in sequence. An anyOrder
				// mission gets unconnected markers.
				boolean inOrder = activeMission.type != MissionType.anyOrder;
				List<MissionStep> steps = activeMission.steps != null
					? activeMission.steps : Collections.<MissionStep>emptyList();
				boolean first = true;
				for (int i = 0; i < steps.size(); i++) {
					MissionStep step = steps.get(i);
					if (!hasLocation(step)) continue;
					// Steps count as done only when the state's missionIndex really is this
					// mission; with a negative index, current is 0 but nothing is done.
					boolean done = missionIndex == current && state.visitedSteps.contains(i);
					// Only the first located step can link back to the previous mission's last
					// point, and only when both missions are ordered and points already exist.
					boolean edge = first
						? isOrderedAfterPrevious(built, ordered, current)
						: inOrder;
					flags.add(edge);
					built.add(new RoutePoint(step.poi.latitude.doubleValue(),
						step.poi.longitude.doubleValue(), stepLabel(current, i), done, false));
					first = false;
				}
			}

			// The mission after the current one adds its first located step as an open target even
			// when showWholeBanner is off.
			int coherentIndex = current + 1;
			if (coherentIndex < ordered.size()) {
				Mission coherent = ordered.get(coherentIndex);
				int firstCoherent = -1;
				if (coherent.steps != null) for (int i = 0; i < coherent.steps.size(); i++) {
					MissionStep step = coherent.steps.get(i);
					if (hasLocation(step)) {
						firstCoherent = i;
						String label = stepLabel(coherentIndex, i);
						RoutePoint previous = built.isEmpty() ? null : built.get(built.size() - 1);
						// If that first step lies within 5.0 of the last built point, it is merged
						// into it instead of added: the labels are joined, for example "2d/3a",
						// and the earlier point's visited state is kept.
						if (previous != null && GeoDistance.haversine(previous.latitude, previous.longitude,
								step.poi.latitude, step.poi.longitude) < 5.0) {
							built.set(built.size() - 1, new RoutePoint(previous.latitude,
								previous.longitude, previous.label + "/" + label, previous.visited, false));
						} else {
							// A new point is linked to the previous one whenever one exists,
							// whatever either mission's type.
							flags.add(!built.isEmpty());
							built.add(new RoutePoint(step.poi.latitude.doubleValue(),
								step.poi.longitude.doubleValue(), label, false, false));
						}
						break;
					}
				}
				// The remaining steps of the next mission and every later mission are added as
				// ahead points, drawn as small dots with thin lines.
				if (showWholeBanner) {
					if (firstCoherent >= 0) for (int i = firstCoherent + 1; i < coherent.steps.size(); i++) {
						MissionStep step = coherent.steps.get(i);
						if (hasLocation(step)) {
							flags.add(coherent.type != MissionType.anyOrder && !built.isEmpty());
							built.add(new RoutePoint(step.poi.latitude.doubleValue(),
								step.poi.longitude.doubleValue(), stepLabel(coherentIndex, i), false, true));
						}
					}
					for (int m = coherentIndex + 1; m < ordered.size(); m++)
						addMissionPoints(built, flags, ordered, m, false, true);
				}
			}
		}

		// A different banner object resets the scale to NaN, so onDraw jumps straight to the new
		// view instead of easing from the old route.
		if (latestBanner != this.banner) {
			this.banner = latestBanner;
			this.metersPerPixel = Double.NaN;
		}
		this.points = built;
		this.pointFlags = flags;
		// Hides the overlay window when no step has a usable location.
		setVisibility(built.isEmpty() ? GONE : VISIBLE);
		invalidate();
	}

	/**
	 * Appends every located step of one mission with the given visited and ahead flags. The first
	 * step links to the previous mission through isOrderedAfterPrevious, and later steps link only
	 * if this mission is ordered.
	 */
	public static void addMissionPoints(ArrayList<RoutePoint> built, ArrayList<Boolean> flags,
										ArrayList<Mission> missions,
										int missionIndex, boolean visited, boolean ahead) {
		Mission mission = missions.get(missionIndex);
		if (mission.steps == null) return;
		boolean first = true;
		for (int stepIndex = 0; stepIndex < mission.steps.size(); stepIndex++) {
			MissionStep step = mission.steps.get(stepIndex);
			if (!hasLocation(step)) continue;
			flags.add(first ? isOrderedAfterPrevious(built, missions, missionIndex)
				: mission.type != MissionType.anyOrder);
			built.add(new RoutePoint(step.poi.latitude.doubleValue(), step.poi.longitude.doubleValue(),
				stepLabel(missionIndex, stepIndex), visited, ahead));
			first = false;
		}
	}

	/**
	 * A step is drawn only when it has a POI that is not unavailable and has both coordinates.
	 */
	public static boolean hasLocation(MissionStep step) {
		return step.poi != null && step.poi.type != POIType.unavailable
			&& step.poi.latitude != null && step.poi.longitude != null;
	}

	/**
	 * A mission's first step is linked to the point before it only when points exist, this is not
	 * the first mission, and neither it nor the previous mission is anyOrder.
	 */
	public static boolean isOrderedAfterPrevious(ArrayList<RoutePoint> built, ArrayList<Mission> missions,
												 int missionIndex) {
		return !built.isEmpty() && missionIndex > 0
			&& missions.get(missionIndex).type != MissionType.anyOrder
			&& missions.get(missionIndex - 1).type != MissionType.anyOrder;
	}

	/**
	 * Labels are the 1-based mission number plus a letter for the first 26 steps, then "." and the
	 * 1-based step number: mission 2 step 3 gives "3d", and mission 0 step 26 gives "1.27".
	 */
	public static String stepLabel(int missionIndex, int stepIndex) {
		String token = stepIndex < 26 ? String.valueOf((char)('a' + stepIndex))
			: "." + (stepIndex + 1);
		return (missionIndex + 1) + token;
	}

	/**
	 * Converts degree differences from the smoothed centre into metres using a 6.371E06 m Earth
	 * radius, then into pixels. For example, 0.001° north is about 111 m, which is 111 px above
	 * the centre at 1 m/px.
	 */
	public final float[] toScreen(double latitude, double longitude) {
		double metresEast = Math.toRadians(longitude - smoothedLongitude) * 6.371E06;
		double metresNorth = Math.toRadians(latitude - smoothedLatitude) * 6.371E06;
		// Longitude metres shrink with the cosine of the centre latitude; at 60° a degree of
		// longitude gives half the east-west distance it gives at the equator.
		metresEast *= Math.cos(Math.toRadians(smoothedLatitude));
		double[] rotated = rotateOffset(metresEast, metresNorth);
		float x = getWidth() / 2F + (float)(rotated[0] / metersPerPixel);
		// Subtracts because screen y grows downward while north offsets are positive.
		float y = getHeight() / 2F - (float)(rotated[1] / metersPerPixel);
		return new float[]{x, y};
	}

	/**
	 * Stops sensor updates and settings callbacks before taking the view out of the window
	 * manager.
	 */
	public final void detach() {
		setCompassEnabled(false);
		StateStore.removeListener(settings);
		getContext().getSystemService(WindowManager.class).removeView(this);
	}

	/**
	 * Rotates an east/north offset counter-clockwise by mapRotation degrees. With mapRotation 90,
	 * a point 100 m east becomes (0, 100), straight up, so the heading points to the top of the
	 * screen.
	 */
	public final double[] rotateOffset(double eastMetres, double northMetres) {
		if (mapRotation == 0.0) return new double[]{eastMetres, northMetres};
		double radians = Math.toRadians(mapRotation);
		double cosine = Math.cos(radians);
		double sine = Math.sin(radians);
		return new double[]{
			eastMetres * cosine - northMetres * sine,
			eastMetres * sine + northMetres * cosine
		};
	}

	/**
	 * Adds currentIndex to the raw heading and wraps the sum into [0, 360): raw 350 with index 20
	 * gives 10, and raw -10 with index 0 gives 350.
	 */
	public final void updateHeading() {
		smoothedHeadingTarget = Double.isNaN(rawHeading) ? Double.NaN
			: ((rawHeading + currentIndex) % 360.0 + 360.0) % 360.0;
	}

	/**
	 * Registers at most once and only when a rotation-vector sensor exists; registerListener's
	 * result records whether it worked. Readings are cleared both ways so a stale heading is never
	 * used.
	 */
	public final void setCompassEnabled(boolean enabled) {
		SensorManager sensors = getContext().getSystemService(SensorManager.class);
		Sensor rotation = sensors == null ? null
			: sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		HeadingListener listener = headingListener;
		if (enabled && !sensorRegistered && rotation != null) {
			rawHeading = Double.NaN;
			smoothedHeadingTarget = Double.NaN;
			sensorRegistered = sensors.registerListener(
				listener, rotation, SensorManager.SENSOR_DELAY_UI
			);
		} else if (!enabled && sensorRegistered) {
			sensors.unregisterListener(listener);
			sensorRegistered = false;
			rawHeading = Double.NaN;
			smoothedHeadingTarget = Double.NaN;
			smoothedHeading = Double.NaN;
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn, and no further frames are requested, while there are no points.
		if (points.isEmpty()) return;

		// North-up until a compass reading is available.
		double targetRotation = compassOrientation && !Double.isNaN(smoothedHeadingTarget)
			? smoothedHeadingTarget : 0.0;
		// Wraps the difference into [-180, 180) so rotation takes the shorter way: target 10 from
		// 350 gives +20, and 20% of it moves the map to 354.
		double rotationDiff = ((targetRotation - mapRotation) % 360.0 + 540.0) % 360.0 - 180.0;
		boolean rotating;
		// Snaps to the target under 0.3° so easing ends instead of chasing ever smaller steps.
		if (Math.abs(rotationDiff) < 0.3) {
			mapRotation = targetRotation;
			rotating = false;
		} else {
			mapRotation = ((mapRotation + rotationDiff * 0.2) % 360.0 + 360.0) % 360.0;
			rotating = true;
		}
		boolean needleRotating = false;
		// The needle uses the same wrap and 20% easing as the map rotation, but starts directly at
		// the target on its first reading.
		if (!Double.isNaN(smoothedHeadingTarget)) {
			if (Double.isNaN(smoothedHeading)) {
				smoothedHeading = smoothedHeadingTarget;
			} else {
				double diff = ((smoothedHeadingTarget - smoothedHeading) % 360.0 + 540.0) % 360.0 - 180.0;
				if (Math.abs(diff) < 0.3) {
					smoothedHeading = smoothedHeadingTarget;
				} else {
					smoothedHeading =
						((smoothedHeading + diff * 0.2) % 360.0 + 360.0) % 360.0;
					needleRotating = true;
				}
			}
		}

		// Without a location, centre on the first open step.
		double anchorLatitude;
		double anchorLongitude;
		if (location == null) {
			// Falls back to the first point when every point is visited or ahead.
			RoutePoint actionable = points.get(0);
			for (RoutePoint candidate : points)
				if (!candidate.visited && !candidate.ahead) { actionable = candidate; break; }
			anchorLatitude = actionable.latitude;
			anchorLongitude = actionable.longitude;
		} else {
			anchorLatitude = location.getLatitude();
			anchorLongitude = location.getLongitude();
		}

		// Offsets are taken from the target anchor instead of the smoothed centre, so the zoom
		// fits the final view and not the current one.
		double longitudeScale = Math.cos(Math.toRadians(anchorLatitude));
		List<double[]> pending = new ArrayList<>();
		for (RoutePoint point : points)
			if (!point.visited && !point.ahead)
				pending.add(rotateOffset(
					Math.toRadians(point.longitude - anchorLongitude) * 6.371E06 * longitudeScale,
					Math.toRadians(point.latitude - anchorLatitude) * 6.371E06));
		// Only the first three offsets after sorting set the zoom.
		pending.sort(new ScreenOrder(0));

		// Keeps a 14 dp margin at each edge and at least 1 px of room, so the divisions below
		// never divide by zero.
		double halfWidth = Math.max(Math.max(getWidth(), 1) / 2.0 - 14.0F * density, 1.0);
		int[] screenLocation = new int[2];
		getLocationOnScreen(screenLocation);
		// Only the part of the status bar that overlaps this window is taken off the space above
		// the centre; a window placed lower loses nothing.
		float visibleStatusHeight = Math.max(statusBarHeight - screenLocation[1], 0F);
		double northSpace = Math.max(Math.max(getHeight(), 1) / 2.0 - visibleStatusHeight - 14.0F * density, 1.0);
		double southSpace = Math.max(Math.max(getHeight(), 1) / 2.0 - 14.0F * density, 1.0);

		// Zoom so the first pending steps fit on screen, within fixed bounds.
		double target = 150.0 / Math.max(getWidth(), 1);
		// The zoom starts at 150 m across the whole width. An offset that does not fit raises it:
		// 300 m east with 486 px of half width needs about 0.62 m/px.
		for (int i = 0; i < Math.min(3, pending.size()); i++) {
			double east = pending.get(i)[0];
			double north = pending.get(i)[1];
			target = Math.max(target, Math.max(
				Math.abs(east) / halfWidth,
				north > 0 ? north / northSpace : -north / southSpace
			));
		}
		// The scale is capped at 2000 m across the width, so far steps can fall off screen instead
		// of zooming out further. At 1000 px wide, the range is 0.15 to 2.0 m/px.
		double[] targetView = {anchorLatitude, anchorLongitude, Math.min(target, 2000.0 / Math.max(getWidth(), 1))};
		boolean moving;
		// NaN means a fresh view after a new banner, so the camera jumps straight to the target.
		if (Double.isNaN(metersPerPixel)) {
			smoothedLatitude = targetView[0];
			smoothedLongitude = targetView[1];
			metersPerPixel = targetView[2];
			moving = false;
		} else {
			smoothedLatitude += (targetView[0] - smoothedLatitude) * 0.18;
			smoothedLongitude += (targetView[1] - smoothedLongitude) * 0.18;
			// Eases the scale in log space, so zooming in and out by the same factor take the same
			// time.
			metersPerPixel = Math.exp(Math.log(metersPerPixel) + (Math.log(targetView[2]) - Math.log(metersPerPixel)) * 0.18);
			// Converts the remaining centre error from degrees to pixels with fixed
			// metres-per-degree factors. Frames stop once it is under half a pixel and the scale
			// is within about 0.5% of the target.
			double cameraError = Math.max(
				Math.abs((targetView[0] - smoothedLatitude) * 111000.0 / metersPerPixel),
				Math.abs((targetView[1] - smoothedLongitude) * 70000.0 / metersPerPixel)
			);
			moving = cameraError > 0.5 || Math.abs(Math.log(targetView[2] / metersPerPixel)) > 0.005;
		}
		// Keeps requesting frames while rotation, needle or camera are still easing; onDraw is
		// otherwise called only on invalidate.
		if (rotating || needleRotating || moving) postInvalidateOnAnimation();

		// Three passes draw ahead edges first, visited edges next and open edges last, so open
		// segments lie on top. An edge's kind comes from its end point.
		for (int pass = 0; pass < 3; pass++)
			for (int i = 1; i < points.size(); i++) {
				if (!pointFlags.get(i)) continue; // Only the selected route edge.
				RoutePoint point = points.get(i);
				int category = point.ahead ? 0 : point.visited ? 1 : 2;
				if (category != pass) continue;
				RoutePoint began = points.get(i - 1);
				float[] start = toScreen(began.latitude, began.longitude);
				float[] stop = toScreen(point.latitude, point.longitude);
				Path linePath = new Path();
				linePath.moveTo(start[0], start[1]);
				linePath.lineTo(stop[0], stop[1]);
				// Only open edges get the dark outline under their coloured stroke.
				if (category == 2) canvas.drawPath(linePath, outlinePaint);
				canvas.drawPath(linePath, category == 0 ? otherLinePaint
					: category == 1 ? doneLinePaint : openLinePaint);
			}
		// Markers are drawn after all lines, again in layers: ahead dots with a shadow ring, then
		// visited dots, then open labelled markers.
		for (RoutePoint point : points) {
			if (!point.ahead) continue;
			float[] careStop = toScreen(point.latitude, point.longitude);
			canvas.drawCircle(careStop[0], careStop[1], 4.5F * density, backgroundPaint);
			canvas.drawCircle(careStop[0], careStop[1], 3.5F * density, otherPaint);
		}
		for (RoutePoint point : points) {
			if (!point.visited) continue;
			float[] screen = toScreen(point.latitude, point.longitude);
			canvas.drawCircle(screen[0], screen[1], 3.0F * density, doneFillPaint);
		}
		// Open markers are rounded rectangles 15 dp tall. Because their width is at least
		// markerRadius on each side, a short label becomes a circle.
		float markerRadius = 7.5F * density;
		for (RoutePoint point : points) {
			if (point.visited || point.ahead) continue;
			String text = point.label;
			float[] screen = toScreen(point.latitude, point.longitude);
			// Labels of three or more characters, such as "12a" or "1.27", use a smaller font to
			// fit.
			float fontDp = text.length() >= 3 ? 7.5F : LABEL_FONT_DP;
			float fontSize = fontDp * density;
			textPaint.setTextSize(fontSize);
			// Ascent is negative, so subtracting half of ascent plus descent centres the text
			// vertically on the point.
			float textBaseline = screen[1]
				- (textPaint.ascent() + textPaint.descent()) / 2F;
			float halfLabelWidth = Math.max(markerRadius,
				2.5F * density + textPaint.measureText(text) / 2F);
			float shadow = 1.6F * density;
			canvas.drawRoundRect(screen[0] - halfLabelWidth - shadow,
				screen[1] - markerRadius - shadow,
				screen[0] + halfLabelWidth + shadow,
				screen[1] + markerRadius + shadow,
				markerRadius + shadow, markerRadius + shadow, backgroundPaint);
			canvas.drawRoundRect(screen[0] - halfLabelWidth,
				screen[1] - markerRadius, screen[0] + halfLabelWidth,
				screen[1] + markerRadius, markerRadius, markerRadius,
				labelFillPaint);
			canvas.drawText(text, screen[0], textBaseline, textPaint);
		}
		// The current location is drawn last of the map items, so it sits above every marker.
		if (location != null) {
			float[] here = toScreen(location.getLatitude(), location.getLongitude());
			canvas.drawCircle(here[0], here[1], 9.0F * density, backgroundPaint);
			canvas.drawCircle(here[0], here[1], markerRadius, markerPaint);
			canvas.drawCircle(here[0], here[1], 5.5F * density, mePaint);
		}
		// Places the compass in the top-right corner below any status bar overlap.
		if (compassOrientation || compassAlways) {
			int[] compassWindow = new int[2];
			getLocationOnScreen(compassWindow);
			float visibleTop = Math.max(statusBarHeight - compassWindow[1], 0F);
			float compassRadius = 11F * density;
			float compassX = getWidth() - compassRadius - 6F * density;
			float compassY = visibleTop + compassRadius + 6F * density;
			canvas.drawCircle(compassX, compassY, compassRadius, backgroundPaint);
			canvas.save();
			boolean showHeading = needleHeading && !Double.isNaN(smoothedHeading);
			double needleRotation = showHeading ? smoothedHeading : 0.0;
			// The needle is turned by its angle minus the map rotation, so with no heading it
			// points to true north on a rotated map and stays upright on a north-up map.
			canvas.rotate((float)(needleRotation - mapRotation), compassX, compassY);
			Path needle = new Path();
			needle.moveTo(compassX, compassY - compassRadius * 0.75F);
			needle.lineTo(compassX + compassRadius * 0.38F, compassY + compassRadius * 0.45F);
			needle.lineTo(compassX, compassY + compassRadius * 0.2F);
			needle.lineTo(compassX - compassRadius * 0.38F, compassY + compassRadius * 0.45F);
			needle.close();
			canvas.drawPath(needle, showHeading ? mePaint : markerPaint);
			canvas.restore();
		}
	}
}
