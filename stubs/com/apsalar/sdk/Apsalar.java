// Stand-in for the Apsalar SDK (install and session analytics): records the sessions started.
package com.apsalar.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Apsalar {
    private static String _fbAppId;
    private static final List<String> _sessions = new ArrayList<String>();

    public static synchronized void setFBAppId(String fbAppId) {
        _fbAppId = fbAppId;
    }

    public static synchronized String getFBAppId() {
        return _fbAppId;
    }

    /** Records one session per call, keyed by the API key. */
    public static synchronized void startSession(Context context, String apiKey, String secret) {
        if (context == null || apiKey == null || secret == null) {
            throw new IllegalArgumentException("Apsalar needs a context, an API key and a secret");
        }
        _sessions.add(apiKey);
    }

    public static synchronized List<String> getSessions() {
        return new ArrayList<String>(_sessions);
    }
}
