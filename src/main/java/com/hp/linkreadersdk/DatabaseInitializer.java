package com.hp.linkreadersdk;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomain;
import com.hp.linkreadersdk.scan.ScanEntry;
import com.hp.linkreadersdk.scan.ScanInfo;
import com.hp.linkreadersdk.scan.SetupInfo;

/**
 * Opens the library's database with its scan history, scan log and QR domain tables.
 */
public class DatabaseInitializer {
    private static final String DATABASE_NAME = "linkreadersdk.db";

    public void initialize(Context context) {
        ActiveAndroid.initialize(context, DATABASE_NAME,
                ScanEntry.class, SetupInfo.class, ScanInfo.class, QRCodeResolverDomain.class);
    }
}
