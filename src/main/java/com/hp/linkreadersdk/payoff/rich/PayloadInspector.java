/*
 * Starts resolution of a payoff URI on an AsyncTask, using injected services.
 * executeInspectUrlTask builds a PayloadResolveTask from the caller's token, app id, validator,
 * ResolverResponseHandler and context, plus the injected IconRepositoryService. It then executes
 * the task with the same URI as its argument.
 */
package com.hp.linkreadersdk.payoff.rich;

import android.content.Context;
import android.os.AsyncTask;

import com.google.common.base.Optional;
import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.coins.payoff.ResolverResult;
import com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator;
import com.hp.linkreadersdk.resolver.PayloadResolveTask;
import com.hp.linkreadersdk.resolver.ResolverResponseHandler;
import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PayloadInspector {
    /**
     * Holds the most recently started task; each call to executeInspectUrlTask replaces it.
     */
    private AsyncTask<String, Void, String> inspectTask;

    public static final String RESOLVER_HEADER = "resolver";
    public static final String HPLPP_RESOLVER = "hplpp";
    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final String CONTENT_TYPE_HEADER = "content-type";
    public static final String DEFAULT_MIME_TYPE = "text/html";

    @Inject
    MimeTypeResolver mimeTypeResolver;

    @Inject
    IconRepositoryService iconRepositoryService;

    public static class Result {
        final Optional<ResolverResult> resolverResult = null;

        public Optional<ResolverResult> getResolverResult() {
            return resolverResult;
        }
    }

    public void executeInspectUrlTask(String token, String appId, String finalPayoffUri, RichPayoffValidator linkValidator, ResolverResponseHandler callback, Context applicationContext) {
        // The URI goes both to the constructor and to execute, so the task also receives it as its
        // background input.
        inspectTask = new PayloadResolveTask(token, appId, callback, finalPayoffUri, linkValidator, iconRepositoryService, applicationContext).execute(finalPayoffUri);
    }
}
