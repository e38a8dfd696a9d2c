package com.rentatix.aurasmasdk.util;

import android.net.Uri;
import android.util.Base64;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.TrackingControllerEventHandler;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.PostFormRequest;
import com.rentatix.aurasmasdk.http.response.HttpHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Handles share URLs and channel subscription changes.
 */
public class SocialHelper {
	private static final ALog LOG = new ALog("SocialHelper"); 
	private final RentatixContext rentatixContext;
	
	/**
	 * Create a new SocialHelper using the passed in context
	 * @param rentatixContext A valid Rentatix context
	 */
	public SocialHelper(final RentatixContext rentatixContext) {
		this.rentatixContext = rentatixContext;
	}
	
	/**
	 * Perform the correct actions for a subscribe URL scheme.
	 * 
	 * @param uri
	 *            Uri containing subscribe info taken from an augmentation event
	 * @param trackingControllerEventHandlerSet	A filled set of TrackingControllerEventHandlers that may handle subscribe events
	 * @return boolean  True if this was a share uri 
	 * @throws  RentatixException if the URL data passed to the function is invalid/encoded invalid.
	 *    
	 */
	public boolean handleSubscribeURL(final Uri uri, final Set<TrackingControllerEventHandler> trackingControllerEventHandlerSet)
	throws RentatixException{
		// get host
		String scheme = uri.getScheme();
		// Only the http scheme on the share host is handled. Anything else returns false and is
		// not treated as a share URI.
		if ("http".equals(scheme) && "share.host.example".equals(uri.getHost())) {
			// get "share" code
			String shareCode = uri.getLastPathSegment();
			try {
				if (shareCode == null) {
					throw new IllegalArgumentException("Share URL has no share code.");
				}
				// decode
				String shareCodeDecoded = new String(Base64.decode(shareCode, Base64.DEFAULT));
				Uri shareUri = Uri.parse(shareCodeDecoded);
				// get action code
				String action = shareUri.getQueryParameter("action");
				if ("subscribe".equals(action)) {
					String channelId = shareUri.getQueryParameter("channelid");
					if(channelId == null) {
						LOG.error("Tried to subscribe to null channel");
					} else {
						boolean overridesDefaultSubscribe = false;
						for(TrackingControllerEventHandler tcEventHandler : trackingControllerEventHandlerSet) {
							// |= calls every handler even after one returns true. Any true
							// suppresses the default subscription.
							overridesDefaultSubscribe |= tcEventHandler.handleSubscribe(channelId);
						}
						if(!overridesDefaultSubscribe) {
							List<String> channelList = new ArrayList<String>(1);
							channelList.add(channelId);
							// The callback only logs a failure. The result is not reported back to
							// the caller of handleSubscribeURL.
							editSubscribed(channelList, null, new ResultHandler<Boolean>() {
								@Override
								public void handleResult(Boolean success, Throwable error) {
									if (error != null) {
										LOG.error("Failed to subscribe to channel from augmentation event.", error);
									}
								}
							});
						}
					}
					// Returns true even when channelid is missing, since the URI was still a share
					// URI.
					return true;
				} else {
					// forceprecache is accepted silently. Other actions only warn, and both return
					// true.
					if (!"forceprecache".equals(action)) {
						LOG.warn("Unknown share action.");
					}
					return true;
				}
			} catch(IllegalArgumentException e) {
				throw new RentatixException(null, e, RentatixErrorType.ENCODED_CHANNEL_DATA_INVALID);
			}
		}			
		return false;
	}
	
	
	/**
	 * Adds and removes channels from the subscribed list on 
	 * the phone.
	 * @param channelsToAdd List<String> channels to add
	 * @param channelsToRemove List<String> channels to remove
	 * @param callback ResultHandler that should be given this request's response or possible {@link Throwable} if
	 * the request was unsuccessful. Response will be 
	 * true or false depending on the success of the request.
	 */
	public void editSubscribed(List<String> channelsToAdd, 
			List<String> channelsToRemove, final ResultHandler<Boolean> callback) {
		
		// With nothing to add or remove, no request is sent. The callback is given false and a
		// PARAMETER_IS_NULL error.
		if( (channelsToAdd == null || channelsToAdd.isEmpty()) && (channelsToRemove ==null || channelsToRemove.isEmpty())) {
			if(callback != null) {
				callback.handleResult(false, new RentatixException(null, new NullPointerException("There is nothing to subscribe to or unsubscribe from."), RentatixErrorType.PARAMETER_IS_NULL));
			}			
			return;
		}

		final PostFormRequest<Void> req = new PostFormRequest<Void>();
		req.setRentatixServerType(ServerType.PHONE);
		req.setEndpoint("/channels/subscriptions");
		
		if(channelsToAdd != null && !channelsToAdd.isEmpty()) {
			for (String add : channelsToAdd) {
				// Each id is sent as its own repeated addId form parameter. removeId works the
				// same way.
				req.addParam("addId", add);
			}
		}
		if(channelsToRemove != null && !channelsToRemove.isEmpty()) {
			for(String remove : channelsToRemove) {
				req.addParam("removeId", remove);
			}
		}

		RequestFutureTask result = this.rentatixContext.getClient().submit(req);
		
		// With a null callback the request is still submitted, and its outcome is ignored.
		if (callback!=null){
			result.withRentatixThreadCallback(new EditSubscribedHttpHandler(callback));
		}
	}
	
	/**
	 * Passes the result of a subscription change request to a callback.
	 */
	@IncreasedVisibilityForTests
	protected static class EditSubscribedHttpHandler implements HttpHandler<Void> {
		protected final ResultHandler<Boolean> callback;
		
		/**
		 * Create a new EditSubscribedHttpHandler with the passed in callback
		 * @param callback A valid callback
		 */
		protected EditSubscribedHttpHandler(final ResultHandler<Boolean> callback) {
			this.callback=callback;
		}

		/**
		 * Reports the failure of the request to the callback.
		 * @param e The reason this request was unsuccessful
		 */
		@Override
		public void handleException(final Throwable e) {
			// Any request failure reports false plus the cause. Success reports true and a null
			// error.
			this.callback.handleResult(false, e);
		}
		
		/**
		 * Reports the success of the request to the callback.
		 * @param result Empty result of the request
		 */
		@Override
		public void onResult(Void result) {
			this.callback.handleResult(true, null);
			
		}
	}
	

}
