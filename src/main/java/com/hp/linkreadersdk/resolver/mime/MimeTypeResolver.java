/*
 * Works out the MIME type of a URL by running a chain of four lookups, and memoizes the answers in
 * a cache of at most ten URLs; it also reads the content-type header of responses the caller
 * already has. On a cache miss the loader runs the chain in order: URL extension, file name,
 * content resolver, then a HEAD request, stopping at the first non-empty answer. Exceptions in
 * each step are logged and treated as an empty answer. An empty final answer is cached too, so
 * later calls for that URL return the default without another request.
 */
package com.hp.linkreadersdk.resolver.mime;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.hp.linkreadersdk.LinkReaderManager;
import com.hp.linkreadersdk.api.LinkHttpCalls;
import com.hp.linkreadersdk.api.LinkHttpResponse;
import com.hp.linkreadersdk.utils.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MimeTypeResolver {

    public static final String HEADER_KEY = "content-type";
    private static final int CACHE_SIZE = 10;
    private final LoadingCache<String, String> cache;
    /**
     * Read only when the content-resolver step runs, so assigning it after the chain is wired is
     * enough.
     */
    Context context;
    private final LinkReaderManager linkReaderManager;

    /**
     * Head of the chain; the field initializer runs before the constructor body, which links the
     * remaining steps behind it.
     */
    private MimeTypeResolverChain mimeTypeResolverChain = new UrlExtensionMimeTypeResolver();

    @Inject
    public MimeTypeResolver(Context context, LinkReaderManager linkReaderManager) {
        MimeTypeResolverChain contentTypeFromNameMimeTypeResolver = new ContentTypeFromNameMimeTypeResolver();
        MimeTypeResolverChain contentResolverMimeTypeResolver = new ContentResolverMimeTypeResolver();
        MimeTypeResolverChain contentHeaderMimeTypeResolver = new ContentHeaderMimeTypeResolver();

        // Resolution order: URL extension, file name, content resolver, HEAD request header
        mimeTypeResolverChain.setNext(contentTypeFromNameMimeTypeResolver);
        contentTypeFromNameMimeTypeResolver.setNext(contentResolverMimeTypeResolver);
        contentResolverMimeTypeResolver.setNext(contentHeaderMimeTypeResolver);
        cache = createCache();
        this.context = context;
        this.linkReaderManager = linkReaderManager;
    }

    public String resolveMimeType(LinkHttpResponse linkHttpResponse) {
        return getContentTypeFromHeader(linkHttpResponse);
    }

    public String resolveMimeType(LinkHttpResponse linkHttpResponse, String defaultMimeType) {
        String contentTypeFromHeader = getContentTypeFromHeader(linkHttpResponse);
        // A null or empty header falls back to the caller's default.
        return !TextUtils.isEmpty(contentTypeFromHeader) ? contentTypeFromHeader : defaultMimeType;
    }

    public String resolveMimeType(String urlToResolve,
                                  String defaultValue) throws IOException, URISyntaxException {
        String mimeType;
        try {
            // On a miss the loader runs the whole chain for this URL; on a hit nothing is
            // requested.
            mimeType = cache.get(urlToResolve);
        } catch (ExecutionException e) {
            return defaultValue;
        }
        // An empty chain result, for example a URL with no extension and no header, becomes
        // defaultValue, such as "text/html" from the task.
        if (TextUtils.isEmpty(mimeType)) return defaultValue;
        return mimeType;
    }

    private String resolveMimeType(String urlToResolve) throws IOException, URISyntaxException {
        return mimeTypeResolverChain.resolve(urlToResolve);
    }

    private LoadingCache<String, String> createCache() {
        return CacheBuilder.newBuilder()
                .maximumSize(CACHE_SIZE)
                .build(new CacheLoader<String, String>() {
                    @Override
                    public String load(String urlToResolve) throws Exception {
                        return resolveMimeType(urlToResolve);
                    }
                });
    }

    public boolean isHtmlOrJsonMimeType(LinkHttpResponse linkHttpResponse) {
        // Example: "Application/JSON; charset=utf-8" lowercases and splits to "application/json",
        // which matches; a missing header defaults to "text/html", which also matches.
        String mimeType = resolveMimeType(linkHttpResponse, "text/html").toLowerCase();
        // JSON must match exactly once parameters are dropped, while HTML may carry parameters such as a charset.
        return mimeType.split(";")[0].trim().equals("application/json") ||
                mimeType.contains("text/html");
    }

    public boolean isHtmlMimeType(LinkHttpResponse linkHttpResponse) {
        String mimeType = resolveMimeType(linkHttpResponse, "text/html").toLowerCase();
        return mimeType.contains("text/html");
    }

    public String getContentTypeFromHeader(LinkHttpResponse linkHttpResponse) {
        return linkHttpResponse.getHeaderField(HEADER_KEY);
    }

    /**
     * Non-static inner class, so each step can reach the outer context and
     * getContentTypeFromHeader.
     */
    private abstract class MimeTypeResolverChain {

        protected MimeTypeResolverChain next;

        public void setNext(MimeTypeResolverChain mimeResolver) {
            next = mimeResolver;
        }

        public String resolve(String urlToResolve) {
            String mimeType = "";
            try {
                mimeType = resolveMimeType(urlToResolve);
            } catch (Throwable e) {
                Log.w("LIVELINK_SDK", "resolving mime type", e);
            }
            // Only an empty or null answer passes to the next step; the last step returns its own
            // answer, which is "" when its HEAD request fails or has no header.
            return TextUtils.isEmpty(mimeType) && next != null ? next.resolve(urlToResolve) : mimeType;
        }

        protected abstract String resolveMimeType(String urlToResolve) throws Exception;
    }

    private class ContentHeaderMimeTypeResolver extends MimeTypeResolverChain {
        private LinkHttpResponse linkHttpResponse;

        @Override
        protected String resolveMimeType(String urlToResolve) throws Exception {
            // One HEAD request is made for each cache miss that reaches this step.
            linkHttpResponse = LinkHttpCalls.head(urlToResolve, null);
            String header = getContentTypeFromHeader(linkHttpResponse);
            if (!TextUtils.isEmpty(header)) {
                // Example: "Text/HTML; charset=UTF-8" gives "text/html"; the part before the first
                // semicolon is lowercased but not trimmed.
                String[] mimeTypes = header.split(";");
                if (mimeTypes != null && mimeTypes.length > 0) {
                    return mimeTypes[0].toLowerCase(Locale.ENGLISH);
                }
            }
            return "";
        }
    }

    private class ContentResolverMimeTypeResolver extends MimeTypeResolverChain {

        @Override
        protected String resolveMimeType(String urlToResolve) throws Exception {
            Uri uri = Uri.parse(urlToResolve);
            // For URIs the content resolver cannot type, getType gives null and the chain moves
            // on.
            return context.getContentResolver().getType(uri);
        }
    }

    private class ContentTypeFromNameMimeTypeResolver extends MimeTypeResolverChain {

        @Override
        protected String resolveMimeType(String urlToResolve) {
            return URLConnection.guessContentTypeFromName(urlToResolve);
        }
    }

    private class UrlExtensionMimeTypeResolver extends MimeTypeResolverChain {

        @Override
        protected String resolveMimeType(String urlToResolve) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(urlToResolve);
            return !TextUtils.isEmpty(extension) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH)) : "";
        }
    }

}
