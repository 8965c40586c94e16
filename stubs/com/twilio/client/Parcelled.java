// Stand-in for the Twilio Client SDK: what Device and Connection share as Parcelables. Within one
// process the instance is kept in a registry and only its id is parcelled, so that an unparcelled
// intent extra is the same instance.
package com.twilio.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

abstract class Parcelled implements Parcelable {
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Map<Integer, Parcelled> REGISTRY = new ConcurrentHashMap<Integer, Parcelled>();

    private final int _id = IDS.incrementAndGet();

    Parcelled() {
        REGISTRY.put(_id, this);
    }

    static Parcelled read(Parcel in) {
        return REGISTRY.get(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
    }
}
