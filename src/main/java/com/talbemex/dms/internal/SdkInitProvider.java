package com.talbemex.dms.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Started by the system with the application (it is registered in the manifest), before any activity. It keeps the
 * application context so the readers can reach resources and system services without one being handed in. It serves no
 * content.
 */
public class SdkInitProvider extends ContentProvider {
    private static Context mAppContext = null;

    /**
     * @return The application context, or null before the provider has been created.
     */
    public static Context getAppContext() {
        return mAppContext;
    }

    @Override
    public boolean onCreate() {
        mAppContext = getContext().getApplicationContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
