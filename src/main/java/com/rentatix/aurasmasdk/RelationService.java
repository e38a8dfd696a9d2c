/*
 * Lists the ids of Auras linked to a channel or to an overlay by querying the phone server. One
 * service exists per context, created lazily and kept in a static map. Each list method throws if
 * the callback is null and reports a null id through the callback. Otherwise it submits an
 * asynchronous results request. When prefetching is asked for, the reply's documents are stored in
 * the local database, and the ids go to the callback in server order.
 */
package com.rentatix.aurasmasdk;

import android.util.Pair;

import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.ResultsRequest;
import com.rentatix.aurasmasdk.http.response.ResultHttpHandler;
import com.rentatix.aurasmasdk.jackson.AuraIdRevDoc;
import com.rentatix.aurasmasdk.util.ALog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@KeepFullSDK
public final class RelationService {

	private static final ALog LOG = new ALog("Social");
	/**
	 * Entries are added but never removed here, and it is a plain HashMap with no locking.
	 */
	private static Map<RentatixContext, RelationService> contextToServiceMap = new HashMap<>();
	private final RentatixContext rentatixContext;

	private RelationService(RentatixContext rentatixContext) {
		this.rentatixContext = rentatixContext;
	}

	@KeepFullSDK
	public static RelationService getService(RentatixContext rentatixContext) throws RentatixException {
		// A null context throws, since there is no callback to report to.
		if (rentatixContext == null) {
			throw new RentatixException(null, new NullPointerException("rentatixContext is null"),
					RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
		}

		// Lookup uses the context's equals and hashCode, so equal contexts share one service.
		RelationService cachedRelationService = contextToServiceMap.get(rentatixContext);
		RelationService result;
		if (cachedRelationService != null) {
			result = cachedRelationService;
		} else {
			RelationService relationService = new RelationService(rentatixContext);
			contextToServiceMap.put(rentatixContext, relationService);
			result = relationService;
		}

		return result;
	}

	@KeepFullSDK
	public void listAurasForChannel(final String channelId, final ListOptions options, final ResultHandler<List<String>> callback) throws RentatixException {
		// A null callback throws. Every later problem, including a null channelId, is reported
		// through the callback; a null channelId is reported synchronously, before any request is
		// made.
		if (callback == null) { throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL); }
		if (channelId == null) {
			callback.handleResult(null, new RentatixException(null, new NullPointerException("The channelId parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));

		} else {
			// A missing options object falls back to default ListOptions. The local copy is final
			// so the inner handler can read prefetchObjects.
			final ListOptions localListOptions = options != null ? options : new ListOptions();
			ResultsRequest<AuraIdRevDoc> request = new ResultsRequest<AuraIdRevDoc>(localListOptions, AuraIdRevDoc.class);
			request.setRentatixServerType(ServerType.PHONE);
			request.setEndpoint("/aura/byChannel");
			request.addParam("channelId", channelId);
			RequestFutureTask futureTask = rentatixContext.getClient().submit(request);
			// The reply pairs the list of documents with a map that this handler does not read.
			futureTask.withRentatixThreadCallback(new ResultHttpHandler<AuraIdRevDoc>(new ResultHandler<Pair<List<AuraIdRevDoc>, Map<String, List<String>>>>() {
				@Override
				public void handleResult(Pair<List<AuraIdRevDoc>, Map<String, List<String>>> result, Throwable throwable) {
					if (throwable != null) {
						callback.handleResult(null, throwable);
					} else {
						if (result == null) {
							// A null result becomes an empty id list, not null.
							callback.handleResult(new ArrayList<String>(), null);
						} else {
							if (localListOptions.prefetchObjects()) {
								if (result.first.size() > 0) {
									for (AuraIdRevDoc auraIdRevDoc : result.first) {
										try {
											// Each failed insert is logged and skipped, so a
											// database error never stops the ids from being
											// delivered.
											rentatixContext.getDatabase().createOrUpdate(Aura.class, auraIdRevDoc.getDoc());
										} catch (SQLException e) {
											LOG.error("An error occurred while trying to insert an Aura into the database.",e);
										}
									}
								}
							}
							// Ids keep the server's order: a reply with documents a and b yields
							// [a, b].
							ArrayList<String> ids = new ArrayList<String>(result.first.size());
							for (AuraIdRevDoc auraIdRevDoc : result.first) {
								ids.add(auraIdRevDoc.getId());
							}
							callback.handleResult(ids, null);
						}
					}
				}
			}));
		}
	}

	@KeepFullSDK
	public void listAurasForOverlay(final String overlayId, final ListOptions options, final ResultHandler<List<String>> callback) throws RentatixException {
		if (callback == null) { throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL); }
		if (overlayId == null) {
			callback.handleResult(null, new RentatixException(null, new NullPointerException("The overlayId parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));

		} else {
			final ListOptions localListOptions = options != null ? options : new ListOptions();
			ResultsRequest<AuraIdRevDoc> request = new ResultsRequest<AuraIdRevDoc>(localListOptions, AuraIdRevDoc.class);
			request.setRentatixServerType(ServerType.PHONE);
			request.setEndpoint("/aura/byOverlay");
			request.addParam("overlayId", overlayId);
			RequestFutureTask futureTask = rentatixContext.getClient().submit(request);
			futureTask.withRentatixThreadCallback(new ResultHttpHandler<AuraIdRevDoc>(new ResultHandler<Pair<List<AuraIdRevDoc>, Map<String, List<String>>>>() {
				@Override
				public void handleResult(Pair<List<AuraIdRevDoc>, Map<String, List<String>>> result, Throwable throwable) {
					if (throwable != null) {
						callback.handleResult(null, throwable);
					} else {
						if (result == null) {
							callback.handleResult(new ArrayList<String>(), null);
						} else {
							if (localListOptions.prefetchObjects()) {
								if (result.first.size() > 0) {
									for (AuraIdRevDoc auraIdRevDoc : result.first) {
										try {
											rentatixContext.getDatabase().createOrUpdate(Aura.class, auraIdRevDoc.getDoc());
										} catch (SQLException e) {
											LOG.error("An error occurred while trying to insert an Aura into the database.",e);
										}
									}
								}
							}
							ArrayList<String> ids = new ArrayList<String>(result.first.size());
							for (AuraIdRevDoc auraIdRevDoc : result.first) {
								ids.add(auraIdRevDoc.getId());
							}
							callback.handleResult(ids, null);
						}
					}
				}
			}));
		}
	}
}
