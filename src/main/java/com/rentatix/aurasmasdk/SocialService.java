/*
 * Sends the SDK's social requests: like counts for auras, channels and the app, likes and unlikes,
 * channel subscriptions, share links, screenshot uploads and inappropriate-content flags.
 * getService keeps one instance per context in a static map. Most public methods build a request,
 * set the PHONE server and an endpoint, submit it to the context's client and attach one of the
 * nested handlers. Each handler turns the parsed response into the value the caller's
 * ResultHandler gets, or passes the failure on. Some methods throw at once for a null callback or
 * a licence refusal; others report bad input through the callback instead.
 */
package com.rentatix.aurasmasdk;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.GetJsonRequest;
import com.rentatix.aurasmasdk.http.request.PostFormRequest;
import com.rentatix.aurasmasdk.http.request.PostMultipartRequest;
import com.rentatix.aurasmasdk.http.request.ResultsRequest;
import com.rentatix.aurasmasdk.http.response.HttpHandler;
import com.rentatix.aurasmasdk.http.response.ResultHttpHandler;
import com.rentatix.aurasmasdk.http.response.SimpleHttpHandler;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.rentatix.aurasmasdk.util.SocialHelper;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One SocialService per RentatixContext. Each call sends one request to the PHONE server and
 * reports back through withRentatixThreadCallback.
 */
@KeepFullSDK
public final class SocialService {
	
	private static final ALog LOG = new ALog("Social");
	/**
	 * Services keyed by context. Entries are added only in getService and nothing in this class
	 * removes them, so a context keeps its service for as long as the map holds it.
	 */
	private static Map<RentatixContext, SocialService> contextToServiceMap = new HashMap<RentatixContext, SocialService>();
	
	private final RentatixContext rentatixContext;
	/**
	 * Does the subscription edits for both editSubscribed and editSubscribedPlugin, built on the
	 * same context as this service.
	 */
	private final SocialHelper socialHelper;

	private SocialService(RentatixContext rentatixContext, SocialHelper socialHelper) {
		this.rentatixContext = rentatixContext;
		this.socialHelper = socialHelper;
	}
	
