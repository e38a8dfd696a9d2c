package com.rentatix.aurasmasdk.util;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to read the headers of an HTTP response 
 * and determine what the caching info is.
 */
public class CacheControlMatcher {
	
	private static final ALog LOG = new ALog("RegexMatcher");
	
	
	/**
	 * Check whether or not we should cache the item, according just to the
	 * Cache-Control header. Does not check if the item has changed, or if
	 * the item has been loaded previously.
	 * @param cacheControl Cache-Control header values
	 * @return true if the item should be cached
	 */
	public static boolean shouldCache(List<String> cacheControl) {

		// Matching is case-insensitive on whole words. Any one header value containing no-cache or
		// no-store disables caching. An empty list means cacheable.
		Pattern cacheControlPattern = Pattern.compile("\\b(no-cache|no-store)\\b", Pattern.CASE_INSENSITIVE);
		Matcher cacheControlMatcher;
		String cacheControlText;
		for (String cacheControlItem : cacheControl) {
			// See if contains "no-cache" or "no-store"
			cacheControlText=cacheControlItem;
    		cacheControlMatcher=cacheControlPattern.matcher(cacheControlText);
			if(cacheControlMatcher.find()) {
				// Response can not be cached, just use it
				return false;
			} 

		}
    		
		return true;
	}
	
	
	/**
	 * Using response info, determine if the id should be cached and if so for how long
	 * 
	 * @param cacheControl
	 *            Cache-Control header values
	 * @return the expiry date from the first parseable max-age, or null if there is none
	 */
	public static Date maxAge(List<String> cacheControl) {

		
		// Cache control parsing 
		Pattern maxagePattern = Pattern.compile("\\bmax-age=(\\d+)\\b", Pattern.CASE_INSENSITIVE);
		Matcher maxageMatcher;
		String maxage;
		long cacheExpiresTime;
		Date expiryDate = null;
		for (String cacheControlItem : cacheControl) {
			// See if contains "max-age"
			cacheExpiresTime=-1;
			maxage=cacheControlItem;
			maxageMatcher=maxagePattern.matcher(maxage);
			// Within one header value the last max-age wins, e.g. "max-age=10, max-age=20" gives
			// 20 seconds.
			while(maxageMatcher.find()) {
				if(maxageMatcher.group(1)!=null) {
					// Seconds to milliseconds: max-age=60 becomes 60000.
					cacheExpiresTime=Long.parseLong(maxageMatcher.group(1))*1000;
				}
			}
			// Use the first parseable time
			if(cacheExpiresTime>=0) {
				// Absolute time for expiry
				expiryDate=new Date(System.currentTimeMillis()+cacheExpiresTime);
				return expiryDate;
			}
		}
			
    		
		// No value in the list carried a max-age.
		return null;
	}
	

}
