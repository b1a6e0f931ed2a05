package media.extractor;

import com.google.android.exoplayer2.extractor.BinarySearchSeeker;

/** BinarySearchSeeker.TimestampSeeker utility methods. */
public final class SeekerUtil {

  /**
   * Has no body, so calling it leaves the seeker's state unchanged.
   */
  public static void resetSeeker(BinarySearchSeeker.TimestampSeeker seeker) {}
}
