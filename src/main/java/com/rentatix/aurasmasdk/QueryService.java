package com.rentatix.aurasmasdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.aurasmasdk.http.request.GetJsonRequest;
import com.rentatix.aurasmasdk.http.request.GetJsonWithHeadersRequest;
import com.rentatix.aurasmasdk.http.request.GetRawRequest;
import com.rentatix.aurasmasdk.http.request.GetRawWithHeadersRequest;
import com.rentatix.aurasmasdk.http.response.SimpleHttpHandler;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.CacheControlMatcher;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.rentatix.aurasmasdk.util.Statics;
import com.rentatix.aurasmasdk.util.ThumbnailCacheObject;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to perform queries over the network or on the local cache.
 * To use this class, first obtain a {@link QueryService} by using the {@link #getService(RentatixContext)}
 * method, then call any of the convenience methods to retrieve object, using the following guidelines:
 * 
 * <pre>
 * <ul>
 * <li>If you pass &lt;code&gt;null&lt;/code&gt; for {@link QueryOptions}, the 
 * cached result, if any, will be retrieved from the local cache, unless it has
 * expired.
 * <li>You can pass a {@link QueryOptions} object whose {@link QueryOptions#bypassCache()} is
 * &lt;code&gt;true&lt;/code&gt; to force the service to do the communication with the server and bypass the cache.
 * </ul>
 * </pre>
 */
@KeepFullSDK
public final class QueryService
{
	private static final ALog LOG = new ALog("QueryService");

	/*-\
	|*|  Members
	\*/
	private static Map<RentatixContext, QueryService>  contextToServiceMap = new HashMap<RentatixContext, QueryService>();
	/**
	 * Every query reads its database and HTTP client from this context.
	 */
	private final RentatixContext rentatixCtx;

	/*-\
	|*|  Methods
	\*/
	/**
	 * Constructs a QueryService with the supplied RentatixContext.
	 */
	@IncreasedVisibilityForTests
	protected QueryService(RentatixContext ac)
	{
		rentatixCtx = ac;
	}

	/**
	 * Obtain a {@link QueryService} for the given {@link RentatixContext}.
	 * @param context The {@link RentatixContext} to use.
	 * @return The {@link QueryService} corresponding to the given {@link RentatixContext}.
	 */
	@KeepFullSDK
	public static synchronized QueryService getService(RentatixContext context) throws RentatixException
	{
		if(context == null)
			throw new RentatixException(null, new NullPointerException("Rentatix context is null"), RentatixErrorType.RENTATIX_CONTEXT_IS_NULL);
		// The method is synchronized on the class, so two threads asking for the same context get
		// one shared instance. The lookup relies on RentatixContext's equals and hashCode.
		QueryService queryService = contextToServiceMap.get(context);
		if(queryService != null)
		{
			return queryService;
		}
		else
		{
			queryService = new QueryService(context);
			// Entries are only ever added; nothing in this class removes them, so a context and
			// its service stay referenced by this static map.
			contextToServiceMap.put(context, queryService);
			return queryService;
		}
	}

	/**
	 * Queries the server for a particular aura, unless it is cached, and
	 * invokes the provided callback on completion.
	 * @param id The aura ID.
	 * @param queryOptions Additional options for the query.
	 * @param callback A callback for receiving the Aura.
	 */
	@KeepFullSDK
	public void getAura(final String id, QueryOptions queryOptions, final ResultHandler<Aura> callback) throws RentatixException
	{
		// A missing callback is thrown at once because there is nothing to report the error
		// through; every later outcome, including errors, is reported via the callback.
		if(callback == null)
			throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);

		Aura aura = null;
		// Bypassing the cache also leaves aura null, so no If-None-Match is sent and the server is
		// asked for the full object.
		if(queryOptions == null || !queryOptions.bypassCache())
		{
			// Captured before the lookup, so freshness is judged against the moment the query
			// began.
			Date now = new Date(System.currentTimeMillis());
			try
			{
				// A database error is logged and treated as a miss; the query then goes to the
				// server without a rev.
				aura = rentatixCtx.getDatabase().queryForId(Aura.class, id);
			}
			catch(SQLException e)
			{
				LOG.error("An error occurred while trying to extract the Aura from database.", e);
			}
			// A cached Aura is served only while its expire time is strictly after now. A null
			// expire time, or one equal to now, counts as stale. In this branch the callback runs
			// on the caller's thread before getAura returns; every other outcome arrives later
			// through the client's callback.
			if (aura != null && aura.getExpireTime() != null && aura.getExpireTime().after(now))
			{
				// if cache is valid provide cached object
				callback.handleResult(aura, null);
				return;
			}
		}

		final GetJsonWithHeadersRequest<Aura> req = new GetJsonWithHeadersRequest<Aura>(Aura.class);

		// set IF-NONE-MATCH header if needed
		if (aura != null)
		{
			// A stale cached row still earns its keep here. Its rev goes out quoted as an entity
			// tag, so rev 42 becomes the header value "42" with the quotes, and the server may
			// reply without a body. That reply is handled by the else branch of the handler below,
			// which reuses the cached object.
			req.addRequestHeader("If-None-Match", "\"" + aura.getRev() + "\"");
		}

		// Each object type uses its own endpoint on the PHONE server type; the id always travels
		// as the "id" query parameter.
		req.setRentatixServerType(ServerType.PHONE);
		req.setEndpoint("/aura/get");
		req.addRequestQueryParam("id", id);

		// Final copy for the anonymous handler; null when the cache was bypassed, empty or failed
		// to read.
		final Aura auraFromDatabase = aura;
		ResultHandler<Pair<Aura,Map<String,List<String>>>> internalResultHandler = new ResultHandler<Pair<Aura,Map<String,List<String>>>>()
		{
			public void handleResult(Pair<Aura,Map<String,List<String>>> result, Throwable throwable)
			{
				// Handle exception case
				if (throwable != null)
				{
					// Any error from the request goes straight to the caller with a null result; a
					// stale cached Aura is not offered as a fallback.
					callback.handleResult(null, throwable);
				}
				else
				{
					Date expireTime = null;
					// A null first element means the response carried no Aura, as when the rev
					// sent in If-None-Match still matches.
					Aura auraFromServer = result.first;
					if (auraFromServer != null) // if we received an aura in response
					{
						// Check the cache headers
						if(result.second.containsKey("Cache-Control"))
						{
							// With Cache-Control present and shouldCache false, the fresh Aura is
							// returned without touching the database, so an older row for this id
							// stays as it was.
							List<String> cacheControlValues = result.second.get("Cache-Control");
							if(!CacheControlMatcher.shouldCache(cacheControlValues))
							{
								callback.handleResult(auraFromServer, throwable);
								return;
							}
							// maxAge may yield null; the expire time the deserialized Aura already
							// holds is then kept.
							expireTime = CacheControlMatcher.maxAge(cacheControlValues);
						}

						// Update all fields
						if (expireTime != null)
							auraFromServer.setExpireTime(expireTime);

						try
						{
							// A failed write is only logged; the caller still receives the
							// server's Aura.
							rentatixCtx.getDatabase().createOrUpdate(Aura.class, auraFromServer);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to insert the Aura into the database.", e);
						}

						callback.handleResult(auraFromServer, throwable);
					}
					else
					{
						// no aura in the response: fall back to the cached aura.
						if (auraFromDatabase == null)
						{
							// no data received and nothing cached
							callback.handleResult(null, new RentatixException("An error occurred getting the aura", null, RentatixErrorType.RESULT_IS_NULL));
							return;
						}

						// Check the headers if we should cache
						if(result.second.containsKey("Cache-Control"))
						{
							List<String> cacheControlValues = result.second.get("Cache-Control");
							if(!CacheControlMatcher.shouldCache(cacheControlValues))
							{
								// delete cache and stop
								try
								{
									// The server forbade caching but sent no body, so the stale
									// row is removed and its object is still handed out this once.
									rentatixCtx.getDatabase().delete(Aura.class, auraFromDatabase);
								}
								catch (SQLException e)
								{
									LOG.error("An error occurred while trying to delete the Aura from the database.", e);
								}
								callback.handleResult(auraFromDatabase, throwable);
								return;
							}
							expireTime = CacheControlMatcher.maxAge(cacheControlValues);
						}

						// Either the new max-age or a refreshed expire time restarts the freshness
						// window of the revalidated row, so later calls can be served from the
						// cache again.
						if (expireTime != null)
							auraFromDatabase.setExpireTime(expireTime);
						else
							// no cache control header in the response: refresh the expire time
							auraFromDatabase.refreshExpireTime();

						// Update Aura in cache
						try
						{
							// update rather than createOrUpdate, since this object was read from
							// the database; the only field changed here is its expire time.
							rentatixCtx.getDatabase().update(Aura.class, auraFromDatabase);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to refresh the Aura from the database.", e);
						}

						callback.handleResult(auraFromDatabase, throwable);
					}
				}
			}
		};

		// send request
		rentatixCtx.getClient().submit(req).withRentatixThreadCallback(new SimpleHttpHandler<>(internalResultHandler));
	}

	/**
	 * Queries the server for a particular channel, unless it is cached, and
	 * invokes the provided callback on completion.
	 * @param id The channel ID.
	 * @param queryOptions Additional options for the query.
	 * @param callback A callback for receiving the channel.
	 */
	@KeepFullSDK
	public void getChannel(final String id, QueryOptions queryOptions, final ResultHandler<Channel> callback) throws RentatixException
	{
		if(callback == null)
			throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);

		// Same cache flow as getAura. A fresh cached Channel is returned synchronously, and a
		// stale one is revalidated with its rev.
		Channel channel = null;
		if(queryOptions == null || !queryOptions.bypassCache())
		{
			Date now = new Date(System.currentTimeMillis());
			try
			{
				channel = rentatixCtx.getDatabase().queryForId(Channel.class, id);
			}
			catch(SQLException e)
			{
				LOG.error("An error occurred while trying to extract the channel from database.", e);
			}
			if (channel != null && channel.getExpireTime() != null && channel.getExpireTime().after(now))
			{
				// if cache is valid provide cached object
				callback.handleResult(channel, null);
				return;
			}
		}

		final GetJsonWithHeadersRequest<Channel> req = new GetJsonWithHeadersRequest<Channel>(Channel.class);

		// set IF-NONE-MATCH header if needed
		if (channel != null)
		{
			req.addRequestHeader("If-None-Match", "\"" + channel.getRev() + "\"");
		}

		req.setRentatixServerType(ServerType.PHONE);
		req.setEndpoint("/channels/get");
		req.addRequestQueryParam("id", id);

		final Channel channelFromDatabase = channel;
		ResultHandler<Pair<Channel,Map<String,List<String>>>> internalResultHandler = new ResultHandler<Pair<Channel,Map<String,List<String>>>>()
		{
			public void handleResult(Pair<Channel,Map<String,List<String>>> result, Throwable throwable)
			{
				// Handle exception case
				if (throwable != null)
				{
					callback.handleResult(null, throwable);
				}
				else
				{
					Date expireTime = null;
					Channel channelFromServer = result.first;
					if (channelFromServer != null) // if we received a channel in response
					{
						// Check the cache headers
						if(result.second.containsKey("Cache-Control"))
						{
							List<String> cacheControlValues = result.second.get("Cache-Control");
							if(!CacheControlMatcher.shouldCache(cacheControlValues))
							{
								callback.handleResult(channelFromServer, throwable);
								return;
							}
							expireTime = CacheControlMatcher.maxAge(cacheControlValues);
						}

						// Update all fields
						if (expireTime != null)
							channelFromServer.setExpireTime(expireTime);

						try
						{
							rentatixCtx.getDatabase().createOrUpdate(Channel.class, channelFromServer);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to insert the channel into the database.", e);
						}

						callback.handleResult(channelFromServer, throwable);
					}
					else
					{
						// no channel in the response: fall back to the cached channel.
						if (channelFromDatabase == null)
						{
							// no data received and nothing cached
							callback.handleResult(null, new RentatixException("An error occurred getting the channel", null, RentatixErrorType.RESULT_IS_NULL));
							return;
						}

						// Check the headers if we should cache
						if(result.second.containsKey("Cache-Control"))
						{
							List<String> cacheControlValues = result.second.get("Cache-Control");
							if(!CacheControlMatcher.shouldCache(cacheControlValues))
							{
								// delete cache and stop
								try
								{
									rentatixCtx.getDatabase().delete(Channel.class, channelFromDatabase);
								}
								catch (SQLException e)
								{
									LOG.error("An error occurred while trying to delete the channel from the database.", e);
								}
								callback.handleResult(channelFromDatabase, throwable);
								return;
							}
							expireTime = CacheControlMatcher.maxAge(cacheControlValues);
						}

						if (expireTime != null)
							channelFromDatabase.setExpireTime(expireTime);
						else
							// no cache control header in the response: refresh the expire time
							channelFromDatabase.refreshExpireTime();

						// Update channel in cache
						try
						{
							rentatixCtx.getDatabase().update(Channel.class, channelFromDatabase);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to refresh the channel from the database.", e);
						}

						callback.handleResult(channelFromDatabase, throwable);
					}
				}
			}
		};

		// send request
		rentatixCtx.getClient().submit(req).withRentatixThreadCallback(new SimpleHttpHandler<>(internalResultHandler));
	}

	@KeepFullSDK
	public void getOwner(final String id, QueryOptions queryOptions, final ResultHandler<Owner> callback) throws RentatixException
	{
		if(callback == null)
			throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
		// Unlike getAura, a null id is reported through the callback, and the query stops before
		// the database is touched.
		if(id == null)
		{
			callback.handleResult(null, new RentatixException(null, new NullPointerException("The id parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
			return;
		}

		// From here the flow matches getAura. A fresh cached Owner is returned at once, a stale
		// one is revalidated with its rev, and the handler below decides what is stored, deleted
		// or refreshed.
		Owner owner = null;
		if(queryOptions == null || !queryOptions.bypassCache())
		{
			Date now = new Date(System.currentTimeMillis());
			try
			{
				owner = rentatixCtx.getDatabase().queryForId(Owner.class, id);
			}
			catch(SQLException e)
			{
				LOG.error("An error occurred while trying to extract the owner from database.", e);
			}
			if (owner != null && owner.getExpireTime() != null && owner.getExpireTime().after(now))
			{
				// if cache is valid provide cached object
				callback.handleResult(owner, null);
				return;
			}
		}

		final GetJsonWithHeadersRequest<Owner> req = new GetJsonWithHeadersRequest<Owner>(Owner.class);

		// set IF-NONE-MATCH header if needed
		if (owner != null)
		{
			req.addRequestHeader("If-None-Match", "\"" + owner.getRev() + "\"");
		}

		req.setRentatixServerType(ServerType.PHONE);
		req.setEndpoint("/owner/get");
		req.addRequestQueryParam("id", id);

		final Owner ownerFromDatabase = owner;
		ResultHandler<Pair<Owner,Map<String,List<String>>>> internalResultHandler = new ResultHandler<Pair<Owner,Map<String,List<String>>>>()
		{
			public void handleResult(Pair<Owner,Map<String,List<String>>> result, Throwable throwable)
			{
				// Handle exception case
				if (throwable != null)
				{
					callback.handleResult(null, throwable);
				}
				else
				{
					Date expireTime = null;
					Owner ownerFromServer = result.first;
					if (ownerFromServer != null) // if we received an owner in response
					{
						// Check the cache headers
						if(result.second.containsKey("Cache-Control"))
						{
							List<String> cacheControlValues = result.second.get("Cache-Control");
							if(!CacheControlMatcher.shouldCache(cacheControlValues))
							{
								callback.handleResult(ownerFromServer, throwable);
								return;
							}
							expireTime = CacheControlMatcher.maxAge(cacheControlValues);
						}

						// Update all fields
						if (expireTime != null)
							ownerFromServer.setExpireTime(expireTime);

						try
						{
							rentatixCtx.getDatabase().createOrUpdate(Owner.class, ownerFromServer);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to insert the owner into the database.", e);
						}

						callback.handleResult(ownerFromServer, throwable);
					}
					else
					{
						// no owner in the response: fall back to the cached owner.
						if (ownerFromDatabase == null)
						{
							// no data received and nothing cached
							callback.handleResult(null, new RentatixException("An error occurred getting the owner", null, RentatixErrorType.RESULT_IS_NULL));
							return;
						}

						// Check the headers if we should cache
						if(result.second.containsKey("Cache-Control"))
						{
							List<String> cacheControlValues = result.second.get("Cache-Control");
							if(!CacheControlMatcher.shouldCache(cacheControlValues))
							{
								// delete cache and stop
								try
								{
									rentatixCtx.getDatabase().delete(Owner.class, ownerFromDatabase);
								}
								catch (SQLException e)
								{
									LOG.error("An error occurred while trying to delete the owner from the database.", e);
								}
								callback.handleResult(ownerFromDatabase, throwable);
								return;
							}
							expireTime = CacheControlMatcher.maxAge(cacheControlValues);
						}

						if (expireTime != null)
							ownerFromDatabase.setExpireTime(expireTime);
						else
							// no cache control header in the response: refresh the expire time
							ownerFromDatabase.refreshExpireTime();

						// Update owner in cache
						try
						{
							rentatixCtx.getDatabase().update(Owner.class, ownerFromDatabase);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to refresh the owner from the database.", e);
						}

						callback.handleResult(ownerFromDatabase, throwable);
					}
				}
			}
		};

		// send request
		rentatixCtx.getClient().submit(req).withRentatixThreadCallback(new SimpleHttpHandler<>(internalResultHandler));
	}

	/**
	 * Queries the server for a {@link android.graphics.Bitmap Bitmap} of the thumbnail associated with a particular aura.
	 * If it is not present on the local disk, it will be downloaded from the server.
	 * @param id The aura ID.
	 * @param queryOptions Additional options for the query.
	 * @param callback A callback for receiving the thumbnail.
	 */
	@KeepFullSDK
	public void getThumbnail(final String id, QueryOptions queryOptions, final ResultHandler<Bitmap> callback) throws RentatixException
	{
		if(callback == null)
			throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
		// A null id is reported through the callback, not thrown, and is checked before the
		// database is touched.
		if(id == null)
		{
			callback.handleResult(null, new RentatixException(null, new NullPointerException("The id parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
			return;
		}

		ThumbnailCacheObject thumbnailCacheObject = null;
		if(queryOptions == null || !queryOptions.bypassCache())
		{
			Date now = new Date(System.currentTimeMillis());
			try
			{
				thumbnailCacheObject = rentatixCtx.getDatabase().queryForId(ThumbnailCacheObject.class, id);
			}
			catch(SQLException e)
			{
				LOG.error("An error occurred while trying to extract the thumbnail from database.", e);
			}
			if (thumbnailCacheObject != null)
			{
				try
				{
					// if cache is valid provide cached object
					Bitmap resultBitmap = thumbnailCacheObject.getBitmap();
					if (resultBitmap != null)
					{
						// Only a decodable, unexpired thumbnail is served from the cache. An
						// expired one is kept so its MD5 can revalidate it below. A null expire
						// time throws here and lands in the catch, which deletes the row like an
						// undecodable one.
						if (thumbnailCacheObject.getExpireTime().after(now))
						{
							callback.handleResult(resultBitmap, null);
							return;
						}
					}
					else
					{
						// A row whose bitmap is null is deleted and forgotten, so the request goes
						// out without If-None-Match and downloads the full image.
						try
						{
							rentatixCtx.getDatabase().delete(ThumbnailCacheObject.class, thumbnailCacheObject);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to delete the thumbnail from the database.", e);
						}
						thumbnailCacheObject = null;
					}
				}
				catch(Throwable e)
				{
					// Any failure while building the cached bitmap ends the same way: the row is
					// dropped and the thumbnail is fetched again.
					LOG.error("An error occurred while trying to create the database thumbnail.", e);
					try
					{
						rentatixCtx.getDatabase().delete(ThumbnailCacheObject.class, thumbnailCacheObject);
					}
					catch (SQLException e1)
					{
						LOG.error("An error occurred while trying to delete the thumbnail from the database.", e1);
					}
					thumbnailCacheObject = null;
				}
			}
		}

		// A raw request with headers, because the Cache-Control values are needed alongside the
		// bytes.
		final GetRawWithHeadersRequest req = new GetRawWithHeadersRequest();

		// set IF-NONE-MATCH header if needed
		if (thumbnailCacheObject != null && thumbnailCacheObject.getMd5() != null)
		{
			req.addRequestHeader("If-None-Match", "\"" + thumbnailCacheObject.getMd5() + "\"");
		}

		req.setRentatixServerType(ServerType.PHONE);
		req.setEndpoint("/image/thumbnail");
		req.addRequestQueryParam("id", id);

		// Final copy for the handler; null if the cache was bypassed, missed, or the row was
		// dropped above.
		final ThumbnailCacheObject thumbnailCacheObjectFromDB = thumbnailCacheObject;
		ResultHandler<Pair<byte[],Map<String,List<String>>>> internalResultHandler = new ResultHandler<Pair<byte[],Map<String,List<String>>>>()
		{
			public void handleResult(Pair<byte[],Map<String,List<String>>> result, Throwable throwableFromServer)
			{
				// Handle exception case
				if (throwableFromServer != null)
				{
					callback.handleResult(null, throwableFromServer);
				}
				else
				{
					Date expireTime = null;
					// When no bytes arrive and nothing was cached, the caller gets a
					// RESULT_IS_NULL error rather than a null bitmap.
					byte[] bytesFromServer = result.first;
					if (bytesFromServer != null) // if we received thumbnail bytes in response
					{
						// Check the cache headers
						if(result.second.containsKey("Cache-Control"))
						{
							List<String> cacheControlValues = result.second.get("Cache-Control");
							if(!CacheControlMatcher.shouldCache(cacheControlValues))
							{
								// Fresh bytes that must not be cached leave the old row out of
								// date, so it is deleted before the image is handed out.
								if (thumbnailCacheObjectFromDB != null)
								{
									try
									{
										rentatixCtx.getDatabase().delete(ThumbnailCacheObject.class, thumbnailCacheObjectFromDB);
									}
									catch (SQLException e)
									{
										LOG.error("An error occurred while trying to delete the channel from the database.", e);
									}
								}
								try
								{
									// BitmapFactory returns null for bytes it cannot decode, so
									// the caller may get a null bitmap with no error. Anything
									// thrown is passed to the callback instead of escaping onto
									// the client's thread.
									callback.handleResult(BitmapFactory.decodeByteArray(bytesFromServer, 0, bytesFromServer.length), null);
								}
								catch(Throwable t)
								{
									callback.handleResult(null, t);
								}
								return;
							}
							expireTime = CacheControlMatcher.maxAge(cacheControlValues);
						}

						// Build a new cache object from the received bytes
						ThumbnailCacheObject thumbnailCacheObject = new ThumbnailCacheObject(id, Statics.md5(bytesFromServer), bytesFromServer);
						if (expireTime != null)
							thumbnailCacheObject.setExpireTime(expireTime);
						try
						{
							rentatixCtx.getDatabase().createOrUpdate(ThumbnailCacheObject.class, thumbnailCacheObject);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to insert the channel into the database.", e);
						}
						try
						{
							// The bitmap is built after the write, so a failed database write
							// still delivers the image.
							callback.handleResult(thumbnailCacheObject.getBitmap(), null);
						}
						catch(Throwable t)
						{
							callback.handleResult(null, t);
						}
					}
					else
					{
						// no bytes in the response: fall back to the cached thumbnail.
						if (thumbnailCacheObjectFromDB != null)
						{
							// Check the headers if we should cache
							if(result.second.containsKey("Cache-Control"))
							{
								List<String> cacheControlValues = result.second.get("Cache-Control");
								if(!CacheControlMatcher.shouldCache(cacheControlValues))
								{
									// delete cache and stop
									try
									{
										// As with the other object types, the row is removed but
										// its bitmap is still returned this once.
										rentatixCtx.getDatabase().delete(ThumbnailCacheObject.class, thumbnailCacheObjectFromDB);
									}
									catch (SQLException e)
									{
										LOG.error("An error occurred while trying to delete the channel from the database.", e);
									}
									// still return the thumbnail from db though
									try
									{
										callback.handleResult(thumbnailCacheObjectFromDB.getBitmap(), null);
									}
									catch(Throwable t)
									{
										callback.handleResult(null, t);
									}
									return;
								}
								expireTime = CacheControlMatcher.maxAge(cacheControlValues);
							}

							if (expireTime != null)
								thumbnailCacheObjectFromDB.setExpireTime(expireTime);
							else
								// no cache control header in the response: refresh the expire time
								thumbnailCacheObjectFromDB.refreshExpireTime();

							// Update thumbnail in cache
							try
							{
								// Only the expire time was changed on this object; the stored
								// bytes and MD5 are written back as they were read.
								rentatixCtx.getDatabase().update(ThumbnailCacheObject.class, thumbnailCacheObjectFromDB);
							}
							catch (SQLException e)
							{
								LOG.error("An error occurred while trying to refresh the channel from the database.", e);
							}
							try
							{
								callback.handleResult(thumbnailCacheObjectFromDB.getBitmap(), null);
							}
							catch(Throwable t)
							{
								callback.handleResult(null, t);
							}
						}
						else
						{
							// no data received and nothing cached
							callback.handleResult(null, new RentatixException("An error occurred getting the thumbnail", null, RentatixErrorType.RESULT_IS_NULL));
						}
					}
				}
			}
		};

		// send request
		rentatixCtx.getClient().submit(req).withRentatixThreadCallback(new SimpleHttpHandler<>(internalResultHandler));
	}

	/**
	 * Queries the server for a {@link android.graphics.Bitmap Bitmap} of the preview associated with a particular aura.
	 * @param id The aura ID.
	 * @param queryOptions Additional options for the query.
	 * @param callback A callback for receiving the preview.
	 */
	@KeepFullSDK
	public void getImagePreview(final String id, QueryOptions queryOptions, final ResultHandler<Bitmap> callback) throws RentatixException
	{
		if(callback == null)
			throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);
		if(id == null)
		{
			callback.handleResult(null, new RentatixException(null, new NullPointerException("The id parameter is null."), RentatixErrorType.PARAMETER_IS_NULL));
			return;
		}

		// Previews are never cached. There is no database read or write, no If-None-Match, and no
		// response headers are inspected.
		final GetRawRequest req = new GetRawRequest();

		req.setRentatixServerType(ServerType.PHONE);
		req.setEndpoint("/image/preview");
		req.addRequestQueryParam("id", id);

		ResultHandler<byte[]> internalResultHandler = new ResultHandler<byte[]>()
		{
			public void handleResult(byte[] result, Throwable throwableFromServer)
			{
				// Handle exception case
				if (throwableFromServer != null)
				{
					callback.handleResult(null, throwableFromServer);
				}
				else
				{
					// A null body is reported as a RESULT_IS_NULL error.
					if (result != null) // if we received preview bytes in response
					{
						try
						{
							// A null bitmap from undecodable bytes reaches the caller with no
							// error; only a thrown failure is reported as one.
							Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
							callback.handleResult(bitmap, null);
						}
						catch(Throwable t)
						{
							callback.handleResult(null, t);
						}
					}
					else
					{
						// no data received
						callback.handleResult(null, new RentatixException("An error occurred getting the preview", null, RentatixErrorType.RESULT_IS_NULL));
					}
				}
			}
		};

		// send request
		rentatixCtx.getClient().submit(req).withRentatixThreadCallback(new SimpleHttpHandler<byte[]>(internalResultHandler));
	}

	/*
	 * Queries server for a particular overlay, unless it is cached, and invoke the provided callback on completion.
	 *
	 * @param id The overlay ID.
	 * @param queryOptions Additional options for the query.
	 * @param callback A callback for receiving the Overlay.
	 */
	@KeepFullSDK
	public void getOverlay(final String id, QueryOptions queryOptions, final ResultHandler<Overlay> callback) throws RentatixException
	{
		if(callback == null)
			throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);

		// Same cache flow as getAura. A fresh cached Overlay is returned synchronously, and a
		// stale one is revalidated with its rev.
		Overlay overlay = null;
		if(queryOptions == null || !queryOptions.bypassCache())
		{
			Date now = new Date(System.currentTimeMillis());
			try
			{
				overlay = rentatixCtx.getDatabase().queryForId(Overlay.class, id);
			}
			catch(SQLException e)
			{
				LOG.error("An error occurred while trying to extract the Overlay from database.", e);
			}
			if (overlay != null && overlay.getExpireTime() != null && overlay.getExpireTime().after(now))
			{
				// if cache is valid provide cached object
				callback.handleResult(overlay, null);
				return;
			}
		}

		final GetJsonWithHeadersRequest<Overlay> req = new GetJsonWithHeadersRequest<Overlay>(Overlay.class);

		// set IF-NONE-MATCH header if needed
		if (overlay != null)
		{
			req.addRequestHeader("If-None-Match", "\"" + overlay.getRev() + "\"");
		}

		req.setRentatixServerType(ServerType.PHONE);
		req.setEndpoint("/augmentation/get");
		req.addRequestQueryParam("id", id);

		final Overlay overlayFromDatabase = overlay;
		ResultHandler<Pair<Overlay,Map<String,List<String>>>> internalResultHandler = new ResultHandler<Pair<Overlay,Map<String,List<String>>>>()
		{
			public void handleResult(Pair<Overlay,Map<String,List<String>>> result, Throwable throwable)
			{
				// Handle exception case
				if (throwable != null)
				{
					callback.handleResult(null, throwable);
				}
				else
				{
					Date expireTime = null;
					Overlay overlayFromServer = result.first;
					if (overlayFromServer != null) // if we received an Overlay in response
					{
						// Check the cache headers
						if(result.second.containsKey("Cache-Control"))
						{
							List<String> cacheControlValues = result.second.get("Cache-Control");
							if(!CacheControlMatcher.shouldCache(cacheControlValues))
							{
								callback.handleResult(overlayFromServer, throwable);
								return;
							}
							expireTime = CacheControlMatcher.maxAge(cacheControlValues);
						}

						// Update all fields
						if (expireTime != null)
							overlayFromServer.setExpireTime(expireTime);

						try
						{
							rentatixCtx.getDatabase().createOrUpdate(Overlay.class, overlayFromServer);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to insert the Overlay into the database.", e);
						}

						callback.handleResult(overlayFromServer, throwable);
					}
					else
					{
						// no overlay in the response: fall back to the cached overlay.
						if (overlayFromDatabase == null)
						{
							// no data received and nothing cached
							callback.handleResult(null, new RentatixException("An error occurred getting the overlay", null, RentatixErrorType.RESULT_IS_NULL));
							return;
						}

						// Check the headers if we should cache
						if(result.second.containsKey("Cache-Control"))
						{
							List<String> cacheControlValues = result.second.get("Cache-Control");
							if(!CacheControlMatcher.shouldCache(cacheControlValues))
							{
								// delete cache and stop
								try
								{
									rentatixCtx.getDatabase().delete(Overlay.class, overlayFromDatabase);
								}
								catch (SQLException e)
								{
									LOG.error("An error occurred while trying to delete the Overlay from the database.", e);
								}
								callback.handleResult(overlayFromDatabase, throwable);
								return;
							}
							expireTime = CacheControlMatcher.maxAge(cacheControlValues);
						}

						if (expireTime != null)
							overlayFromDatabase.setExpireTime(expireTime);
						else
							// no cache control header in the response: refresh the expire time
							overlayFromDatabase.refreshExpireTime();

						// Update Overlay in cache
						try
						{
							rentatixCtx.getDatabase().update(Overlay.class, overlayFromDatabase);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to refresh the Aura from the database.", e);
						}

						callback.handleResult(overlayFromDatabase, throwable);
					}
				}
			}
		};

		// send request
		rentatixCtx.getClient().submit(req).withRentatixThreadCallback(new SimpleHttpHandler<>(internalResultHandler));
	}

	@KeepFullSDK
	public void getTrigger(final String id, QueryOptions queryOptions, final ResultHandler<Trigger> callback) throws RentatixException
	{
		if(callback == null)
			throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);

		// Same cache flow as getAura. A fresh cached Trigger is returned synchronously, and a
		// stale one is revalidated with its rev.
		Trigger trigger = null;
		if(queryOptions == null || !queryOptions.bypassCache())
		{
			Date now = new Date(System.currentTimeMillis());
			try
			{
				trigger = rentatixCtx.getDatabase().queryForId(Trigger.class, id);
			}
			catch(SQLException e)
			{
				LOG.error("An error occurred while trying to extract the trigger from database.", e);
			}
			if (trigger != null && trigger.getExpireTime() != null && trigger.getExpireTime().after(now))
			{
				// if cache is valid provide cached object
				callback.handleResult(trigger, null);
				return;
			}
		}

		final GetJsonWithHeadersRequest<Trigger> req = new GetJsonWithHeadersRequest<Trigger>(Trigger.class);

		// set IF-NONE-MATCH header if needed
		if (trigger != null)
		{
			req.addRequestHeader("If-None-Match", "\"" + trigger.getRev() + "\"");
		}

		req.setRentatixServerType(ServerType.PHONE);
		req.setEndpoint("/world/get");
		req.addRequestQueryParam("id", id);

		final Trigger triggerFromDatabase = trigger;
		ResultHandler<Pair<Trigger,Map<String,List<String>>>> internalResultHandler = new ResultHandler<Pair<Trigger,Map<String,List<String>>>>()
		{
			public void handleResult(Pair<Trigger,Map<String,List<String>>> result, Throwable throwable)
			{
				// Handle exception case
				if (throwable != null)
				{
					callback.handleResult(null, throwable);
				}
				else
				{
					Date expireTime = null;
					Trigger triggerFromServer = result.first;
					if (triggerFromServer != null) // if we received a trigger in response
					{
						// Check the cache headers
						if(result.second.containsKey("Cache-Control"))
						{
							List<String> cacheControlValues = result.second.get("Cache-Control");
							if(!CacheControlMatcher.shouldCache(cacheControlValues))
							{
								callback.handleResult(triggerFromServer, throwable);
								return;
							}
							expireTime = CacheControlMatcher.maxAge(cacheControlValues);
						}

						// Update all fields
						if (expireTime != null)
							triggerFromServer.setExpireTime(expireTime);

						try
						{
							rentatixCtx.getDatabase().createOrUpdate(Trigger.class, triggerFromServer);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to insert the trigger into the database.", e);
						}

						callback.handleResult(triggerFromServer, throwable);
					}
					else
					{
						// no trigger in the response: fall back to the cached trigger.
						if (triggerFromDatabase == null)
						{
							// no data received and nothing cached
							callback.handleResult(null, new RentatixException("An error occurred getting the trigger", null, RentatixErrorType.RESULT_IS_NULL));
							return;
						}

						// Check the headers if we should cache
						if(result.second.containsKey("Cache-Control"))
						{
							List<String> cacheControlValues = result.second.get("Cache-Control");
							if(!CacheControlMatcher.shouldCache(cacheControlValues))
							{
								// delete cache and stop
								try
								{
									rentatixCtx.getDatabase().delete(Trigger.class, triggerFromDatabase);
								}
								catch (SQLException e)
								{
									LOG.error("An error occurred while trying to delete the trigger from the database.", e);
								}
								callback.handleResult(triggerFromDatabase, throwable);
								return;
							}
							expireTime = CacheControlMatcher.maxAge(cacheControlValues);
						}

						if (expireTime != null)
							triggerFromDatabase.setExpireTime(expireTime);
						else
							// no cache control header in the response: refresh the expire time
							triggerFromDatabase.refreshExpireTime();

						// Update Trigger in cache
						try
						{
							rentatixCtx.getDatabase().update(Trigger.class, triggerFromDatabase);
						}
						catch (SQLException e)
						{
							LOG.error("An error occurred while trying to refresh the Aura from the database.", e);
						}

						callback.handleResult(triggerFromDatabase, throwable);
					}
				}
			}
		};

		// send request
		rentatixCtx.getClient().submit(req).withRentatixThreadCallback(new SimpleHttpHandler<>(internalResultHandler));
	}

	/**
	 * Queries the server for the owner ID of a particular app.
	 * @param queryOptions Additional options for the query.
	 * @param callback A callback for receiving the app owner ID.
	 */
	@KeepFullSDK
	public void getAppOwner(QueryOptions queryOptions, final ResultHandler<String> callback) throws RentatixException
	{
		if(callback == null)
			throw new RentatixException(null, new NullPointerException("callback is null"), RentatixErrorType.CALLBACK_IS_NULL);

		// No cache is involved; every call asks the server, and the caller receives the owner
		// string taken from the JSON body.
		final GetJsonRequest<JsonOwner> req = new GetJsonRequest<JsonOwner>(JsonOwner.class);

		req.setRentatixServerType(ServerType.PHONE);
		req.setEndpoint("/app/getOwner");

		ResultHandler<JsonOwner> internalResultHandler = new ResultHandler<JsonOwner>()
		{
			public void handleResult(JsonOwner result, Throwable throwable)
			{
				// Handle exception case
				if (throwable != null)
				{
					callback.handleResult(null, throwable);
				}
				else
					callback.handleResult(result.owner, throwable);
			}
		};

		// send request
		rentatixCtx.getClient().submit(req).withRentatixThreadCallback(new SimpleHttpHandler<QueryService.JsonOwner>(internalResultHandler));
	}

	/**
	 * Not implemented; does nothing.
	 */
	public void getTrackableState(String triggerId, QueryOptions queryOptions, final ResultHandler<TrackerAttributes> callback)
	{
	}

	/**
	 * Jackson target for the app owner reply; only the "owner" property is mapped.
	 */
	final static class JsonOwner extends JacksonConstructable
	{
		@JsonProperty("owner")
		public String owner;
	}
}
