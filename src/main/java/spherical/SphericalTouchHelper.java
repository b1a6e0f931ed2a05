package spherical;

import android.view.MotionEvent;

import com.google.android.exoplayer2.video.spherical.TouchTracker;

public final class SphericalTouchHelper {

  /**
   * Always returns false, whatever the listener or event.
   */
  public static boolean handleTouchEvent(
      TouchTracker.Listener listener, MotionEvent event) {
    return false;
  }
}
