/*
 * Runs free-text searches against the phone server for public Auras and Channels (/search/global)
 * and for public overlays (/augmentation/search), and hands the results to a caller-supplied
 * ResultHandler. Each search builds a ResultsRequest from the list options and filters, submits it
 * through the context's client, and attaches an anonymous handler that maps the parsed payload
 * into SDK objects. While mapping, the handler can write objects and decoded thumbnails into the
 * context's database so later reads find them locally. Services are created lazily and cached per
 * RentatixContext, so getService must be called before any search.
 */
package com.rentatix.aurasmasdk;

import android.util.Base64;
import android.util.Pair;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.ResultsRequest;
import com.rentatix.aurasmasdk.http.response.ResultHttpHandler;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.rentatix.aurasmasdk.util.Statics;
import com.rentatix.aurasmasdk.util.ThumbnailCacheObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that can be used to
 * <ul> <li> search for public Auras and Channels </li>
 * <li> search for Overlays that have been made public for all users to view</li>
 * </ul>
 */
@KeepFullSDK
public final class SearchService {
    /**
     * Shared by both searches to record database write failures during prefetch without failing
     * the search.
     */
    private static final ALog LOG = new ALog("SearchService");

    /**
     * One hit returned by the global search: the id and type string identify the hit, and doc
     * carries the full record when the server includes it.
     */
    @IncreasedVisibilityForTests
    static class GlobalSearchResult extends JacksonConstructable {
        @JsonProperty("doc")
        public GlobalSearchDoc doc;
        @JsonProperty("id")
        public String id;
        @JsonProperty("type")
        public String type;
        @JsonProperty("rev")
        public String rev;

        /**
         * Builds the lightweight result handed to the caller from id and type alone, so it works
         * even when doc is absent.
         */
        SearchResult getSearchResult()
        {
            return new SearchResult(this.id, this.type);
        }

        /**
         * Chooses the model by matching the type string against the ObjectType names; any other
         * type gives null, and doc must be non-null for the two matching cases, which the search
         * handler checks before calling.
         */
        Object getObject()
        {
            if(ObjectType.Aura.name.equals(this.type))
            {
                return this.doc.toAura();
            }
            if(ObjectType.Channel.name.equals(this.type))
            {
                return this.doc.toChannel();
            }
            return null;
        }

        /**
         * Used by the search handler to decide whether a thumbnail write is possible for this hit.
         */
        boolean hasImageData()
        {
            return this.doc != null && this.doc.imageData != null;
        }

        /**
         * Decodes the Base64 image and wraps it in a cache entry keyed by the hit's id, with the
         * MD5 of the decoded bytes as the hash; it returns null when doc or imageData is missing.
         */
        ThumbnailCacheObject getThumbnailCacheObject()
        {
            ThumbnailCacheObject obj = null;
            if(this.doc != null && this.doc.imageData != null)
            {
                final byte[] imageData = Base64.decode(this.doc.imageData, Base64.DEFAULT);
                if(imageData != null)
                {
                    obj = new ThumbnailCacheObject(this.id, Statics.md5(imageData), imageData);
                }
            }
            return obj;
        }
    }

    /**
     * One record type serves both Auras and Channels; toAura and toChannel each read only the
     * fields their model needs.
     */
    @IncreasedVisibilityForTests
    static class GlobalSearchDoc extends JacksonConstructable {
        @JsonProperty("id")
        public String id;
        @JsonProperty("rev")
        public String rev;
        @JsonProperty("name")
        public String name;
        @JsonProperty("triggerId")
        public String triggerId;
        @JsonProperty("description")
        public String description;
        @JsonProperty("ownerId")
        public String ownerId;
        @JsonProperty("channelId")
        public String channelId;
        @JsonProperty("creationTime")
        public long creationTime;
        @JsonProperty("updateTime")
        public long updateTime;
        @JsonProperty("privacy")
        public String privacy;
        @JsonProperty("permissions")
        public AuraPermissions permissions;
        @JsonProperty("ratingPrompt")
        public boolean ratingPrompt;
        /**
         * Boxed so that a missing isDefault stays null rather than becoming false before it
         * reaches the Channel.
         */
        @JsonProperty("isDefault")
        public Boolean isDefaultBoolean;
        @JsonProperty("trackGroup")
        public String trackGroup;
        @JsonProperty("trackWeight")
        public Integer trackWeight;
        @JsonProperty("priority")
        public Integer priority;
        @JsonProperty("latitude")
        public Double latitude;
        @JsonProperty("longitude")
        public Double longitude;
        @JsonProperty("viewport")
        public String viewportId;
        @JsonProperty("links")
        public Link[] links;
        @JsonProperty("imageData")
        public String imageData;

