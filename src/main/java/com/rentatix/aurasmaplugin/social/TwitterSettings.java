package com.rentatix.aurasmaplugin.social;

import com.rentatix.aurasmaplugin.annotations.KeepCustomPlugin;

import java.security.InvalidParameterException;

/**
 * Class to that allow settings for Twitter integration
 * The following properties can be set:
 *
 * @param callbackURL will be used to retrieve data from the user
 * @param consumerKey is provided by twitter
 * @param consumerSecret is provided by twitter
 */

@KeepCustomPlugin
public class TwitterSettings {

	/**
	 * The three constructor fields are required. The access token pair and the clear flag are
	 * optional and can be changed later.
	 */
	public final String callbackURL;
	public final String consumerKey;
	public final String consumerSecret;

	private String accessToken;
	private String accessSecret;
	private boolean clearData;

	/**
	 * Creates an instance of TwitterSettings
	 * @param callbackURL The callback url to trigger an intent system. Cannot be null
	 * @param consumerKey The consumer key app specific string provided by twitter. Cannot be null
	 * @param consumerSecret The consumer secret app specific string provided by twitter. Cannot
	 *                       be null
	 */
	@KeepCustomPlugin
	public TwitterSettings( final String callbackURL,
							final String consumerKey,
							final String consumerSecret) {
		// Null arguments are rejected here, so the three public fields are never null.
		if( callbackURL == null ) {
			throw new InvalidParameterException("callbackURL cannot be null in TwitterSettings");
		}
		if( consumerKey == null ) {
			throw new InvalidParameterException("consumerKey cannot be null in TwitterSettings");
		}
		if( consumerSecret == null ) {
			throw new InvalidParameterException("consumerSecret cannot be null in TwitterSettings");
		}

		this.callbackURL = callbackURL;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/** Set the access token details
	 * @param accessToken app specific access token
	 * @param accessSecret app specific access secret
	 */
	@KeepCustomPlugin
	public void setAccessTokenDetails(final String accessToken, final String accessSecret){
		// Both values are stored as given, and null is accepted.
		this.accessToken = accessToken;
		this.accessSecret = accessSecret;
	}

	/**
	 * Marks the stored access data to be cleared.
	 */
	@KeepCustomPlugin
	public void clearAccessData() {
		// Only sets a flag. Nothing in this class resets it, so shouldClearAccessData stays true
		// from then on.
		this.clearData = true;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAccessSecret() {
		return accessSecret;
	}

	public boolean shouldClearAccessData() {
		return clearData;
	}
}
