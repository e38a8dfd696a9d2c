package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.request.PostFormJsonRequest;
import com.rentatix.aurasmasdk.http.response.SimpleHttpHandler;
import com.rentatix.aurasmasdk.http.util.ConnectionHelpers;
import com.rentatix.aurasmasdk.matching.MatchResult;
import com.rentatix.aurasmasdk.util.ALog;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance per RentatixContext, created on first use by getService. It records aura, trigger
 * and overlay ids in that context's local content cache and commits them to the context's
 * database.
 */
@KeepFullSDK
public class CachedContentService {
    private static final ALog LOG = new ALog("CachedContentService");
    private final RentatixContext rentatixContext;

    /**
     * Keyed by context, so repeated getService calls with the same context return the same
     * instance.
     */
    private static Map<RentatixContext, CachedContentService> contextToServiceMap = new HashMap<RentatixContext, CachedContentService>();

    /**
     * A null context throws straight away. Any other context gets its existing service, or a new
     * one is created and registered.
     */
    @KeepFullSDK
    public static CachedContentService getService(final RentatixContext rentatixContext)
            throws RentatixException {
        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException("rentatixContext is null"),
                    RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }

        CachedContentService returnedService = contextToServiceMap.get(rentatixContext);
        if (returnedService == null) {
            returnedService = new CachedContentService(rentatixContext);
            contextToServiceMap.put(rentatixContext, returnedService);
        }