        /**
         * Description, ownerId, privacy, isDefault and imageData are not passed to the Aura.
         */
        public Aura toAura()
        {
            return new Aura(id, rev, channelId, creationTime, name, triggerId,
                updateTime, ratingPrompt, trackGroup, trackWeight, latitude, longitude,
                priority, links, viewportId, permissions);
        }

        /**
         * Uses the channel-specific fields that toAura ignores; the position-sensitive argument
         * order must follow the Channel constructor.
         */
        public Channel toChannel()
        {
            return new Channel(id,rev,name,creationTime,updateTime,description,ownerId,privacy,isDefaultBoolean);
        }
    }

    /**
     * One hit from the accessory search, turned into an Overlay and an optional thumbnail when
     * Jackson builds it, so the handler needs no further conversion.
     */
    @IncreasedVisibilityForTests
    static class AccessoryOverlay extends JacksonConstructable{
        final Overlay overlay;
        final ThumbnailCacheObject idThumbnail;

        /**
         * Jackson calls this with the server's JSON keys, including the underscore-prefixed _id
         * and _rev.
         */
        @JsonCreator
        public AccessoryOverlay(
            @JsonProperty("_id")
            String id,
            @JsonProperty("_rev")
            String rev,
            @JsonProperty("name")
            String name,
            @JsonProperty("augType")
            String augType,
            @JsonProperty("augDataUrl")
            String augDataUrl,
            @JsonProperty("streamUrl")
            String streamUrl,
            @JsonProperty("width")
            Integer width,
            @JsonProperty("height")
            Integer height,
            @JsonProperty("rotation")
            int rotation,
            @JsonProperty("fixToPlane")
            boolean fixToPlane,
            @JsonProperty("ignoreGravity")
            boolean ignoreGravity,
            @JsonProperty("previewAnchors")
            Anchors previewAnchors,
            @JsonProperty("imageData") String imageData)
        {
            // Fields absent from the search JSON are filled with fixed values, so every overlay
            // built here carries Status.Complete and zero for both long arguments.
            this.overlay = new Overlay(id, rev, name, augType, augDataUrl, streamUrl, null, false, width, height, Status.Complete.name, 0L, 0L, rotation, fixToPlane, ignoreGravity, false);
            this.overlay.setPreviewAnchors(previewAnchors);
            // With no imageData there is no thumbnail; otherwise the cache entry is keyed by the
            // overlay's _id and hashed by MD5 of the decoded bytes.
            byte[] imageBytes =imageData == null ? null : Base64.decode(imageData, Base64.DEFAULT);
            this.idThumbnail = imageBytes == null ?
                    null : new ThumbnailCacheObject(id, Statics.md5(imageBytes), imageBytes);
        }

        /**
         * Builds an instance directly, without JSON, so the search handler can be exercised with
         * prepared overlays.
         */
        @IncreasedVisibilityForTests
        AccessoryOverlay(final Overlay overlay, ThumbnailCacheObject thumbnailCacheObject)
        {
            this.overlay = overlay;
            this.idThumbnail = thumbnailCacheObject;
        }
    }

    /**
     * Holds one service per context; every access goes through the synchronized getService, so
     * concurrent callers get the same instance.
     */
    private static Map<RentatixContext, SearchService> CONTEXT_TO_SERVICE_MAP = new
            HashMap<RentatixContext, SearchService>();

