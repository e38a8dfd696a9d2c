package com.rentatix.rentatix.application;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an app that starts the older version asks of its launch (the start screen's extra
 * "com.rentatix.rentatix.launchOptions"); it asks nothing more than the start.
 */
public final class LaunchOptions implements Parcelable {

    public static final Parcelable.Creator<LaunchOptions> CREATOR = new LaunchOptionsCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    static final class LaunchOptionsCreator implements Parcelable.Creator<LaunchOptions> {

        @Override
        public LaunchOptions createFromParcel(Parcel in) {
            return new LaunchOptions();
        }

        @Override
        public LaunchOptions[] newArray(int size) {
            return new LaunchOptions[size];
        }
    }
}
