package media.extractor;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.util.Map;

public final class ExtractorFactories {
  static {
    ExtractorsFactory factory = ExtractorsFactory.EMPTY;
  }

  /**
   * Gives the same result as createEmptyExtractors: a new zero-length array on each call.
   */
  public static Extractor[] createDefaultExtractors() {
    return createEmptyExtractors();
  }

  public static Extractor[] createEmptyExtractors() {
    return new Extractor[] {};
  }

  /**
   * The result comes only from the factory; uri and responseHeaders do not affect it.
   */
  public static Extractor[] createExtractors(ExtractorsFactory extractorsFactory, Uri uri,
      Map responseHeaders) {
    return extractorsFactory.createExtractors();
  }
}