	/**
	 * Returns the stored service for the context, creating and storing one on first use. Two calls
	 * with equal contexts, by the context's equals and hashCode, get the same instance. A null
	 * context throws before the map is touched.
	 */
	@KeepFullSDK
    public static SocialService getService(RentatixContext rentatixContext) throws RentatixException {
        if (rentatixContext == null) {
            throw new RentatixException(null, new NullPointerException(
                    "Rentatix context is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
        }
        
        SocialService result = contextToServiceMap.get(rentatixContext);
        if (result == null) {
            result = new SocialService(rentatixContext, new SocialHelper(rentatixContext));
            
            contextToServiceMap.put(rentatixContext, result);
        }
        
        return result;
    }
	
	//
	// Public Social methods
	//
	
	@KeepFullSDK
	public void auraLikes(String auraId, QueryOptions options,
			ResultHandler<LikeInfo> callback) {
		// Reads one aura's like info, parsed as LikeInfo; GetLikesHttpHandler then sets the aura
		// id on it. The request is still sent when callback is null; only the handler is left off,
		// so the result is not delivered.
		GetJsonRequest<LikeInfo> request = new GetJsonRequest<LikeInfo>(
				TypeFactory.defaultInstance().uncheckedSimpleType(
						LikeInfo.class));
		
		// The no-cache header is added only when options are given and ask to bypass the cache;
		// null options add no header.
		if(options != null && options.bypassCache())
			request.addRequestHeader("Cache-Control", "no-cache");
		request.setRentatixServerType(ServerType.PHONE);
		request.setEndpoint("/aura/getRating");
		request.addRequestQueryParam("id", auraId);
		
		RequestFutureTask clientFuture = rentatixContext.getClient().submit(request);
		if (callback != null) {
			clientFuture.withRentatixThreadCallback(new GetLikesHttpHandler(auraId, callback));
		}
	}
	
	/**
	 * Same flow as auraLikes against the channel rating endpoint, with the channel id set on the
	 * returned LikeInfo.
	 */
	@KeepFullSDK
	public void channelLikes(String channelId, QueryOptions options, 
			ResultHandler<LikeInfo> callback) {
		GetJsonRequest<LikeInfo> request = new GetJsonRequest<LikeInfo>(
				TypeFactory.defaultInstance().uncheckedSimpleType(
						LikeInfo.class));
		
		if(options != null && options.bypassCache())
			request.addRequestHeader("Cache-Control", "no-cache");
		request.setRentatixServerType(ServerType.PHONE);
		request.setEndpoint("/channels/getRating");
		request.addRequestQueryParam("id", channelId);
		
		RequestFutureTask clientFuture = rentatixContext.getClient().submit(request);
		if (callback != null) {
			clientFuture.withRentatixThreadCallback(new GetLikesHttpHandler(channelId, callback));
		}
	}
	
	/**
	 * App-wide likes take no id, so the handler gets null and the returned LikeInfo has its id set
	 * to null.
	 */
	@KeepFullSDK
	public void appLikes(QueryOptions options,
			ResultHandler<LikeInfo> callback) {
		GetJsonRequest<LikeInfo> request = new GetJsonRequest<LikeInfo>(
				TypeFactory.defaultInstance().uncheckedSimpleType(
						LikeInfo.class));
		
		if(options != null && options.bypassCache())
			request.addRequestHeader("Cache-Control", "no-cache");
		request.setRentatixServerType(ServerType.PHONE);
		request.setEndpoint("/app/getRating");
		
		RequestFutureTask clientFuture = rentatixContext.getClient().submit(request);
		if (callback != null) {
			clientFuture.withRentatixThreadCallback(new GetLikesHttpHandler(null, callback));
		}
	}
	
	/**
	 * Sends the aura id under the form field "id"; on success the callback gets the same id back
	 * from LikeHttpHandler.
	 */
	@KeepFullSDK
	public void likeAura(String auraId, ResultHandler<String> callback) {
		likeObject(auraId, "id", "/aura/like", callback);
	}
	
	/**
	 * Liking a channel sends the id under "channelId", while unlikeChannel sends it under "id".
	 */
	@KeepFullSDK
	public void likeChannel(String channelId, ResultHandler<String> callback) {
		likeObject(channelId, "channelId", "/channels/like", callback);
	}
	
	/**
	 * Shared by likeAura and likeChannel. A null id goes straight to the callback as
	 * PARAMETER_IS_NULL and no request is made. Otherwise a form POST carries the id under
	 * paramField. A null callback is allowed because LikeHttpHandler checks it before each use.
	 */
	private void likeObject(String objectId, String paramField, String endPoint, 
	                        ResultHandler<String> callback) {
	    if (objectId == null) {
	        if (callback != null) {
	            callback.handleResult(null, new RentatixException(null,
	                    new NullPointerException("The ID cannot be null"), RentatixErrorType.PARAMETER_IS_NULL));
	        }
	    } else {
	        PostFormRequest<Void> request = new PostFormRequest<Void>();
	        request.setRentatixServerType(ServerType.PHONE);
	        request.setEndpoint(endPoint);
	        request.addParam(paramField, objectId);
	        
	        rentatixContext.getClient().submit(request).withRentatixThreadCallback(
	                new LikeHttpHandler(objectId, callback));
	    }
	}
	
	/**
	 * Posts with no parameters. The callback's result type is Void, so it only learns whether the
	 * call succeeded or failed.
	 */
	@KeepFullSDK
	public void likeApp(ResultHandler<Void> callback) {
	    PostFormRequest<Void> request = new PostFormRequest<Void>();
	    request.setRentatixServerType(ServerType.PHONE);
	    request.setEndpoint("/app/like");
	    
	    rentatixContext.getClient().submit(request).withRentatixThreadCallback(
	            new SimpleHttpHandler<Void>(callback));
	}
	
	@KeepFullSDK
	public void unlikeAura(String auraId, ResultHandler<String> callback) {
		unlikeObject(auraId, "/aura/unlike", callback);
	}
	
	@KeepFullSDK
	public void unlikeChannel(String channelId, ResultHandler<String> callback) {
		unlikeObject(channelId, "/channels/unlike", callback);
	}
	
	/**
	 * Same null-id handling as likeObject, but the id always goes under "id", whatever the object
	 * type.
	 */
	private void unlikeObject(String objectId, String endPoint,
	                          ResultHandler<String> callback) {
		if (objectId == null) {
			if (callback != null) {
				callback.handleResult(null, new RentatixException(null,
						new NullPointerException("The ID cannot be null"), RentatixErrorType.PARAMETER_IS_NULL));
			}
		} else {
			PostFormRequest<Void> request = new PostFormRequest<Void>();
			request.setRentatixServerType(ServerType.PHONE);
			request.setEndpoint(endPoint);
			request.addParam("id", objectId);
			
			rentatixContext.getClient().submit(request).withRentatixThreadCallback(
					new LikeHttpHandler(objectId, callback));
		}
	}
	
	@KeepFullSDK
	public void unlikeApp(ResultHandler<Void> callback) {
	    PostFormRequest<Void> request = new PostFormRequest<Void>();
	    request.setRentatixServerType(ServerType.PHONE);
	    request.setEndpoint("/app/unlike");
	    
	    rentatixContext.getClient().submit(request).withRentatixThreadCallback(
	            new SimpleHttpHandler<Void>(callback));
	}
	
	/**
	 * A null callback throws before anything is sent, since the result would have nowhere to go.
	 * Null options are replaced by a new ListOptions, so the internal callback can read
	 * prefetchObjects without a null check.
	 */
	@KeepFullSDK
	public void listSubscribed(ListOptions options, final ResultHandler<List<ChannelSubscriptionInfo>> callback) throws RentatixException {
	    if (callback == null) {
	        throw new RentatixException(null,
	                new NullPointerException("callback is null"),
	                RentatixErrorType.CALLBACK_IS_NULL);
	    }
	    
	    final ListOptions capturedOptions = options != null ? options : new ListOptions();
	    
	    ResultsRequest<ChannelSubscriptionInfo> request = new ResultsRequest<ChannelSubscriptionInfo>(
	            capturedOptions, ChannelSubscriptionInfo.class);
        request.setRentatixServerType(ServerType.PHONE);
        request.setEndpoint("/channels/listSubscribed");
        
        // Adapts the paged response. ResultHttpHandler delivers a pair whose first item is the
        // channel list. The second item, a map of string lists, is not passed to the caller.
        ResultHandler<Pair<List<ChannelSubscriptionInfo>, Map<String, List<String>>>> internalCallback = 
                new ResultHandler<Pair<List<ChannelSubscriptionInfo>, Map<String, List<String>>>>() {

            @Override
            public void handleResult(Pair<List<ChannelSubscriptionInfo>, Map<String, List<String>>> result,
                    Throwable exception) {
                if (exception != null) {
                    callback.handleResult(null, exception);
                } else {
                    // With prefetch on, each channel document is written to the local database
                    // before the caller sees the list. A failed write is only logged: the loop
                    // goes on to the next channel and the caller still gets the full list.
                    if (capturedOptions.prefetchObjects() && result.first.size() > 0) {
                        for (ChannelSubscriptionInfo channelInfo : result.first) {
                            try {
                                rentatixContext.getDatabase().createOrUpdate(
                                        Channel.class, channelInfo.getChannelDoc());
                            } catch (SQLException sqle) {
                                LOG.error("An error occurred while trying to insert a channel into the database.", sqle);
                            }
                        }
                    }
                    callback.handleResult(result.first, exception);
                }
            }
            
        };
	    
	    RequestFutureTask clientFuture = rentatixContext.getClient().submit(request);
	    if (callback != null) {
	        clientFuture.withRentatixThreadCallback(new ResultHttpHandler<ChannelSubscriptionInfo>(internalCallback));
	    }
	}
	
	/**
	 * The licence check throws at once instead of reporting through the callback; when it passes,
	 * the edit is done by SocialHelper.
	 */
	@KeepFullSDK
    public void editSubscribed(List<String> add, List<String> remove, ResultHandler<Boolean> callback) throws RentatixException {
	    if (!rentatixContext.canEditSubscribed()) {
	        throw new RentatixException("Invalid credentials: Licence key does not allow editSubscribed",
	                null, RentatixErrorType.INVALID_KEY_CREDENTIALS);
	    }
	    socialHelper.editSubscribed(add, remove, callback);
	}
	
	// Hook for the plug-in.
	public void editSubscribedPlugin(List<String> add, List<String> remove, ResultHandler<Boolean> callback) {
	    // Goes straight to SocialHelper, without the canEditSubscribed licence check that
	    // editSubscribed applies.
	    socialHelper.editSubscribed(add, remove, callback);
	}
	
	/**
	 * A null callback throws. A null channel id is passed to the callback as PARAMETER_IS_NULL and
	 * no request is made. JsonShareLinkHttpHandler turns a response without a link into
	 * SERVER_ERROR.
	 */
	@KeepFullSDK
    public void shareLinkForChannel(String channelId, ResultHandler<String> callback) throws RentatixException {
	    if (callback == null) {
	        throw new RentatixException(null, new NullPointerException("callback is null"),
	                RentatixErrorType.CALLBACK_IS_NULL);
	    }
	    
	    if (channelId == null) {
            callback.handleResult(null, new RentatixException(null,
                    new NullPointerException("shareLinkForChannel channelId cannot be null"), RentatixErrorType.PARAMETER_IS_NULL));
        } else {
            GetJsonRequest<JsonShareLink> request = new GetJsonRequest<JsonShareLink>(JsonShareLink.class);
            request.setRentatixServerType(ServerType.PHONE);
            request.setEndpoint("/channels/shareLink");
            
            request.addRequestQueryParam("id", channelId);
            
            RequestFutureTask clientFuture = rentatixContext.getClient().submit(request);
            clientFuture.withRentatixThreadCallback(new JsonShareLinkHttpHandler(callback));
        }
	}
	
	/**
	 * Same as shareLinkForChannel for the app as a whole, so there is no id to check or send.
	 */
	@KeepFullSDK
    public void shareLinkForApp(ResultHandler<String> callback) throws RentatixException {
	    if (callback == null) {
	        throw new RentatixException(null, new NullPointerException("callback is null"),
	                RentatixErrorType.CALLBACK_IS_NULL);
	    }
	    
	    GetJsonRequest<JsonShareLink> request = new GetJsonRequest<JsonShareLink>(JsonShareLink.class);
        request.setRentatixServerType(ServerType.PHONE);
        request.setEndpoint("/app/shareLink");
        
        RequestFutureTask clientFuture = rentatixContext.getClient().submit(request);
        clientFuture.withRentatixThreadCallback(new JsonShareLinkHttpHandler(callback));
	}
	
	/**
	 * Upload goes ahead when a watermark is asked for or the licence allows watermark changes. For
	 * example, addWatermark false with a licence that forbids changes gives
	 * INVALID_KEY_CREDENTIALS in the callback and nothing is uploaded. A null callback only logs a
	 * warning and returns.
	 */
	@KeepFullSDK
	public void shareLink(ScreenshotBitmap screenshotBitmap, boolean addWatermark, ResultHandler<Uri> callback) {
	    if (callback == null) {
	        LOG.warn("No callback in shareLink call. Method will not be executed.");
	    } else if (addWatermark == true || rentatixContext.doesAllowScreenshotWatermarkChanges() == true) {
	        shareLinkInternal(screenshotBitmap, addWatermark, callback);
	    } else {
	        callback.handleResult(null,
	                new RentatixException("Invalid credentials: Licence key does not allow shareLink without watermark",
	                        null, RentatixErrorType.INVALID_KEY_CREDENTIALS));
	    }
	}
	
	/**
	 * Same as shareLink but without the licence check, so the watermark can be turned off whatever
	 * the licence allows.
	 */
	public void shareLinkPlugin(ScreenshotBitmap screenshotBitmap, boolean addWatermark, ResultHandler<Uri> callback) {
	    if (callback == null) {
            LOG.warn("No callback in shareLink call. Method will not be executed.");
        } else {
            shareLinkInternal(screenshotBitmap, addWatermark, callback);
        }
	}
	
	/**
	 * Uploads the screenshot as a multipart POST; ShareLinkHttpHandler turns the server's URL into
	 * a Uri. Both callers return early on a null callback, so it is used here without a check.
	 */
	private void shareLinkInternal(ScreenshotBitmap screenshotBitmap, boolean addWatermark, ResultHandler<Uri> callback) {
	    if (screenshotBitmap == null) {
            callback.handleResult(null, new RentatixException(null,
                    new NullPointerException("There isn't any screenshot image to upload."), RentatixErrorType.PARAMETER_IS_NULL));
        } else {
            PostMultipartRequest<ShareLinkInfo> request = new PostMultipartRequest<ShareLinkInfo>(
                    ShareLinkInfo.class);
            request.setRentatixServerType(ServerType.PHONE);
            request.setEndpoint("/phone/addScreenshot");
            
            // The flag is sent only to turn the watermark off; with true, no addWatermark field is
            // added.
            if (addWatermark == false)
                request.addParam("addWatermark", Boolean.toString(false));
            
            ScreenshotInfo screenshotInfo = screenshotBitmap.getScreenshotInfo();
            if (screenshotInfo != null) {
                if (screenshotInfo.getAuraIds() != null && !screenshotInfo.getAuraIds().isEmpty()) {
                    // Each id becomes its own repeated "auraId" field, so two ids give two fields
                    // with the same name.
                    for (String auraId : screenshotInfo.getAuraIds()) {
                        request.addParam("auraId", auraId);
                    }
                }
                if (screenshotInfo.getTriggerEventIds() != null && !screenshotInfo.getTriggerEventIds().isEmpty()) {
                    for (String triggerEventId : screenshotInfo.getTriggerEventIds()) {
                        request.addParam("triggerEventId", triggerEventId);
                    }
                }
                if (screenshotInfo.getLocation() != null) {
                    // Index 0 is sent as latitude and index 1 as longitude, so the array must hold
                    // at least two values.
                    double[] location = screenshotInfo.getLocation();
                    request.addParam("latitude", String.valueOf(location[0]));
                    request.addParam("longitude", String.valueOf(location[1]));
                }
            }
            
            // The bitmap is added as the "data" part, encoded as PNG.
            request.addBitmapPart("data", "data", screenshotBitmap.getBitmap(),
                    Bitmap.CompressFormat.PNG);
            
            RequestFutureTask clientFuture = rentatixContext.getClient().submit(request);
            clientFuture.withRentatixThreadCallback(new ShareLinkHttpHandler(callback));
        }
	}
	
	/**
	 * A null callback throws and a null aura id is reported through the callback. Otherwise the
	 * server's flag records are reduced to one Boolean for this aura by
	 * GetInappropriateFlagsHttpHandler.
	 */
	@KeepFullSDK
	public void isAuraFlaggedAsInappropriate(String auraId, ResultHandler<Boolean> callback) throws RentatixException {
	    if (callback == null) {
            throw new RentatixException(null, new NullPointerException("callback is null"),
                    RentatixErrorType.CALLBACK_IS_NULL);
        }
	    
	    if (auraId == null) {
            callback.handleResult(null, new RentatixException(null,
                    new NullPointerException("isAuraFlaggedAsInappropriate auraId cannot be null"), RentatixErrorType.PARAMETER_IS_NULL));
	    } else {
            // The response is a JSON array, so a collection type of InappropriateContentResponse
            // is built for Jackson to parse it.
            GetJsonRequest<List<InappropriateContentResponse>> request = new GetJsonRequest<List<InappropriateContentResponse>>(
                    TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, InappropriateContentResponse.class));
            request.setRentatixServerType(ServerType.PHONE);
            request.setEndpoint("/aura/isFlagged");
            request.addRequestQueryParam("id", auraId);
            
            RequestFutureTask clientFuture = rentatixContext.getClient().submit(request);
            clientFuture.withRentatixThreadCallback(new GetInappropriateFlagsHttpHandler(auraId, callback));
	    }
	}
	
	@KeepFullSDK
	public void flagAuraAsInappropriate(String auraId, ResultHandler<Void> callback) throws RentatixException {
	    // As with the read call, a null callback throws while a null aura id is reported through
	    // the callback with no request sent.
	    if (callback == null) {
	        throw new RentatixException(null, new NullPointerException("callback is null"),
	                RentatixErrorType.CALLBACK_IS_NULL);
	    }
	    
	    if (auraId == null) {
	        callback.handleResult(null, new RentatixException(null,
                    new NullPointerException("isAuraFlaggedAsInappropriate auraId cannot be null"), RentatixErrorType.PARAMETER_IS_NULL));
        } else {
            PostFormRequest<Void> request = new PostFormRequest<Void>();
            request.setRentatixServerType(ServerType.PHONE);
            request.setEndpoint("/aura/flagAsInappropriate");
            request.addParam("id", auraId);
            
            RequestFutureTask clientFuture = rentatixContext.getClient().submit(request);
            clientFuture.withRentatixThreadCallback(new SimpleHttpHandler<Void>(callback));
        }
	}
	
	//
	// Internal classes
	//
	@IncreasedVisibilityForTests
	protected static class GetLikesHttpHandler implements HttpHandler<LikeInfo> {
		
		/**
		 * The parsed LikeInfo is passed on after objectId is set on it, so the result carries the
		 * id that was asked for. Errors go straight to the callback. The callback is used without
		 * a null check, so the like-count methods attach this handler only when one exists.
		 */
		protected final ResultHandler<LikeInfo> callback;
		protected final String objectId;
		
		protected GetLikesHttpHandler(String objectId, ResultHandler<LikeInfo> callback) {
			this.callback = callback;
			this.objectId = objectId;
		}
		
		@Override
		public void handleException(Throwable exception) {
			callback.handleResult(null, exception);
		}
		
		@Override
		public void onResult(LikeInfo result) {
			result.setId(objectId);
			callback.handleResult(result, null);
		}
	}
	
	@IncreasedVisibilityForTests
	protected static class LikeHttpHandler implements HttpHandler<Void> {
		
		/**
		 * An empty success becomes the object id, so like and unlike callbacks get back the id
		 * they acted on. Both paths skip a null callback.
		 */
		protected final ResultHandler<String> callback;
		protected final String objectId;
		
		protected LikeHttpHandler(String auraId, ResultHandler<String> callback) {
			this.callback = callback;
			this.objectId = auraId;
		}
		
		@Override
		public void handleException(Throwable exception) {
		    if (callback != null) {
		        callback.handleResult(null, exception);
		    }
		}
		
		@Override
		public void onResult(Void result) {
		    if (callback != null) {
		        callback.handleResult(objectId, null);
		    }
		}
	}
	
	@IncreasedVisibilityForTests
	protected static class ShareLinkHttpHandler implements HttpHandler<ShareLinkInfo> {

	    /**
	     * Turns the server's URL string into a Uri for the caller; server errors are passed on
	     * unchanged.
	     */
	    protected final ResultHandler<Uri> callback;
	    
	    protected ShareLinkHttpHandler(ResultHandler<Uri> callback) {
	        this.callback = callback;
	    }
	    
        @Override
        public void handleException(Throwable exception) {
            callback.handleResult(null, exception);
        }

        @Override
        public void onResult(ShareLinkInfo result) {
            // Any exception from reading or parsing the URL reaches the callback as the error
            // instead of propagating out of onResult.
            try {
                callback.handleResult(Uri.parse(result.getURL()), null);
            } catch (Exception e) {
                callback.handleResult(null, e);
            }
        }

	}
	
	@IncreasedVisibilityForTests
	protected static class JsonShareLinkHttpHandler implements HttpHandler<JsonShareLink> {
	    
	    protected final ResultHandler<String> callback;
        
        	protected JsonShareLinkHttpHandler(ResultHandler<String> callback) {
            	this.callback = callback;
        	}
	    
        	@Override
        	public void handleException(Throwable exception) {
            	callback.handleResult(null, exception);
        	}

        	@Override
        	public void onResult(JsonShareLink result) {
            	// A response without the shareLink property leaves the field null. That case is
            	// reported as SERVER_ERROR rather than handed on as a null link.
            	if (result.shareLink == null) {
            		callback.handleResult(null, new RentatixException("Server failed to get share link",
        	                        null, RentatixErrorType.SERVER_ERROR));
            	} else {
                	callback.handleResult(result.shareLink, null);
            	}
	        }

	}
	
	@IncreasedVisibilityForTests
    protected static class GetInappropriateFlagsHttpHandler implements HttpHandler<
            List<InappropriateContentResponse>> {
        
        /**
         * Reduces the list of flag records the server returns to one Boolean for objectId.
         */
        protected final ResultHandler<Boolean> callback;
        protected final String objectId;
        
        protected GetInappropriateFlagsHttpHandler(String objectId, ResultHandler<Boolean> callback) {
            this.callback = callback;
            this.objectId = objectId;
        }
        
        @Override
        public void handleException(Throwable exception) {
            callback.handleResult(null, exception);
        }
        
        @Override
        public void onResult(List<InappropriateContentResponse> result) {
            // The first record whose id equals objectId decides the answer. If none matches,
            // including an empty list, the answer is false. For example, records [a: flagged]
            // asked about b give false.
            for (InappropriateContentResponse response : result) {
                if (objectId.equals(response.id)) {
                    callback.handleResult(response.flagged, null);
                    return;
                }
            }
            callback.handleResult(false, null);
        }
    }
	
	/**
	 * Jackson target for the share link responses; only the "shareLink" property is mapped.
	 */
	static final class JsonShareLink extends JacksonConstructable {
	    
	    @JsonProperty(value = "shareLink")
	    public String shareLink;
	    
	}
	
}