        return returnedService;
    }

    private CachedContentService(final RentatixContext rentatixContext) {
        this.rentatixContext = rentatixContext;
    }

    /**
     * A null callback throws. Every other outcome, including a null auraId, is reported through
     * the callback exactly once. An aura already in the AuraStore is handled synchronously on the
     * calling thread. Otherwise it is fetched from the server and the callback runs on the Rentatix
     * thread.
     */
    @KeepFullSDK
    public void cacheAura(final String auraId, final ResultHandler<Void> callback)
            throws RentatixException {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"),
                    RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (auraId == null) {
            callback.handleResult(
                    null,
                    new RentatixException(null, new NullPointerException(
                            "The auraId parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        // if aura is already known, add it immediately and return
        if (rentatixContext.getAuraStore().containsObjectWithId(auraId)) {
            // Aura with that Id known, so just add it to the local cache
            Aura aura = rentatixContext.getAuraStore().getById(auraId);

            // aura details already loaded, just add them to cache without preloading overlays
            addAuraDetailsToCache(aura, false);

            // Commit the local cache.
            try {
                // Commits after all ids are inserted. If the commit fails, the callback gets
                // DB_SQL_ERROR and the success result is skipped.
                rentatixContext.localContentCache().commit(rentatixContext.getDatabase());
            } catch (SQLException ex) {
                LOG.error("Error committing LocalCache to DB:", ex);
                callback.handleResult(null, new RentatixException("Aura cache failed", ex, RentatixErrorType.DB_SQL_ERROR));
                return;
            }
            callback.handleResult(null, null);
            return;
        }

        // otherwise, fetch the whole Aura and cache it
        final ResultHandler<MatchResult> internalCallback = new ResultHandler<MatchResult>() {

            @Override
            public void handleResult(final MatchResult response, final Throwable exception) {
                if (exception != null) {
                    callback.handleResult(null, exception);
                    return;
                }

                // A null response, or one with no matches, counts as AURA_NOT_AVAILABLE rather
                // than success.
                if (response == null || !response.hasMatches()) {
                    // the discoverData call returned no matching aura
                    LOG.info("CacheAura: No match.");
                    callback.handleResult(
                            null,
                            new RentatixException("Aura cannot be cached on this device", null,
                                    RentatixErrorType.AURA_NOT_AVAILABLE));
                    return;
                }

                // Each aura is added to the AuraStore before its ids go into the cache. Passing
                // true asks for overlay preloading, which still depends on global options and
                // Wi-Fi.
                for (Aura aura : response.matchedAuras) {
                    rentatixContext.getAuraStore().add(aura);

                    // cache the aura and preload its overlays if allowed
                    addAuraDetailsToCache(aura, true);
                }

                // matchedTriggers may be null even when auras matched, because only hasMatches is
                // checked above.
                if (response.matchedTriggers != null) {
                    for (Trigger trigger : response.matchedTriggers) {
                        rentatixContext.getTriggerStore().add(trigger);
                    }
                }

                // Commit the local cache.
                try {
                    rentatixContext.localContentCache().commit(rentatixContext.getDatabase());
                } catch (SQLException ex) {
                    LOG.error("Error committing LocalCache to DB:", ex);
                    callback.handleResult(null, new RentatixException("Aura cache failed", ex, RentatixErrorType.DB_SQL_ERROR));
                    return;
                }

                callback.handleResult(null, null);
            }
        };

        // call discoverData with includeModelData set to true
        JavaType javaType = TypeFactory.defaultInstance().uncheckedSimpleType(MatchResult.class);
        PostFormJsonRequest<MatchResult> request = new PostFormJsonRequest<MatchResult>(javaType);
        request.setRentatixServerType(ServerType.PHONE);
        request.setEndpoint("aura/discoverData");
        request.addParam("auraId", auraId);
        // Model data is requested but overlays are not. Overlay data comes only through
        // preloadOverlayIfNeeded.
        request.addParam("includeModelData", String.valueOf(true));
        request.addParam("includeOverlays", String.valueOf(false));
        rentatixContext.getClient().submit(request)
                .withRentatixThreadCallback(new SimpleHttpHandler<MatchResult>(internalCallback));
    }

    /**
     * An id missing from the AuraStore is not an error, and the callback reports success. A commit
     * failure here is only logged, and the callback still reports success.
     */
    @KeepFullSDK
    public void uncacheAura(final String auraId, final ResultHandler<Void> callback)
            throws RentatixException {
        if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"),
                    RentatixErrorType.CALLBACK_IS_NULL);
        }

        if (auraId == null) {
            callback.handleResult(
                    null,
                    new RentatixException(null, new NullPointerException(
                            "The auraId parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
            return;
        }

        // Check if Aura is cached.
        if (rentatixContext.getAuraStore().containsObjectWithId(auraId)) {
            // The aura is read before attemptDelete because its trigger id is needed below.
            Aura aura = rentatixContext.getAuraStore().getById(auraId);

            // Remove the Aura from the cached content database.
            rentatixContext.localContentCache().removeEntry(auraId);
            rentatixContext.getAuraStore().attemptDelete(auraId);

            // Remove the Trigger from the cached content database.
            if (aura != null) {
                rentatixContext.localContentCache().removeEntry(aura.getTriggerId());
                rentatixContext.getTriggerStore().attemptDelete(aura.getTriggerId());
            }

            // Commit the local cache.
            try {
                rentatixContext.localContentCache().commit(rentatixContext.getDatabase());
            } catch (SQLException ex) {
                LOG.error("Error committing LocalCache to DB:", ex);
            }
        }

        callback.handleResult(null, null);
    }

    /**
     * Registers the aura id, its trigger id and each link's overlay id with the default timeout.
     * Nothing is committed here, so the caller must commit the cache afterwards.
     */
    void addAuraDetailsToCache(Aura aura, boolean downloadData) {
        rentatixContext.localContentCache().insertDefaultTimeoutId(aura.getId());
        rentatixContext.localContentCache().insertDefaultTimeoutId(aura.getTriggerId());

        for (Link link : aura.getLinks()) {
            rentatixContext.localContentCache().insertDefaultTimeoutId(link.getOverlayId());

            if(downloadData) {
                preloadOverlayIfNeeded(link.getOverlayId());
            }
        }
    }

    @IncreasedVisibilityForTests
    void preloadOverlayIfNeeded(String overlayId) {
        // Preloading is allowed when there are no global options or they do not disable it. It
        // also requires Wi-Fi.
        boolean isPreDownloadedOverlaysOff = rentatixContext.getGlobalOptions() != null
                && rentatixContext.getGlobalOptions().hasDisabledPreDownloadingOverlayData();
        boolean shouldPreloadOverlay = !isPreDownloadedOverlaysOff && ConnectionHelpers.isWifi(rentatixContext.getAndroidContext());

        if (shouldPreloadOverlay) {
            rentatixContext.getCoreDownloadManager().preloadOverlay(overlayId);
        }
    }
}
