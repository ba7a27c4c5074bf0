/*
 * Returns the host part of a URL string using java.net.URL, throwing MalformedURLException when
 * the string cannot be parsed or its scheme is unknown.
 */
package app.adblock;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlHostParser {

    public static String extractHost(String url) throws MalformedURLException {
        final URL formattedUrl = new URL(url);
        return formattedUrl.getHost();
    }
}
