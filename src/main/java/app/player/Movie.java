/*
 * Carries one playable item as strings, ints, UUIDs and a byte array. It holds a title and MIME
 * type, and three parallel groups of license URL, media URL, media type and DRM UUID for the
 * android, cast and tv targets. It also holds image URLs and sizes, three tuning ints, a library
 * id, a name and keySetId. writeToParcel and the Parcel constructor share one field order, and
 * CREATOR lets Android rebuild an instance. hashCode reads only final fields, and equals compares
 * all of them, so equal movies hash alike. PlayerLauncher passes an instance as an Intent extra,
 * and PlayerSettings holds one as its default.
 */
package app.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Implements Parcelable so an instance can travel inside an Intent extra, as PlayerLauncher sends
 * it under the key movie.
 */
public class Movie implements Parcelable {
    /**
     * Final fields are set only by a constructor. The fields without final, including the three
     * media URLs, can be reassigned later, and equals still compares them.
     */
    public final String contentTitle;
    public final String androidLicenseUrl;
    public final String castLicenseUrl;
    public final String tvLicenseUrl;
    public final String mimeType;
    public String androidMediaUrl;
    public String castMediaUrl;
    public String tvMediaUrl;
    /**
     * Media type codes are opaque ints here. The no-arg constructor sets each to 4, and nothing in
     * this class checks their range.
     */
    public final int androidMediaType;
    public final int castMediaType;
    public final int tvMediaType;
    /**
     * The field constructor starts thumbnail and poster at a null URL and a 0 by 0 size.
     */
    public String thumbnailUrl;
    public int thumbnailWidth;
    public int thumbnailHeight;
    public String posterUrl;
    public int posterWidth;
    public int posterHeight;
    public String castMimeType;
    public String onCloseUrl;
    public int maxInitialBitrate;
    public int minDurationForQualityIncrease;
    public int maxDurationForQualityDecrease;
    /**
     * The three DRM UUIDs go through writeSerializable and readSerializable, so they are parcelled
     * with Java serialization.
     */
    public UUID androidDrmUuid;
    public UUID castDrmUuid;
    public UUID tvDrmUuid;
    /**
     * Starts at -1 from the field constructor, so the no-arg constructor and PlayerSettings'
     * default movie carry -1 too.
     */
    public int libraryId;
    public String universalName;
    /**
     * After a parcel round trip this is either null or a non-empty array.
     */
    public byte[] keySetId;



