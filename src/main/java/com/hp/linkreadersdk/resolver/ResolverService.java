package com.hp.linkreadersdk.resolver;

import android.content.Context;
import android.os.AsyncTask;

import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator;
import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;
import com.hp.linkreadersdk.resolver.preview.PreviewInfoResolver;

import javax.inject.Inject;

/**
 * Implements the interface between resolver and other members
 */
public class ResolverService {

    private PreviewInfoResolver previewInfoResolver;
    private MimeTypeResolver mimeTypeResolver;
    private RichPayoffValidator richPayoffValidator;
    private Context context;
    private IconRepositoryService iconRepositoryService;

    @Inject
    public ResolverService(PreviewInfoResolver previewInfoResolver, MimeTypeResolver mimeTypeResolver,
                           RichPayoffValidator richPayoffValidator, Context context, IconRepositoryService iconRepositoryService) {
        this.previewInfoResolver = previewInfoResolver;
        this.mimeTypeResolver = mimeTypeResolver;
        this.richPayoffValidator = richPayoffValidator;
        this.context = context;
        this.iconRepositoryService = iconRepositoryService;
    }

    /**
     * Starts resolving the watermark payload in the background
     *
     * @param clientID            Client Id to be used
     * @param appID               App Id to be used
     * @param payloadDataAsString String with the payload data
     * @param resolverResponseHandler Handler notified of the result
     * @return The already started AsyncTask
     */
    public AsyncTask<String, Void, String> resolveWatermarkPayload(String clientID, String appID, String payloadDataAsString,
                                                                   ResolverResponseHandler resolverResponseHandler) {
        // A fresh task is built per call, because an AsyncTask instance can be executed only once.
        // The payload goes to both the constructor and execute.
        PayloadResolveTask payloadResolveTask = new PayloadResolveTask(clientID, appID, resolverResponseHandler, payloadDataAsString,
                richPayoffValidator, iconRepositoryService, context);
        // This returns at once, and the result reaches resolverResponseHandler. AsyncTask requires
        // execute to be called on the main thread. The returned task lets the caller cancel it.
        payloadResolveTask.execute(payloadDataAsString);
        return payloadResolveTask;
    }
}
