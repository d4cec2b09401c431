// Stand-in for Google Play services' AdvertisingIdClient
// (com.google.android.gms:play-services-ads-identifier), which Maven Central does not serve.
// Written for this project from what its callers need: it refuses the main thread, and answers
// one advertising id per device, a random UUID made on first use and kept in SharedPreferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {
    private static final String PREFS = "standin_adid";
    private static final String KEY_ID = "id";

    private AdvertisingIdClient() {
    }

    /**
     * @throws IllegalStateException when called on the main thread
     * @throws IOException never here (the real one may, when Play services cannot be reached)
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        synchronized (AdvertisingIdClient.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return new Info(id);
        }
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
