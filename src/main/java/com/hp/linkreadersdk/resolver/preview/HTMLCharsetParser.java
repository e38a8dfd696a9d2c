/*
 * Extracts the charset name after the first "charset=" in an HTML head string, falling back to
 * UTF-8.
 */
package com.hp.linkreadersdk.resolver.preview;

import java.io.IOException;

import javax.inject.Inject;

public class HTMLCharsetParser {
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String CHARSET = "charset=";

    @Inject
    public HTMLCharsetParser() { }

    public String getCharsetFromHTMLHeaders(String docHeader) throws IOException {
        String charset;
        int indexOfContentType = docHeader.indexOf(CHARSET);
        if (indexOfContentType != -1) {
            String s = docHeader.substring(indexOfContentType + CHARSET.length());
            if (s != null && !s.isEmpty()) {
                String[] split = s.split("\"");
                // Quoted: charset="utf-8"> splits into "", "utf-8", ">" and gives "utf-8";
                // unquoted: charset=ISO-8859-1"> gives "ISO-8859-1".
                charset = s.charAt(0) == '"' ? split[1] : split[0];
            } else {
                // Reached when "charset=" is at the end of the string.
                charset = DEFAULT_ENCODING;
            }
        } else {
            charset = DEFAULT_ENCODING;
        }
        return charset;
    }

}
