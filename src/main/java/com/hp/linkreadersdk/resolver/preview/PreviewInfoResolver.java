/*
 * Builds a PreviewInfo from an HTTP response that has already been fetched. resolvePreviewInfo
 * asks the MimeTypeResolver for the type and pairs it with the response's request URL. For HTML,
 * the body is parsed with Jsoup and the head is searched for a title and an image. Any other type
 * gets a PreviewInfo whose title is the URL itself. Dagger supplies both collaborators and keeps
 * one shared instance, which holds no per-request state.
 */
package com.hp.linkreadersdk.resolver.preview;

import com.hp.linkreadersdk.api.LinkHttpResponse;
import com.hp.linkreadersdk.resolver.mime.MimeTypeHelper;
import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@Singleton
public class PreviewInfoResolver {

    MimeTypeResolver mimeTypeResolver  ;
    HTMLCharsetParser htmlCharsetParser;
    public static final String DEFAULT_ENCODING ="UTF-8";

    @Inject
    public PreviewInfoResolver(HTMLCharsetParser htmlCharsetParser,MimeTypeResolver mimeTypeResolver) {
        this.htmlCharsetParser = htmlCharsetParser;
        this.mimeTypeResolver = mimeTypeResolver;
    }

    /**
     * Exceptions from the MIME lookup or from fetching and parsing the HTML propagate to the
     * caller; PreviewInfoResolveTask catches all three declared kinds.
     */
    public PreviewInfo resolvePreviewInfo(LinkHttpResponse response) throws IOException, URISyntaxException, IllegalArgumentException {

        PreviewInfo previewInfo = null;
        MimeTypeResponse mimeTypeResponse = resolveCachedMimeType(response);
        String lastUrl = mimeTypeResponse.lastUrl;
        if (MimeTypeHelper.isHtml(mimeTypeResponse.mimeType)) {
           previewInfo = createPreviewInfoFromResponse(lastUrl, mimeTypeResponse.mimeType, response);

        } else {
            previewInfo = new PreviewInfo(null, lastUrl, mimeTypeResponse.mimeType, lastUrl);
        }
        return previewInfo;
    }

    private PreviewInfo createPreviewInfoFromResponse(String payoffUrl, String mimeType, LinkHttpResponse response) throws IOException {
        PreviewInfo previewInfo;
        // An empty document is the fallback for a null body, so fetchInfoFromUrl finds no tags and
        // uses the URL as the title.
        Document headerDoc = new Document("");
        if (response.getBody()!=null) {
            String string = Jsoup.connect(payoffUrl).get().head().toString();
            // The base URI lets jsoup resolve relative links inside the parsed markup.
            headerDoc = Jsoup.parse(getBodilessHtml(response),payoffUrl);
        }

        previewInfo = fetchInfoFromUrl(payoffUrl, headerDoc,mimeType);
        return previewInfo;
    }

    private String getBodilessHtml(LinkHttpResponse response) {
        return response.getBody();
    }

    private MimeTypeResponse resolveCachedMimeType(LinkHttpResponse response) throws IOException, URISyntaxException{
        String mimeType = mimeTypeResolver.resolveMimeType(response);
        // The response's request URL becomes lastUrl, which serves as both the title fallback and
        // the payoff URL.
        return  new MimeTypeResponse(mimeType , response.getRequestUrl() );
    }

    private PreviewInfo fetchInfoFromUrl(String payoffUrl, Document header, String mimeType) {

        String title = null;
        String photoUrl = null;
        Element headerDocument = header.head();
        if (headerDocument != null) {
            // Title priority is og:title meta, then DC.title meta, then the title tag's text, then
            // payoffUrl. For example, a page with only a title tag reading Home gets Home, and a
            // page with both og:title and a title tag gets the og:title content.
            Elements opengrapeTitle = headerDocument.select("meta[property=og:title]");
            if(opengrapeTitle!=null && opengrapeTitle.first()!=null)
                title = opengrapeTitle.first().attr("content");
            if(title==null) {
                Elements opengrapeDCTitle = headerDocument.select("meta[name=DC.title]");
                if (opengrapeDCTitle != null && opengrapeDCTitle.first()!=null)
                    title = opengrapeDCTitle.first().attr("content");
            }
            if(title==null)
            {
                Element titleTag =headerDocument.getElementsByTag("title").first();
                if (titleTag != null)
                    title = titleTag.text();
            }
            if(title==null)
                title = payoffUrl;

            // Only og:image supplies the image URL; without it, photoUrl stays null.
            Elements favIcon = headerDocument.select("meta[property=og:image]");
            if(favIcon!=null && favIcon.first()!=null)
                photoUrl = favIcon.first().attr("content");

        }

        PreviewInfo previewInfo =new PreviewInfo(photoUrl,title, mimeType, payoffUrl);
        return previewInfo;
    }

    /**
     * Pairs the resolved MIME type with the URL it was resolved for.
     */
    private class MimeTypeResponse {
        private String mimeType;
        private String lastUrl;

        private MimeTypeResponse(String mimeType, String lastUrl) {
            this.mimeType = mimeType;
            this.lastUrl = lastUrl;
        }
    }

}
