package com.hp.linkreadersdk.resolver.gson;

import java.util.List;

/**
 * The portal's QR domain lists; WhitelistResultAdapter maps resolverDomains to "resolver_domains".
 */
public class QRCodeResolverDomains {
    private List<String> resolverDomains;
    private List<String> stegasisDomains;

    public List<String> getResolverDomains() {
        return resolverDomains;
    }

    public List<String> getStegasisDomains() {
        return stegasisDomains;
    }
}
