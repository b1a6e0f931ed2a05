/*
 * Copies font bytes into a private cache file, or maps a content URI's file into memory.
 * createTempFontFile reserves a new, empty, uniquely named file in the cache directory, and
 * writeStreamToFile or copyRawResourceToFile then overwrite it with font data. The caller owns
 * that file and must delete it. mapFontUriToBuffer is a separate path that returns a read-only
 * mapping of the whole file, or null when no descriptor is available or I/O fails.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;

import strings.PathBuilder;
import app.text.TextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FontFileUtils {
	/**
	 * Opens the raw resource by id and returns writeStreamToFile's result; the resource stream is
	 * closed in finally even when writing fails, and errors from that close are ignored.
	 */
	public static boolean copyRawResourceToFile(File tempFile,
			Resources resources, int sourceId) {
		InputStream inputStream = null;
		try {
			inputStream = resources.openRawResource(sourceId);
			return writeStreamToFile(tempFile, inputStream);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public static boolean writeStreamToFile(File tempFile,
			InputStream inputStream) {
		// Disk writes are allowed on the calling thread only for the duration of the copy; the old
		// policy is restored in finally, so the caller's policy is back in place even after an
		// error.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

		FileOutputStream outputStream = null;
		try {
			// false truncates the file, so earlier content is replaced rather than appended to.
			outputStream = new FileOutputStream(tempFile, false);
			byte[] buffer = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1; for example, 2500 bytes become
			// writes of 1024, 1024 and 452. The input stream is left open for the caller.
			for (;;) {
				int readSize = inputStream.read(buffer);
				if (readSize == -1) break;
				outputStream.write(buffer, 0, readSize);
			}
			return (true);
		} catch (IOException exception) {
			exception.getMessage();
			// Any read or write IOException yields false, and bytes already written stay in the
			// file.
			return false;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}

			StrictMode.setThreadPolicy(oldPolicy);
		}
	}

	public static File createTempFontFile(Context context) {
		File cacheDir = context.getCacheDir();
		if (cacheDir == null) {
			return (null);
		}
		// The prefix carries the process and thread ids, so callers in other processes or threads
		// start from different names.
		String prefix = PathBuilder.create(".font")
				.append(android.os.Process.myPid()).append("-")
				.append(android.os.Process.myTid()).append("-")
				.toString();
		// Tries at most 100 indexed names and returns the first one createNewFile actually
		// creates; null results if there is no cache directory or every attempt fails.
		for (int i = 0; i < 100; i++) {
			String name = TextHelper.format(prefix, i);
			File file = new File(cacheDir, name);
			try {
				// createNewFile returns false when the name already exists, so the loop moves on
				// to the next index; an IOException also just skips that index.
				if (file.createNewFile()) {
					return (file);
				}
			} catch (IOException exception) {
			}
		}
		return (null);
	}

	/**
	 * Return a memory-mapped read-only buffer that contains the file.
	 */
	public static ByteBuffer mapFontUriToBuffer(Context context,
			CancellationSignal cancellationSignal, Uri fileUri) {
		// try-with-resources closes the descriptor and stream after mapping, and the returned
		// mapping stays usable after its channel is closed.
		try (ParcelFileDescriptor parcel = context.getContentResolver()
				.openFileDescriptor(fileUri, "r", cancellationSignal);) {
			if (parcel == null) {
				return null;
			}
			try (FileInputStream fileStream =
					new FileInputStream(parcel.getFileDescriptor())) {
				final FileChannel fileChannel = fileStream.getChannel();
				// The mapping spans the whole file, from offset 0 to its current size.
				final long fontSize = fileChannel.size();
				return fileChannel.map(
						FileChannel.MapMode.READ_ONLY, /*position*/0L, fontSize);
			}
		} catch (IOException exception) {
			return null;
		}
	}
}
