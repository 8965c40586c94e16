// Stand-in for the Twilio Client SDK (voice calls over the network): entry point. No network;
// it keeps the SDK state and hands out Devices. Callbacks arrive on the main looper, as the SDK's do.
package com.twilio.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Twilio {
    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    private static boolean initialized;
    private static Context context;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context ctx, final InitListener listener) {
        context = ctx.getApplicationContext();
        post(new Runnable() {
            public void run() {
                synchronized (Twilio.class) {
                    initialized = true;
                }
                listener.onInitialized();
            }
        });
    }

    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        return new Device(context, capabilityToken, listener);
    }

    /** Releases every device and returns to the uninitialised state. */
    public static void shutdown() {
        for (Device d : new ArrayList<Device>(Device.live())) {
            d.release();
        }
        synchronized (Twilio.class) {
            initialized = false;
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
