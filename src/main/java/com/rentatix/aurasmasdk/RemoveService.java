package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.PostFormRequest;
import com.rentatix.aurasmasdk.http.response.HttpHandler;
import com.rentatix.aurasmasdk.util.ALog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provide methods for removing content from the server.
 */

@KeepFullSDK
public final class RemoveService {

	private static final ALog LOG = new ALog("RemoveService");
	/**
	 * One service per context, never removed, as in RelationService.
	 */
	private static Map<RentatixContext, RemoveService> contextToServiceMap = new HashMap<>();

	/**
	 * The Rentatix context object.
	 */
	private final RentatixContext rentatixContext;

	/**
	 * @param rentatixContext The Rentatix context to construct a service for.
	 */

	private RemoveService(RentatixContext rentatixContext) {
		this.rentatixContext = rentatixContext;
	}

	/**
	 * Returns a service object for the given Rentatix context.
	 *
	 * @param rentatixContext The Rentatix context the service will deal with.
	 * @return The service object.
	 */

	@KeepFullSDK
	public static RemoveService getService(RentatixContext rentatixContext) throws RentatixException {
		if (rentatixContext == null) {
			throw new RentatixException(null, new NullPointerException("Rentatix context is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
		}

		RemoveService cachedRemoveService = contextToServiceMap.get(rentatixContext);
		RemoveService result;
		if (cachedRemoveService != null) {
			result = cachedRemoveService;
		} else {
			RemoveService removeService = new RemoveService(rentatixContext);
			contextToServiceMap.put(rentatixContext, removeService);
			result = removeService;
		}
		return result;
	}

	/**
	 * Removes an existing channel from the server.
	 *
	 * @param channel  The channel to remove, its Id and Rev must be set.
	 * @param callback On successful completion returns the Id of the removed
	 *                 channel.
	 */

	@KeepFullSDK
	public void removeChannel(final Channel channel, final ResultHandler<String> callback) throws RentatixException {
		// A null callback throws. Every other validation failure goes to the callback instead.
		if (callback == null) {
			throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
		}

		if (channel == null) {
			callback.handleResult(null, new RentatixException(null, new NullPointerException("The channel parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));

		} else if (channel.getId() == null || channel.getRev() == null) {
			// Both Id and Rev must be set. If either is missing, the callback gets
			// PARAMETER_INVALID and no request is sent.
			callback.handleResult(null, new RentatixException(null, new NullPointerException("The channel is invalid."), RentatixErrorType.PARAMETER_INVALID));

		} else {
			PostFormRequest<Void> request = new PostFormRequest<Void>();
			request.setRentatixServerType(ServerType.PHONE);
			request.setEndpoint("/channels/remove");
			request.addParam("channelId", channel.getId());
			request.addParam("channelRev", channel.getRev());
			RequestFutureTask<Void> futureTask = rentatixContext.getClient().submit(request);
			futureTask.withRentatixThreadCallback(new HttpHandler<Void>() {
				@Override
				public void handleException(Throwable exception) {
					// On failure the local cached channel is left untouched.
					callback.handleResult(null, exception);
				}

				@Override
				public void onResult(Void result) {
					try {
						// The cached copy is deleted only after the server confirms removal. If
						// the delete fails, it is logged and the callback still reports success.
						rentatixContext.getDatabase().deleteById(Channel.class, channel.getId());
					} catch (SQLException e) {
						LOG.error("Error deleting channel from cache: ", e);
					}
					// The id is read from the channel again when the response arrives.
					callback.handleResult(channel.getId(), null);
				}

			});
		}
	}

	/**
	 * Removes an existing Aura from the server.
	 *
	 * @param aura     The Aura to remove, its Id and Rev must be set.
	 * @param callback On successful completion returns the Id of the removed
	 *                 Aura.
	 */
	@KeepFullSDK
	public void removeAura(final Aura aura, final ResultHandler<String> callback) throws RentatixException {
		if (callback == null) { throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL); }
		if (aura == null) {
			callback.handleResult(null, new RentatixException(null, new NullPointerException("The aura parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));

		} else if (aura.getId() == null || aura.getRev() == null) {
			callback.handleResult(null, new RentatixException(null, new NullPointerException("The aura is invalid."), RentatixErrorType.PARAMETER_INVALID));

		} else {
			PostFormRequest<Void> request = new PostFormRequest<Void>();
			request.setRentatixServerType(ServerType.PHONE);
			request.setEndpoint("/aura/remove");
			// This endpoint expects the Aura's Id and Rev under the names linkId and linkRev.
			request.addParam("linkId", aura.getId());
			request.addParam("linkRev", aura.getRev());
			RequestFutureTask<Void> futureTask = rentatixContext.getClient().submit(request);
			futureTask.withRentatixThreadCallback(new HttpHandler<Void>() {
				@Override
				public void handleException(Throwable exception) {
					callback.handleResult(null, exception);
				}

				@Override
				public void onResult(Void result) {
					try {
						// A failed local delete is logged only, and success is still reported.
						rentatixContext.getDatabase().deleteById(Aura.class, aura.getId());
					} catch (SQLException e) {
						LOG.error("Error deleting aura from cache: ", e);
					}
					callback.handleResult(aura.getId(), null);
				}
			});
		}
	}

	/**
	 * Removes a native Overlay from the server.
	 *
	 * @param overlay  The Overlay to remove, its Id and Rev must be set.
	 * @param callback On successful completion returns the Id of the removed
	 *                 Overlay.
	 */
	@KeepFullSDK
	public void removeOverlay(final Overlay overlay, final ResultHandler<String> callback) throws RentatixException {
		if (callback == null) { throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL); }
		if (overlay == null) {
			callback.handleResult(null, new RentatixException(null, new NullPointerException("The overlay parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));

		} else if (overlay.getId() == null || overlay.getRev() == null) {
			callback.handleResult(null, new RentatixException(null, new NullPointerException("The overlay is invalid."), RentatixErrorType.PARAMETER_INVALID));

		} else {
			PostFormRequest<Void> request = new PostFormRequest<Void>();
			request.setRentatixServerType(ServerType.PHONE);
			request.setEndpoint("/augmentation/remove");
			// This endpoint takes the Overlay's Id and Rev as _id and _rev.
			request.addParam("_id", overlay.getId());
			request.addParam("_rev", overlay.getRev());
			RequestFutureTask<Void> futureTask = rentatixContext.getClient().submit(request);
			futureTask.withRentatixThreadCallback(new HttpHandler<Void>() {
				@Override
				public void handleException(Throwable exception) {
					callback.handleResult(null, exception);
				}

				@Override
				public void onResult(Void result) {
					try {
						// Runs only after server success. A failed local delete does not change
						// the callback outcome.
						rentatixContext.getDatabase().deleteById(Overlay.class, overlay.getId());
					} catch (SQLException e) {
						LOG.error("Error deleting overlay from cache: ", e);
					}
					callback.handleResult(overlay.getId(), null);
				}
			});
		}
	}
}
