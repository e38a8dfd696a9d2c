package com.hp.linkreadersdk.utils;

import android.content.Context;

import com.hp.linkreadersdk.Injector;
import com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader;

import javax.inject.Inject;

/**
 * Work done once the library's graph exists.
 */
public class InitializationOfSDK {
    private final Context context;

    @Inject
    QRCodeResolverDomainDownloader qrCodeResolverDomainDownloader;

    public InitializationOfSDK(Context context) {
        this.context = context;
        Injector.getObjectGraph().inject(this);
    }

    /**
     * Starts downloading the QR resolver domains into the preferences.
     */
    public void initializeDomains() {
        qrCodeResolverDomainDownloader.dispatchUpdateDomainsTask();
    }
}
