/*
 * Stores metadata for a library item in the wsdmetadata table, reads it back, and describes a
 * content's license as text. parseMetadataFile reads a metadata file into a ContentSource, and
 * fromParsed turns that into a WsdMetadata, which insertMetadata stores under a library id and
 * loadMetadata returns. getLicenseStatusText parses the same kind of file, reads the rights for
 * its content URI from RightsStore, classifies the period and the count, and joins the chosen
 * phrases with spaces. findMetadataJson finds the .json file beside a media file.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.gigaadvance.mrdp.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import app.stream.HeaderedInputStream;
import dcfmeta.ContentSource;
import dcfmeta.Rights;
import app.offline.OfflineDbHelper;
import app.offline.OfflineUtils;
import app.rights.RightsStore;
import app.rights.TimestampResolver;
import rightstext.Phrase;
import rightstext.RightsDescription;

public class WsdMetadataHelper {

    /**
     * Fields start as "", but loadMetadata copies the columns as they are, so a NULL column gives
     * a null field.
     */
    public static class WsdMetadata {
        public String packageUrn = "";
        public String bitRate = "";
        public String contentDescription = "";
        public String contentName = "";
        public String contentType = "";
        public String contentUri = "";
        public String contentVendor = "";
        public String iconUri = "";
        public String linkUri = "";
        public String rightsIssuer = "";
        public String split = "";

        public String[] getIconUriAndId() {
            String[] values = new String[2];
            values[0] = iconUri;
            if (TextUtils.isEmpty(values[0])) {
                return null;
            }

            String fileName = Uri.parse(values[0]).getLastPathSegment();
            if (null == fileName) {
                return null;
            }

            values[1] = fileName.replace("urn:uuid:", "");
            return values;
        }

        /**
         * For example, name "Song", split "A" and bit rate "128k" give "Song A (128k)". An empty
         * split or bit rate drops its part together with its space.
         */
        public String getDescriptionLabel() {
            return contentName
                    + (TextUtils.isEmpty(split) ? "" : " " + split)
                    + (TextUtils.isEmpty(bitRate) ? "" : (" (" + bitRate + ")"));
        }

        /**
         * For example, "urn:uuid:ab-cd" gives "WSDC_AB-CD". A null packageUrn would throw here.
         */
        public String getCacheKey() {
            return "WSDC_" + packageUrn.replace("urn:uuid:", "").toUpperCase();
        }
    }

    /**
     * Returns false for null metadata, and otherwise true whenever last_insert_rowid returns a
     * row. A failing insert throws SQLException from execSQL instead of returning false.
     */
    public static boolean insertMetadata(Context context, int id, WsdMetadata metadata) {
        if (null == metadata) {
            return false;
        }

        SQLiteDatabase database = OfflineDbHelper.getInstance(context).getWritableDatabase();
        database.execSQL("insert into wsdmetadata(library_id, package_urn, bit_rate, content_description, "
                        + "content_name, content_type, content_uri, content_vendor, icon_uri, link_uri, rights_issuer, split) "
                        + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                new String[]{String.valueOf(id), metadata.packageUrn, metadata.bitRate, metadata.contentDescription,
                        metadata.contentName, metadata.contentType, metadata.contentUri, metadata.contentVendor,
                        metadata.iconUri, metadata.linkUri, metadata.rightsIssuer, metadata.split});

        int result = -1;
        // The row id is read right after the insert, on the same database object.
        Cursor cursor = database.rawQuery("select last_insert_rowid();", new String[]{});
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return (-1 != result);
    }

    /**
     * Returns null when no row has this library_id. If several rows do, only the first one the
     * query returns is used. The column indexes follow the select list.
     */
    public static WsdMetadata loadMetadata(Context context, int id) {
        SQLiteDatabase database = OfflineDbHelper.getInstance(context).getWritableDatabase();
        Cursor cursor = database.rawQuery("select package_urn, bit_rate, content_description, "
                        + " content_name, content_type, content_uri, content_vendor, "
                        + " icon_uri, link_uri, rights_issuer, split "
                        + " from wsdmetadata where library_id=?",
                new String[]{String.valueOf(id)});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        WsdMetadata metadata = new WsdMetadata();
        metadata.packageUrn = cursor.getString(0);
        metadata.bitRate = cursor.getString(1);
        metadata.contentDescription = cursor.getString(2);
        metadata.contentName = cursor.getString(3);
        metadata.contentType = cursor.getString(4);
        metadata.contentUri = cursor.getString(5);
        metadata.contentVendor = cursor.getString(6);
        metadata.iconUri = cursor.getString(7);
        metadata.linkUri = cursor.getString(8);
        metadata.rightsIssuer = cursor.getString(9);
        metadata.split = cursor.getString(10);
        cursor.close();

        return metadata;
    }

    /**
     * Returns null when the file cannot be opened or ContentSource throws IOException. Other
     * exceptions propagate to the caller.
     */
    public static WsdMetadata parseMetadataFile(String path) {
        ContentSource source = null;

        try {
            FileInputStream stream = new FileInputStream(path);
            HeaderedInputStream parser;
            try {
                BufferedInputStream buffered = new BufferedInputStream(stream);
                parser = new HeaderedInputStream(buffered, false);
            } finally {
                try {
                    stream.close();
                } catch (Throwable e) {
                }
            }
            source = new ContentSource(parser);
        } catch (IOException e) {
        }
        if (null == source) {
            return null;
        }

        return fromParsed(source);
    }

    /**
     * source must not be null, because its fields are read directly.
     */
    public static WsdMetadata fromParsed(ContentSource source) {
        // Without a package URN or a content URI there is no cache key, so there is no metadata.
        if (null == source.packageUrn && null == source.contentUri) {
            return null;
        }
        WsdMetadata metadata = new WsdMetadata();
        // packageUrn falls back to contentUri. All other fields default to "".
        metadata.packageUrn = (null != source.packageUrn ? source.packageUrn : source.contentUri);
        metadata.bitRate = (null != source.bitRate ? source.bitRate : "");
        metadata.contentDescription = (null != source.contentDescription ? source.contentDescription : "");
        metadata.contentName = (null != source.contentName ? source.contentName : "");
        metadata.contentType = (null != source.contentType ? source.contentType : "");
        metadata.contentUri = (null != source.contentUri ? source.contentUri : "");
        metadata.contentVendor = (null != source.contentVendor ? source.contentVendor : "");
        metadata.iconUri = (null != source.iconUri ? source.iconUri : "");
        metadata.linkUri = (null != source.linkUri ? source.linkUri : "");
        metadata.rightsIssuer = (null != source.rightsIssuer ? source.rightsIssuer : "");
        metadata.split = (null != source.split ? source.split : "");

        return metadata;
    }

    /**
     * Returns "" when the file cannot be parsed, and the license-not-acquired text when no rights
     * could be read. Otherwise it returns one or two phrases chosen from the period and count
     * states.
     */
    public static String getLicenseStatusText(Context context, String metadataPath) {
        Rights rights = null;
        ContentSource source = null;
        try {
            FileInputStream stream = new FileInputStream(metadataPath);
            HeaderedInputStream parser;
            try {
                BufferedInputStream buffered = new BufferedInputStream(stream);
                parser = new HeaderedInputStream(buffered, false);
            } finally {
                try {
                    stream.close();
                } catch (Throwable e) {
                }
            }
            source = new ContentSource(parser);
        } catch (IOException e) {
        }
        if (null == source) {
            String[] formats = OfflineUtils.DATE_FORMATS;
            return "";
        }

        // An IOException from the store or the resolver leaves rights null, which gives the
        // not-acquired text.
        TimestampResolver resolver = new TimestampResolver(context);
        try {
            RightsStore store = new RightsStore(resolver.context);
            String contentUri = source.contentUri;
            RightsStore.RightsData record;
            // Rights are read under the shared RightsStore.lock.
            synchronized (RightsStore.lock) {
                record = store.readRights(contentUri);
            }
            rights = resolver.resolveTimes(record, false);
        } catch (IOException e) {
        }

        Phrase phrase = new Phrase(context);
        Iterable<?> dates;
        if (null == rights) {
            ArrayList<String> list = new ArrayList<>();
            list.add(context.getString(R.string.wsdrm_typical_licenseNotAcquired));
            dates = list;
            return TextUtils.join(" ", dates);
        }

        // Period state: before start, inside, after end, or unlimited when no bound applies.
        Rights.Interval interval = rights.interval;
        Rights.SpanState spanState;
        if (null != interval.start || null != interval.end) {
            // For example, with start 1000 and end 2000, a current time of 500 gives BEFORE_START,
            // 1500 gives INSIDE, and 2500 gives AFTER_END. With only a start that has already
            // passed, the span is UNLIMITED.
            long time = new Date().getTime();
            if (null != interval.start && time < interval.start) {
                spanState = Rights.SpanState.BEFORE_START;
            } else if (null != interval.end) {
                spanState = (time < interval.end ? Rights.SpanState.INSIDE : Rights.SpanState.AFTER_END);
            } else {
                spanState = Rights.SpanState.UNLIMITED;
            }
        } else {
            spanState = Rights.SpanState.UNLIMITED;
        }
        // A null count means UNLIMITED. A count above 0 means REMAINING, and 0 or below means
        // NO_MORE.
        Rights.CountState countState = (null == rights.count ? Rights.CountState.UNLIMITED :
                (0 < rights.count ? Rights.CountState.REMAINING : Rights.CountState.NO_MORE));
        RightsDescription format = new RightsDescription(phrase, spanState, rights, countState);

        // If both are unlimited the license never expires. If only one is bounded, only that one
        // is described. If both are bounded, both are described unless the period has ended or no
        // count is left, in which case it is shown as not effective.
        if ((Rights.SpanState.UNLIMITED == spanState) && (Rights.CountState.UNLIMITED == countState)) {
            dates = Phrase.asList(new String[]{
                    context.getString(R.string.wsdrm_typical_licenseNeverExpire)
            });
        } else if (Rights.SpanState.UNLIMITED == spanState) {
            dates = Phrase.asList(new String[]{
                    format.describeCount()
            });
        } else if (Rights.CountState.UNLIMITED == countState) {
            dates = Phrase.asList(new String[]{
                    format.describePeriod()
            });
        } else if ((Rights.SpanState.AFTER_END != spanState) && (Rights.CountState.NO_MORE != countState)) {
            dates = Phrase.asList(new String[]{
                    format.describePeriod(),
                    format.describeCount()
            });
        } else {
            dates = Phrase.asList(new String[]{
                    context.getString(R.string.wsdrm_typical_licenseNotEffective)
            });
        }
        return TextUtils.join(" ", dates);
    }

    /**
     * Replaces the last ".wsdcf", wherever it occurs in the URL, with ".json", or otherwise
     * appends ".json". For example, base "/d" with "v/a.wsdcf" gives "/d/v/a.json", "x.wsdcf.bak"
     * gives "/d/x.json", and "a.mp4" gives "/d/a.mp4.json". It returns null when that file does
     * not exist.
     */
    public static String findMetadataJson(String basePath, String mediaUrl) {
        int position = mediaUrl.lastIndexOf(".wsdcf");
        String jsonPath = basePath + "/" + (-1 != position ? mediaUrl.substring(0, position) + ".json" : (mediaUrl + ".json"));
        if (!new File(jsonPath).exists()) {
            jsonPath = null;
        }
        return jsonPath;
    }
}
