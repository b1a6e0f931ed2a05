/*
 * Exposes native methods first and next from library wsdprtn, loaded at class initialization, plus
 * id, agent and context fields.
 */
package jp.co.ixnerex.drm.android.proton;

import android.content.Context;

public class Trans {
    public String legacyId;
    public UrlTask.Agent agent;

    public Context context;

    static {
        System.loadLibrary("wsdprtn");
    }

    public native UrlTask.Response first(String s);

    public native UrlTask.Response next(String s);
}