    /**
     * Get an instance of the SearchService, which cannot make network requests without an instance
     * of the RentatixContext
     *
     * @throws RentatixException  thrown if the context is null
     */
    @KeepFullSDK
    public static synchronized SearchService getService(RentatixContext context)
            throws RentatixException
    {
        // Fails before the map is touched, so null never becomes a key.
        if(context == null)
        {
            throw new RentatixException(null, new NullPointerException("Rentatix context is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }
        // Creates the service on first request; later calls with an equal context return the
        // cached one.
        SearchService service = CONTEXT_TO_SERVICE_MAP.get(context);
        if(service == null)
        {
            service = new SearchService(context);
            CONTEXT_TO_SERVICE_MAP.put(context, service);
        }
        return service;
    }

    /**
     * Supplies both the HTTP client used to submit requests and the database used for prefetch
     * writes.
     */
    private final RentatixContext rentatixCtx;

    @IncreasedVisibilityForTests
    protected SearchService(RentatixContext context)
    {
        this.rentatixCtx = context;
    }

    /**
     * Search for public Auras and Channels
     *
     * @param freeTextSearchQuery     The free text query text.  If null, this will query for all
     *                                objects
     * @param objectTypeFilter        The optional object type to filter (can be null)
     * @param callback                The callback that initiated after the search is complete.
     *                                This must be non-null.
     * @throws RentatixException       Thrown when callback is null
     */
    @KeepFullSDK
    public void findPublicContent(final String freeTextSearchQuery,
                                  final ObjectType objectTypeFilter,
                                  ListOptions listOptions,
                                  final ResultHandler<List<SearchResult>> callback)
            throws RentatixException
    {
        // Checked before any request is built, so no network call happens when there is nowhere to
        // deliver the result.
        if(callback == null)
        {
            throw new RentatixException(null, new NullPointerException("callback is null"),RentatixErrorType.CALLBACK_IS_NULL);
        }
        // A null options argument means defaults, so the handler can read prefetch flags without
        // null checks.
        if(listOptions == null)
        {
            listOptions = new ListOptions();
        }

        // Thumbnails are stored alongside the objects, so prefetching them implies prefetching objects
        if(listOptions.prefetchThumbnails())
        {
            // This sets the flag on the caller's own ListOptions object, so it stays set after the
            // call returns.
            listOptions.setPrefetchObjects(true);
        }

        // Final alias so the anonymous handler can read the options after the parameter may have
        // been reassigned above.
        final ListOptions resultOptions = listOptions;
        final ResultsRequest<GlobalSearchResult> request = new ResultsRequest<GlobalSearchResult>(listOptions, GlobalSearchResult.class);

        // Without a filter no type parameter is sent and both Auras and Channels can come back.
        if(objectTypeFilter != null)
        {
            request.addParam("type", objectTypeFilter.name);
        }

        // A null or empty query becomes the wildcard "*"; for example, passing "" sends
        // searchText=*, which the documentation describes as querying all objects.
        if(freeTextSearchQuery != null
                && !"".equals(freeTextSearchQuery))
        {
            request.addParam("searchText", freeTextSearchQuery);
        }
        else
        {
            request.addParam("searchText", "*");
        }

        // Both the server type and the endpoint must be set before the request is submitted below.
        request.setRentatixServerType(ServerType.PHONE);
        request.setEndpoint("/search/global");

        // Runs once the response is parsed: an error goes straight to the caller with a null list,
        // otherwise each hit is converted and optionally cached before the caller sees the list.
        final ResultHandler<Pair<List<GlobalSearchResult>, Map<String, List<String>>>> resultHandler = new ResultHandler<Pair<List<GlobalSearchResult>, Map<String, List<String>>>>()
        {
            @Override
            public void handleResult(Pair<List<GlobalSearchResult>, Map<String, List<String>>> payload,
                                     Throwable throwable)
            {
                if(throwable != null)
                {
                    callback.handleResult(null, throwable);
                }
                else
                {

                    // Sized to the number of hits, since every hit yields exactly one
                    // SearchResult, whether or not its prefetch succeeds.
                    final List<SearchResult> searchResults = new ArrayList<SearchResult>(payload.first.size());
                    for(final GlobalSearchResult result : payload.first)
                    {
                        final SearchResult searchResult = result.getSearchResult();
                        searchResults.add(searchResult);

                        // Object prefetch needs the full document; hits without a doc are still
                        // returned but nothing is stored for them.
                        if(resultOptions.prefetchObjects() && result.doc != null)
                        {
                            try
                            {
                                // Only Aura and Channel have database models here; any other type
                                // is returned to the caller without being stored.
                                switch(searchResult.getType())
                                {
                                    case Aura:
                                        // The cast holds because getObject returns an Aura
                                        // whenever the type string matches the Aura name.
                                        SearchService.this.rentatixCtx.getDatabase().createOrUpdate(Aura.class, (Aura) result.getObject());
                                        break;
                                    case Channel:
                                        SearchService.this.rentatixCtx.getDatabase().createOrUpdate(Channel.class, (Channel) result.getObject());
                                        break;
                                    default:
                                        break;
                                }
                            }
                            catch(SQLException e)
                            {
                                // A failed write is logged and the loop continues, so the caller
                                // still receives the result and the remaining hits are processed.
                                LOG.error("An error occurred while trying to insert the model into the database.", e);
                            }
                        }
                        // Checked separately from the object write; hasImageData also requires
                        // doc, so a hit with no document never reaches the thumbnail write.
                        if(resultOptions.prefetchThumbnails()
                            && result.hasImageData())
                        {
                            try
                            {
                                SearchService.this.rentatixCtx.getDatabase().createOrUpdate(ThumbnailCacheObject.class, result.getThumbnailCacheObject());
                            }
                            catch(SQLException e)
                            {
                                LOG.error("An error occurred while trying to insert the thumbnail into the database.", e);
                            }
                        }
                    }

                    // The throwable is always null on this branch, so callers get a list and no
                    // error.
                    callback.handleResult(searchResults, throwable);
                }
            }
        };

        // The request is sent first and the handler is attached to the returned future; the
        // handler receives the parsed list together with the response header map.
        final RequestFutureTask future = this.rentatixCtx.getClient().submit(request);
        future.withRentatixThreadCallback(new ResultHttpHandler<>(resultHandler));
    }

    /**
     * Search for public accessories
     *
     * @param freeTextSearchQuery     The free text query text.  If null, this will query for all
     *                                objects
     * @param augType                 Filter by augType, can be null
     * @param resultOptions       List options, can be null
     * @param callback                The callback that initiated after the search is complete.
     *                                This must be non-null.
     * @throws RentatixException       Thrown when callback is null
     */
    @KeepFullSDK
    public void findAccessories(final String freeTextSearchQuery,
                                final OverlayType augType,
                                ListOptions resultOptions,
                                final ResultHandler<List<Overlay>> callback)
            throws RentatixException
    {
        // Same early check as findPublicContent: a null callback throws before any request is
        // built.
        if(callback == null)
        {
            throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
        }

        // Unlike findPublicContent, the options are never changed here, so prefetchObjects has no
        // effect on accessory searches.
        if(resultOptions == null)
        {
            resultOptions = new ListOptions();
        }

        // The response list is parsed as AccessoryOverlay, so each item arrives already converted
        // to an Overlay and its thumbnail.
        final ResultsRequest<AccessoryOverlay> request = new ResultsRequest<AccessoryOverlay>(resultOptions, AccessoryOverlay.class);

        if(augType != null)
        {
            // Filters on the overlay type name; with no augType every type is searched.
            request.addParam("augType",augType.name);
        }

        // The same wildcard rule as the global search: a null or empty query sends "*".
        if(freeTextSearchQuery != null
                && !"".equals(freeTextSearchQuery))
        {
            request.addParam("searchText", freeTextSearchQuery);
        }
        else
        {
            request.addParam("searchText", "*");
        }

        request.setRentatixServerType(ServerType.PHONE);
        request.setEndpoint("/augmentation/search");

        // Final copy of the possibly reassigned options so the anonymous handler can capture it.
        final ListOptions listOptions = resultOptions;
        final ResultHandler<Pair<List<AccessoryOverlay>, Map<String, List<String>>>> resultHandler = new ResultHandler<Pair<List<AccessoryOverlay>, Map<String, List<String>>>>()
        {
            @Override
            public void handleResult(Pair<List<AccessoryOverlay>, Map<String, List<String>>> payload,
                                     Throwable throwable)
            {
                if(throwable != null)
                {
                    callback.handleResult(null, throwable);
                }
                else
                {
                    // One Overlay per hit, in server order; thumbnail caching never removes an
                    // entry from the list.
                    final List<Overlay> accessories = new ArrayList<Overlay>(payload.first.size());
                    for(final AccessoryOverlay accessory : payload.first)
                    {
                        accessories.add(accessory.overlay);
                        // Thumbnails are stored only when requested and only for hits whose JSON
                        // carried imageData.
                        if(listOptions.prefetchThumbnails()&&accessory.idThumbnail != null){
                            try {
                                SearchService.this.rentatixCtx.getDatabase().createOrUpdate(ThumbnailCacheObject.class, accessory.idThumbnail);
                            } catch (SQLException e) {
                                // Logged and ignored so one failed thumbnail write does not stop
                                // the remaining overlays from being processed or delivered.
                                LOG.error("An error occurred while trying to insert the model into the database.", e);
                            }
                        }
                    }
                    // Reached only when the throwable is null, so the caller always gets a list on
                    // success.
                    callback.handleResult(accessories, throwable);
                }
            }
        };

        // The request goes to the phone server through the context's client, and the handler is
        // attached to the returned future.
        final RequestFutureTask future = this.rentatixCtx.getClient().submit(request);
        future.withRentatixThreadCallback(new ResultHttpHandler<>(resultHandler));
    }

}
