/*
 * Builds Typeface objects from font data and picks the font variant closest to a requested style.
 * createFromStream and createFromResourceId write the data into a temporary cache file from
 * FontFileUtils, load it with Typeface.createFromFile, and always delete the file afterwards,
 * returning null on any failure. fontCache is a public concurrent map from Long keys to resource
 * entries that callers can share; this class's methods don't touch it.
 */
package app.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class FontTypefaceLoader {
	@SuppressLint("BanConcurrentHashMap")
	public ConcurrentHashMap<Long, FontFamilyFilesResourceEntry> fontCache =
			new ConcurrentHashMap<>();

	/**
	 * Scores each font as 1 for an italic mismatch plus twice the weight distance. For BOLD|ITALIC
	 * (target 700, italic), a non-italic 700 scores 1 and an italic 600 scores 200, so the first
	 * wins. Ties keep the earlier entry because the comparison is strict, and an empty list
	 * returns null.
	 */
	public FontInfo selectBestMatch(FontInfo[] fontList, int style) {
		int targetWeight = ((style & Typeface.BOLD) == 0 ? 400 : 700);
		boolean targetItalic = ((style & Typeface.ITALIC) != 0);
		FontInfo bestMatchInfo = null;
		int bestMatchScore = Integer.MAX_VALUE;
		for (FontInfo fontInfo : fontList) {
			int score = (fontInfo.isItalic() == targetItalic ? 0 : 1);
			score += Math.abs(fontInfo.getWeight() - targetWeight) * 2;
			if (bestMatchInfo == null || bestMatchScore > score) {
				bestMatchInfo = fontInfo;
				bestMatchScore = score;
			}
		}
		return (bestMatchInfo);
	}


	public Typeface createFromResourceEntry(Context context, FontFamilyFilesResourceEntry fontEntry,
			Resources resources, int style) {
		throw null;
	}

	public Typeface createFromFontInfo(Context context, CancellationSignal cancel,
			FontInfo[] fontList, int style) {
		throw null;
	}

	/**
	 * The stream is not closed here. A RuntimeException from loading is swallowed into null, and
	 * the temp file is deleted in finally after createFromFile has returned.
	 */
	public Typeface createFromStream(Context context, InputStream fontStream) {
		File tempFile = FontFileUtils.createTempFontFile(context);
		if (tempFile == null) {
			return (null);
		}
		try {
			if (FontFileUtils.writeStreamToFile(tempFile, fontStream)) {
				return Typeface.createFromFile(tempFile.getPath());
			}
		} catch (RuntimeException exception) {
		} finally {
			tempFile.delete();
		}
		return (null);
	}

	/**
	 * Same flow as createFromStream, except the bytes come from the raw resource sourceId.
	 */
	public Typeface createFromResourceId(Context context, Resources resources,
			int sourceId, String filename, int style) {
		File tempFile = FontFileUtils.createTempFontFile(context);
		if (tempFile == null) {
			return (null);
		}
		try {
			if (FontFileUtils.copyRawResourceToFile(tempFile, resources, sourceId)) {
				return Typeface.createFromFile(tempFile.getPath());
			}
		} catch (RuntimeException exception) {
		} finally {
			tempFile.delete();
		}
		return (null);
	}

}
