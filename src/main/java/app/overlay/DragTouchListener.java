/*
 * Moves the overlay window with the finger. Each move adds the pointer's screen-space travel since
 * the press to the window position recorded at that press, then pushes the new layout params to
 * the WindowManager.
 */
package app.overlay;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public final class DragTouchListener implements View.OnTouchListener {
  @Override
  public boolean onTouch(View v, MotionEvent event) {

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN -> {
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        startX = overlay.layoutParams.x;
        startY = overlay.layoutParams.y;
      }
      case MotionEvent.ACTION_MOVE -> {
        float moveX = event.getRawX();
        float moveY = event.getRawY();

        // Raw coordinates don't shift as the window moves; a press at raw x 100 with the window at
        // x 50, then a move to 130, puts the window at 80.
        overlay.layoutParams.x = (int) (startX + (moveX - downRawX));
        overlay.layoutParams.y = (int) (startY + (moveY - downRawY));

        windowManager.updateViewLayout(overlay, overlay.layoutParams);
      }
    }
    // Consuming every event, the press included, keeps move events coming to this listener.
    return true;
  }

  public final OverlayView overlay;
  public final WindowManager windowManager;

  public float downRawX, downRawY;

  public int startX, startY;

  public DragTouchListener(OverlayView overlay) {
    this.overlay = overlay;
    windowManager = overlay.getContext().getSystemService(WindowManager.class);
  }
}
