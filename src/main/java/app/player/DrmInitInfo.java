package app.player;

import android.net.Uri;

import java.io.File;
import java.util.UUID;

public class DrmInitInfo {
    public final String licenseUrl;
    public final String resolvedUrl;  //!< 絶対URLに変換したコンテントURL
    public final int dataType;
    public byte[] keySetId;
    public UUID drmUuid;

    public DrmInitInfo(Movie movie, int platform) {
        // Platform 2 reads the movie's AndroidTV source; every other platform value reads its
        // Android source.
        if (platform == 2) {
            licenseUrl = movie.tvLicenseUrl;
            resolvedUrl = toAbsoluteUrl(movie.tvMediaUrl);
            dataType = movie.tvMediaType;
            drmUuid = movie.tvDrmUuid;
        } else {
            licenseUrl = movie.androidLicenseUrl;
            resolvedUrl = toAbsoluteUrl(movie.androidMediaUrl);
            dataType = movie.androidMediaType;
            drmUuid = movie.androidDrmUuid;
        }
        keySetId = movie.keySetId;
    }

    /*!
     * \~english
     * \brief   converts a content URL into a absolute one.
     *
     * \param [in]  url is url which will be converted.
     *
     * \return  converted absolute url is returned.
     *
     * \~japanese
     * \brief   コンテントURLを絶対パスに変換する。
     *
     * \param [in]  url は変換する対象のURL。
     *
     * \return  変換したURLを返す。
     *
     */
    public static String toAbsoluteUrl(String url) {
        Uri uri = Uri.parse(url);
        // A string without a scheme is taken as a file path, e.g. "/data/x.mp4" becomes
        // "file:/data/x.mp4".
        if (null == uri.getScheme()) {
            File f = new File(url);
            url = f.toURI().toString();
        }

        return url;
    }
}