    /**
     * Delegates with an empty string for every string parameter, 4 for each media type and
     * C.UUID_NIL for each DRM UUID. The remaining fields then take the field constructor's
     * defaults.
     */
    public Movie() {
        // Arguments follow that constructor's parameter order. The title comes first, then five
        // android values (license URL, MIME type, media URL, type, UUID), then four each for cast
        // and tv.
        this("", "", "", "", 4, C.UUID_NIL, "",  "", 4, C.UUID_NIL, "", "", 4, C.UUID_NIL);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving a
     * field on one side only misreads every field after it. maxInitialBitrate,
     * minDurationForQualityIncrease and maxDurationForQualityDecrease are read last, after keySetId.
     */
    public Movie(Parcel parcel) {
        // A null string written by writeString is read back as null, so nullable fields such as
        // thumbnailUrl keep null through the round trip.
        this.contentTitle = parcel.readString();
        this.androidLicenseUrl = parcel.readString();
        this.castLicenseUrl = parcel.readString();
        this.tvLicenseUrl = parcel.readString();
        this.mimeType = parcel.readString();
        this.androidMediaUrl = parcel.readString();
        this.castMediaUrl = parcel.readString();
        this.tvMediaUrl = parcel.readString();
        this.androidMediaType = parcel.readInt();
        this.castMediaType = parcel.readInt();
        this.tvMediaType = parcel.readInt();
        this.thumbnailUrl = parcel.readString();
        this.thumbnailWidth = parcel.readInt();
        this.thumbnailHeight = parcel.readInt();
        this.posterUrl = parcel.readString();
        this.posterWidth = parcel.readInt();
        this.posterHeight = parcel.readInt();
        this.castMimeType = parcel.readString();
        this.onCloseUrl = parcel.readString();
        this.androidDrmUuid = (UUID)parcel.readSerializable();
        this.castDrmUuid = (UUID)parcel.readSerializable();
        this.tvDrmUuid = (UUID)parcel.readSerializable();
        this.libraryId = parcel.readInt();
        this.universalName = parcel.readString();

        // The count written before the bytes decides the read. A count of 0 or less leaves keySetId
        // null, so an empty array written out comes back as null rather than as a zero-length
        // array.
        int length = parcel.readInt();
        if(length > 0) {
            this.keySetId = new byte[length];
            // readByteArray throws if the array it fills does not match the length writeByteArray
            // stored with the bytes. The count read above must therefore be the same length
            // writeToParcel wrote.
            parcel.readByteArray(this.keySetId);
        } else {
            this.keySetId = null;
        }
        this.maxInitialBitrate = parcel.readInt();
        this.minDurationForQualityIncrease = parcel.readInt();
        this.maxDurationForQualityDecrease = parcel.readInt();
    }

    /**
     * Parameters come in a different order from the fields, e.g. mimeType is third and castLicenseUrl
     * seventh. Callers pass them by position, so the order matters. Fields not taken here start at
     * 0 or null, except libraryId, which starts at -1.
     */
    public Movie(
            String contentTitle,
            String androidLicenseUrl,
            String mimeType,
            String androidMediaUrl,
            int androidMediaType,
            UUID androidDrmUuid,
            String castLicenseUrl,
            String castMediaUrl,
            int castMediaType,
            UUID castDrmUuid,
            String tvLicenseUrl,
            String tvMediaUrl,
            int tvMediaType,
            UUID tvDrmUuid) {
        this.contentTitle = contentTitle;
        this.androidLicenseUrl = androidLicenseUrl;
        this.castLicenseUrl = castLicenseUrl;
        this.tvLicenseUrl = tvLicenseUrl;
        this.mimeType = mimeType;
        this.androidMediaUrl = androidMediaUrl;
        this.castMediaUrl = castMediaUrl;
        this.tvMediaUrl = tvMediaUrl;
        this.androidMediaType = androidMediaType;
        this.castMediaType = castMediaType;
        this.tvMediaType = tvMediaType;
        this.thumbnailUrl = null;
        this.thumbnailWidth = 0;
        this.thumbnailHeight = 0;
        this.posterUrl = null;
        this.posterWidth = 0;
        this.posterHeight = 0;
        this.castMimeType = null;
        this.onCloseUrl = null;
        this.maxInitialBitrate = 0;
        this.minDurationForQualityIncrease = 0;
        this.maxDurationForQualityDecrease = 0;
        this.androidDrmUuid = androidDrmUuid;
        this.castDrmUuid = castDrmUuid;
        this.tvDrmUuid = tvDrmUuid;
        this.libraryId = -1;
        this.universalName = null;
        this.keySetId = null;
    }



    /**
     * 0 marks the contents as holding no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares every parcelled field but maxInitialBitrate, minDurationForQualityIncrease and
     * maxDurationForQualityDecrease. Strings compare by content, with two nulls counting as equal,
     * and keySetId compares by content.
     */
    public boolean equals(Object o) {
        // The same instance is equal without comparing any field.
        if (o == this) {
            return true;
        } else if (!(o instanceof Movie)) {
            return false;
        } else {
            final Movie m = (Movie)o;
            // The first mismatching field returns false at once. The order of checks only affects
            // how soon a mismatch is found.
            if (!TextUtils.equals(this.contentTitle, m.contentTitle)) {
                return false;
            } else if (!TextUtils.equals(this.androidLicenseUrl, m.androidLicenseUrl)) {
                return false;
            } else if (!TextUtils.equals(this.castLicenseUrl, m.castLicenseUrl)) {
                return false;
            } else if (!TextUtils.equals(this.tvLicenseUrl, m.tvLicenseUrl)) {
                return false;
            } else if (!TextUtils.equals(this.mimeType, m.mimeType)) {
                return false;
            } else if (!TextUtils.equals(this.androidMediaUrl, m.androidMediaUrl)) {
                return false;
            } else if (!TextUtils.equals(this.castMediaUrl, m.castMediaUrl)) {
                return false;
            } else if (!TextUtils.equals(this.tvMediaUrl, m.tvMediaUrl)) {
                return false;
            } else if (this.androidMediaType != m.androidMediaType) {
                return false;
            } else if (this.castMediaType != m.castMediaType) {
                return false;
            } else if (this.tvMediaType != m.tvMediaType) {
                return false;
            } else if (!TextUtils.equals(this.thumbnailUrl, m.thumbnailUrl)) {
                return false;
            } else if (this.thumbnailWidth != m.thumbnailWidth) {
                return false;
            } else if (this.thumbnailHeight != m.thumbnailHeight) {
                return false;
            } else if (!TextUtils.equals(this.posterUrl, m.posterUrl)) {
                return false;
            } else if (this.posterWidth != m.posterWidth) {
                return false;
            } else if (this.posterHeight != m.posterHeight) {
                return false;
            } else if (!TextUtils.equals(this.castMimeType, m.castMimeType)) {
                return false;
            } else if (!TextUtils.equals(this.onCloseUrl, m.onCloseUrl)) {
                return false;
            } else if (!Objects.equals(this.androidDrmUuid, m.androidDrmUuid)) {
                return false;
            } else if (!Objects.equals(this.castDrmUuid, m.castDrmUuid)) {
                return false;
            } else if (!Objects.equals(this.tvDrmUuid, m.tvDrmUuid)) {
                return false;
            } else if (this.libraryId != m.libraryId) {
                return false;
            } else if (!TextUtils.equals(this.universalName, m.universalName)) {
                return false;
            } else {
                // An empty keySetId and a null one are not equal here, yet writeToParcel turns an
                // empty array into null. So a movie holding new byte[0] does not equal its own
                // parcelled copy, whose keySetId is null.
                return Arrays.equals(this.keySetId, m.keySetId);
            }
        }
    }

    /**
     * Hashes the final fields alone, which equal movies share, so a movie keeps its hash when
     * its other fields change.
     */
    @Override
    public int hashCode() {
        return Objects.hash(contentTitle, androidLicenseUrl, castLicenseUrl, tvLicenseUrl, mimeType, androidMediaType, castMediaType, tvMediaType);
    }

    /**
     * Writes in the same order the Parcel constructor reads. The flags argument i is not used.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.contentTitle);
        parcel.writeString(this.androidLicenseUrl);
        parcel.writeString(this.castLicenseUrl);
        parcel.writeString(this.tvLicenseUrl);
        parcel.writeString(this.mimeType);
        parcel.writeString(this.androidMediaUrl);
        parcel.writeString(this.castMediaUrl);
        parcel.writeString(this.tvMediaUrl);
        parcel.writeInt(this.androidMediaType);
        parcel.writeInt(this.castMediaType);
        parcel.writeInt(this.tvMediaType);
        parcel.writeString(this.thumbnailUrl);
        parcel.writeInt(this.thumbnailWidth);
        parcel.writeInt(this.thumbnailHeight);
        parcel.writeString(this.posterUrl);
        parcel.writeInt(this.posterWidth);
        parcel.writeInt(this.posterHeight);
        parcel.writeString(this.castMimeType);
        parcel.writeString(this.onCloseUrl);
        parcel.writeSerializable(this.androidDrmUuid);
        parcel.writeSerializable(this.castDrmUuid);
        parcel.writeSerializable(this.tvDrmUuid);
        parcel.writeInt(this.libraryId);
        parcel.writeString(this.universalName);
        // A null or empty array is written as count 0 with no byte block, which the reading
        // constructor turns back into null.
        if (this.keySetId != null && this.keySetId.length > 0) {
            // writeByteArray writes the length again before the bytes. A 16-byte keySetId
            // therefore puts 16, then 16 and the 16 bytes, into the parcel. The reader consumes
            // the first count itself and the second inside readByteArray.
            parcel.writeInt(this.keySetId.length);
            parcel.writeByteArray(this.keySetId);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeInt(this.maxInitialBitrate);
        parcel.writeInt(this.minDurationForQualityIncrease);
        parcel.writeInt(this.maxDurationForQualityDecrease);
    }

    /**
     * Android looks up this static field by the name CREATOR when unparcelling a Movie, for
     * example from an Intent extra. It must stay public static and keep that name.
     */
    public static final Parcelable.Creator<Movie> CREATOR = new Parcelable.Creator<Movie>() {
        public Movie createFromParcel(Parcel input) {
            return new Movie(input);
        }

        public Movie[] newArray(int size) {
            // Returns an array of nulls of the requested size for the framework to fill.
            return new Movie[size];
        }
    };

}
