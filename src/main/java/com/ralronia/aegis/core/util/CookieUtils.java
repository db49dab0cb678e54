package com.ralronia.aegis.core.util;

import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Utility class for building cookie headers from the default {@link CookieManager}.
 */
public abstract class CookieUtils {

    /**
     * Returns the cookies for rawUrl as one header value, "name=value" pairs joined by "; ", or ""
     * when the URL cannot be parsed or the default handler is not a CookieManager.
     */
    public static String buildCookieHeader(String rawUrl) {
        try {
            URI uri = new URI(rawUrl);
            if (!(CookieHandler.getDefault() instanceof CookieManager)) return "";
            CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();

            String host = uri.getHost();
            // A URL with no path is a request for "/".
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            boolean secure = "https".equalsIgnoreCase(uri.getScheme());

            StringBuilder sb = new StringBuilder();
            for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
                String domain = cookie.getDomain();
                String cookiePath = cookie.getPath() != null ? cookie.getPath() : "/";
                // Cookies with no domain are skipped, and secure-only cookies go over https only.
                // Path matching is a plain prefix test, so a cookie path "/a" also matches "/ab".
                if (domain != null && HttpCookie.domainMatches(domain, host) && path.startsWith(cookiePath)
                        && (secure || !cookie.getSecure())) {
                    if (sb.length() > 0) sb.append("; ");
                    sb.append(cookie.getName()).append('=').append(cookie.getValue());
                }
            }
            return sb.toString();
        } catch (URISyntaxException e) {
            Log.e("CookieUtils", Log.getStackTraceString(e));
            return "";
        }
    }

}
