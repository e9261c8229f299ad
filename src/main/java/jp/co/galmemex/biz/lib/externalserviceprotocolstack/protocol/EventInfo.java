/*
 * Carries one event from the service to its client as a Parcelable. writeToParcel writes name and
 * then data, and CREATOR reads them back in that same order, so both sides must keep the order.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event that the service posts to its client: a name and its data as text.
 */
public class EventInfo implements Parcelable {

    public final String name;
    public final String data;

    public EventInfo(final String name, final String data) {
        this.name = name;
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeString(data);
    }

    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(final Parcel source) {
            // Java evaluates arguments left to right, so the first readString fills name and the
            // second fills data.
            return new EventInfo(source.readString(), source.readString());
        }

        @Override
        public EventInfo[] newArray(final int size) {
            return new EventInfo[size];
        }
    };
}
