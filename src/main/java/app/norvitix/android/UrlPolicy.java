/*
 * Decides which URLs belong to the service host, rewrites in-app links onto ORIGIN, and limits
 * which schemes may be opened outside the app. internalUrl builds on isTrusted, and neither keeps
 * state.
 */
package app.norvitix.android;

import java.net.URI;
import java.net.URISyntaxException;

/** Stateless routing policy. */
final class UrlPolicy {
    static final String ORIGIN = "https://service.example";
    static final String START_URL = ORIGIN + "/map?source=android";

    static boolean isTrusted(String value) {
        // Backslashes, spaces, control characters and DEL are refused before parsing.
        if (value == null || value.contains("\\") || value.matches(".*[\\x00-\\x20\\x7F].*")) {
            return false;
        }
        try {
            URI uri = new URI(value);
            // Accepts https only, for the bare or www host, with no user info and either no port
            // or port 443.
            return "https".equalsIgnoreCase(uri.getScheme())
                && ("www.service.example".equalsIgnoreCase(uri.getHost())
                    || "service.example".equalsIgnoreCase(uri.getHost()))
                && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (URISyntaxException exception) {
            return false;
        }
    }

    static String internalUrl(String requested) {
        if (requested == null || requested.isEmpty()) return null;
        // A single leading slash is taken as a path on ORIGIN. "//host/x" stays unchanged and
        // fails isTrusted because it has no scheme.
        String candidate = requested.startsWith("/") && !requested.startsWith("//")
            ? ORIGIN + requested : requested;
        if (!isTrusted(candidate)) return null;
        URI uri;
        try {
            uri = new URI(candidate);
        } catch (URISyntaxException exception) {
            return null;
        }
        String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        String fragment = uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment();
        return ORIGIN + path + query + fragment;
    }

    static boolean canOpenExternally(String value) {
        try {
            // A null value, unparseable syntax or a value with no scheme returns false; the
            // constructor's NullPointerException on null is caught below.
            String scheme = new URI(value).getScheme();
            return scheme != null && (scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase("http")
                || scheme.equalsIgnoreCase("mailto")
                || scheme.equalsIgnoreCase("tel")
                || scheme.equalsIgnoreCase("sms")
                || scheme.equalsIgnoreCase("smsto")
                || scheme.equalsIgnoreCase("ethereum")
                || scheme.equalsIgnoreCase("bitcoin"));
        } catch (URISyntaxException | NullPointerException exception) {
            return false;
        }
    }
}
