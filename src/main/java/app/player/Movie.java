package app.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Parcelable value object for one playable item. Movie(Parcel) and writeToParcel must keep the
 * same field order.
 */
public class Movie implements Parcelable {
    public final String id;
    public final String uri;
    public final String title;
    public final String artist;
    public final String mimeType;
    public String licenseUrl;
    public String keyRequestUrl;
    public String language;
    public final int bitrate;
    public final int width;
    public final int height;
    public String drmSessionId;
    public int sampleRate;
    public int channelCount;
    public String codecs;
    public int segmentDurationMs;
    public int segmentCount;
    public String drmKeyId;
    public String drmLicenseKey;
    public int startOffset;
    public int endOffset;
    public int retryCount;
    public UUID drmSchemeUuid;
    public UUID drmCryptoUuid;
    public UUID drmFallbackUuid;
    public int durationMs;
    public String cookie;
    public byte[] keyData;



    public Movie() {
        // Empty strings for the text arguments and C.UUID_NIL for all three UUIDs. Argument
        // positions follow the long constructor, not the field list.
        this("", "", "", "", 4, C.UUID_NIL, "",  "", 4, C.UUID_NIL, "", "", 4, C.UUID_NIL);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving a
     * field on one side only misreads every field after it. startOffset, endOffset and retryCount
     * are read last, after keyData.
     */
    public Movie(Parcel parcel) {
        this.id = parcel.readString();
        this.uri = parcel.readString();
        this.title = parcel.readString();
        this.artist = parcel.readString();
        this.mimeType = parcel.readString();
        this.licenseUrl = parcel.readString();
        this.keyRequestUrl = parcel.readString();
        this.language = parcel.readString();
        this.bitrate = parcel.readInt();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.drmSessionId = parcel.readString();
        this.sampleRate = parcel.readInt();
        this.channelCount = parcel.readInt();
        this.codecs = parcel.readString();
        this.segmentDurationMs = parcel.readInt();
        this.segmentCount = parcel.readInt();
        this.drmKeyId = parcel.readString();
        this.drmLicenseKey = parcel.readString();
        // UUID is Serializable, so each UUID goes through the serializable calls. A null UUID
        // comes back as null.
        this.drmSchemeUuid = (UUID)parcel.readSerializable();
        this.drmCryptoUuid = (UUID)parcel.readSerializable();
        this.drmFallbackUuid = (UUID)parcel.readSerializable();
        this.durationMs = parcel.readInt();
        this.cookie = parcel.readString();

        // The count written before the bytes decides the read. A count of 0 or less leaves keyData
        // null, so an empty array written out comes back as null rather than as a zero-length
        // array.
        int length = parcel.readInt();
        if(length > 0) {
            this.keyData = new byte[length];
            parcel.readByteArray(this.keyData);
        } else {
            this.keyData = null;
        }
        this.startOffset = parcel.readInt();
        this.endOffset = parcel.readInt();
        this.retryCount = parcel.readInt();
    }

    /**
     * Parameters come in a different order from the fields, e.g. mimeType is third and title
     * seventh. Callers pass them by position, so the order matters. Fields not taken here start at
     * 0 or null, except durationMs, which starts at -1.
     */
    public Movie(
            String id,
            String uri,
            String mimeType,
            String licenseUrl,
            int bitrate,
            UUID drmSchemeUuid,
            String title,
            String keyRequestUrl,
            int width,
            UUID drmCryptoUuid,
            String artist,
            String language,
            int height,
            UUID drmFallbackUuid) {
        this.id = id;
        this.uri = uri;
        this.title = title;
        this.artist = artist;
        this.mimeType = mimeType;
        this.licenseUrl = licenseUrl;
        this.keyRequestUrl = keyRequestUrl;
        this.language = language;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.drmSessionId = null;
        this.sampleRate = 0;
        this.channelCount = 0;
        this.codecs = null;
        this.segmentDurationMs = 0;
        this.segmentCount = 0;
        this.drmKeyId = null;
        this.drmLicenseKey = null;
        this.startOffset = 0;
        this.endOffset = 0;
        this.retryCount = 0;
        this.drmSchemeUuid = drmSchemeUuid;
        this.drmCryptoUuid = drmCryptoUuid;
        this.drmFallbackUuid = drmFallbackUuid;
        this.durationMs = -1;
        this.cookie = null;
        this.keyData = null;
    }



    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Compares every parcelled field. startOffset, endOffset and retryCount take no part. Strings
     * compare by content, with two nulls counting as equal, and keyData compares by content.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Movie)) {
            return false;
        } else {
            final Movie m = (Movie)o;
            if (!TextUtils.equals(this.id, m.id)) {
                return false;
            } else if (!TextUtils.equals(this.uri, m.uri)) {
                return false;
            } else if (!TextUtils.equals(this.title, m.title)) {
                return false;
            } else if (!TextUtils.equals(this.artist, m.artist)) {
                return false;
            } else if (!TextUtils.equals(this.mimeType, m.mimeType)) {
                return false;
            } else if (!TextUtils.equals(this.licenseUrl, m.licenseUrl)) {
                return false;
            } else if (!TextUtils.equals(this.keyRequestUrl, m.keyRequestUrl)) {
                return false;
            } else if (!TextUtils.equals(this.language, m.language)) {
                return false;
            } else if (this.bitrate != m.bitrate) {
                return false;
            } else if (this.width != m.width) {
                return false;
            } else if (this.height != m.height) {
                return false;
            } else if (!TextUtils.equals(this.drmSessionId, m.drmSessionId)) {
                return false;
            } else if (this.sampleRate != m.sampleRate) {
                return false;
            } else if (this.channelCount != m.channelCount) {
                return false;
            } else if (!TextUtils.equals(this.codecs, m.codecs)) {
                return false;
            } else if (this.segmentDurationMs != m.segmentDurationMs) {
                return false;
            } else if (this.segmentCount != m.segmentCount) {
                return false;
            } else if (!TextUtils.equals(this.drmKeyId, m.drmKeyId)) {
                return false;
            } else if (!TextUtils.equals(this.drmLicenseKey, m.drmLicenseKey)) {
                return false;
            } else if (!Objects.equals(this.drmSchemeUuid, m.drmSchemeUuid)) {
                return false;
            } else if (!Objects.equals(this.drmCryptoUuid, m.drmCryptoUuid)) {
                return false;
            } else if (!Objects.equals(this.drmFallbackUuid, m.drmFallbackUuid)) {
                return false;
            } else if (this.durationMs != m.durationMs) {
                return false;
            } else if (!TextUtils.equals(this.cookie, m.cookie)) {
                return false;
            } else {
                return Arrays.equals(this.keyData, m.keyData);
            }
        }
    }

    /**
     * Hashes the final fields alone, which equal movies share, so a movie keeps its hash when
     * its other fields change.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, uri, title, artist, mimeType, bitrate, width, height);
    }

    /**
     * Must mirror the read order of Movie(Parcel) field for field.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.id);
        parcel.writeString(this.uri);
        parcel.writeString(this.title);
        parcel.writeString(this.artist);
        parcel.writeString(this.mimeType);
        parcel.writeString(this.licenseUrl);
        parcel.writeString(this.keyRequestUrl);
        parcel.writeString(this.language);
        parcel.writeInt(this.bitrate);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeString(this.drmSessionId);
        parcel.writeInt(this.sampleRate);
        parcel.writeInt(this.channelCount);
        parcel.writeString(this.codecs);
        parcel.writeInt(this.segmentDurationMs);
        parcel.writeInt(this.segmentCount);
        parcel.writeString(this.drmKeyId);
        parcel.writeString(this.drmLicenseKey);
        parcel.writeSerializable(this.drmSchemeUuid);
        parcel.writeSerializable(this.drmCryptoUuid);
        parcel.writeSerializable(this.drmFallbackUuid);
        parcel.writeInt(this.durationMs);
        parcel.writeString(this.cookie);
        // A null or empty array is written as count 0 with no byte block, which the reading
        // constructor turns back into null.
        if (this.keyData != null && this.keyData.length > 0) {
            parcel.writeInt(this.keyData.length);
            parcel.writeByteArray(this.keyData);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeInt(this.startOffset);
        parcel.writeInt(this.endOffset);
        parcel.writeInt(this.retryCount);
    }

    /**
     * Android locates this creator by the field name CREATOR when unparcelling.
     */
    public static final Parcelable.Creator<Movie> CREATOR = new Parcelable.Creator<Movie>() {
        public Movie createFromParcel(Parcel input) {
            return new Movie(input);
        }

        public Movie[] newArray(int size) {
            return new Movie[size];
        }
    };

}
