/*
 * Downloads the portal's list of QR-code resolver domains and stores it in LinkReaderPreferences.
 * dispatchUpdateDomainsTask clears the updated flag and passes a response handler plus the
 * QRCodeDomainExecutorHolder to LinkHttpCalls.getPortalDomains. The success callback parses the
 * JSON body with the whitelist Gson. When resolver domains are present, it saves them along with
 * the stegasis domains and sets the flag. Callers poll isUpdated to learn whether a dispatch has
 * stored domains, while exceptions are only logged.
 */
package com.hp.linkreadersdk.resolver.qrcode;

import android.content.Context;
import android.util.Log;

import com.hp.linkreadersdk.api.LinkHttpCalls;
import com.hp.linkreadersdk.api.LinkHttpResponse;
import com.hp.linkreadersdk.api.linkApiCalls.handlers.HttpResponseHandler;
import com.hp.linkreadersdk.holders.QRCodeDomainExecutorHolder;
import com.hp.linkreadersdk.resolver.gson.QRCodeResolverDomains;
import com.hp.linkreadersdk.resolver.gson.WhitelistResultAdapter;
import com.hp.linkreadersdk.utils.LinkReaderPreferences;

import javax.inject.Inject;

public class QRCodeResolverDomainDownloader {

    private final QRCodeDomainExecutorHolder qrCodeDomainExecutorHolder;
    /**
     * Stays false until a dispatched download stores domains, and is reset at the start of each
     * dispatch.
     */
    private boolean updated = false;
    private Context context;

    @Inject
    public QRCodeResolverDomainDownloader(QRCodeDomainExecutorHolder qrCodeDomainExecutorHolder, Context context) {
        super();
        this.qrCodeDomainExecutorHolder = qrCodeDomainExecutorHolder;
        this.context = context;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void dispatchUpdateDomainsTask(){
        // Cleared before the request starts, so isUpdated reports false while the download is
        // pending.
        updated = false;
        LinkHttpCalls.getPortalDomains(new HttpResponseHandler() {
                                           @Override
                                           public void onSuccess(LinkHttpResponse response) {
                                               QRCodeResolverDomains qrCodeResolverDomains = WhitelistResultAdapter.getGson().fromJson(response.getBody(), QRCodeResolverDomains.class);
                                               // A null parse result, as Gson returns for an empty
                                               // body, or a missing resolver-domain list leaves
                                               // both the stored domains and the flag untouched.
                                               // Stegasis domains are not checked and are passed on
                                               // as parsed.
                                               if(qrCodeResolverDomains != null && qrCodeResolverDomains.getResolverDomains() != null){
                                                   LinkReaderPreferences.setQrDomains(context, qrCodeResolverDomains.getResolverDomains(), qrCodeResolverDomains.getStegasisDomains());
                                                   updated = true;
                                               }
                                           }

                                           @Override
                                           public void onResponseCode(int code) {
                                               /* Not used */
                                           }

                                           @Override
                                           public void onException(Exception ex) {
                                               Log.e(QRCodeResolverDomainDownloader.class.getSimpleName(), "Error downloading whitelist domains for QR Codes.", ex);
                                           }
                                       },
                qrCodeDomainExecutorHolder);
    }

}
