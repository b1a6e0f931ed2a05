package media.extractor;

import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.util.ParsableByteArray;

/** TrackOutput utility methods. */
public final class TrackOutputUtil {

  /**
   * Passes 0 as the sample data part and returns the track output's own count.
   */
  public static int readSampleData(
      TrackOutput trackOutput, DataReader input, int length, boolean allowEndOfInput) {
    return trackOutput.sampleData(input, length,
        allowEndOfInput, 0);
  }

  /**
   * Passes 0 as the sample data part, like readSampleData.
   */
  public static void writeSampleData(
      TrackOutput trackOutput, ParsableByteArray data, int length) {
    trackOutput.sampleData(data, length, 0);
  }
}
