/*
 * Checks whether a URL's host belongs to one of two domain sets read from LinkReaderPreferences:
 * the LPP resolver domains or the Stegasis domains. Each check reads its set again on every call,
 * and both checks compare the set against the host normalized by getDomainName.
 */
package com.hp.linkreadersdk.resolver;

import android.content.Context;

import com.hp.linkreadersdk.utils.LinkReaderPreferences;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

public class DomainPayoffChecker {

  public static boolean domainsAvailable(Context context) {
    Set<String> lppResolverDomains = LinkReaderPreferences.getLppResolverDomains(context);
    Set<String> stegasisDomains = LinkReaderPreferences.getStegasisDomains(context);
    // Both sets must be non-empty, so a single empty set makes this false.
    return !lppResolverDomains.isEmpty() && !stegasisDomains.isEmpty();
  }

  public static boolean isFromLPP(Context context, String url) throws URISyntaxException, MalformedURLException {
    Set<String> lppResolverDomains = LinkReaderPreferences.getLppResolverDomains(context);
    String domainName = getDomainName(url);
    return lppResolverDomains.contains(domainName);
  }

  public static boolean isFromStegasis(Context context, String url) throws URISyntaxException, MalformedURLException {
    Set<String> stegasisDomains = LinkReaderPreferences.getStegasisDomains(context);
    String domainName = getDomainName(url);
    return stegasisDomains.contains(domainName);
  }

  /**
   * A string that URI cannot parse throws URISyntaxException, which passes out of isFromLPP and
   * isFromStegasis.
   */
  private static String getDomainName(String url) throws URISyntaxException {
    URI uri = new URI(url);
    String domain = uri.getHost();
    return domain == null ? "" : domain.startsWith("www.") ? domain.substring(4) : domain;
  }

}
