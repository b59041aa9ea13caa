/*
 * Decides whether a typed base URL points at a given host over HTTPS and has either an empty path
 * or exactly /v1, after tolerating surrounding spaces, one trailing '#' and trailing slashes.
 */
package cn.com.cyvera.baselib.llm;

import java.net.URI;

import kotlin.text.StringsKt;
import kotlin.text.StringsKt;

public abstract class OfficialProviderUrlMatcher {
    public static boolean matchesHttpsHostWithOptionalV1(String str, String str2) {
        String normalized;
        String str3;
        String str4;
        String str6;
        // Trims, drops one trailing '#', trims again, then strips every trailing slash; null input
        // ends up as the empty string and returns false.
        if (str == null || (str3 = StringsKt.trim(str).toString()) == null || (str4 = StringsKt.trim(StringsKt.removeSuffix(str3, "#")).toString()) == null) {
            normalized = null;
        } else {
            // Strip trailing slashes
            normalized = str4.replaceAll("/+$", "");
        }
        String str7 = normalized == null ? "" : normalized;
        int length = str7.length();
        if (length == 0) {
            return false;
        }
        URI uri;
        try {
            uri = new URI(str7);
        } catch (Throwable th) {
            // A string the URI parser rejects counts as a non-match instead of propagating the
            // exception.
            uri = null;
        }
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && scheme.equalsIgnoreCase("https") && StringsKt.equals(uri.getHost(), str2, true)) {
                String path = uri.getPath();
                if (path == null) {
                    str6 = "";
                } else {
                    str6 = path;
                }
                String trimEnd = StringsKt.trimEnd(str6, '/');
                // The path's trailing slashes are removed again here, so "/v1/" and "/" both pass
                // while "/v2" or "/v1/chat" fail.
                if (trimEnd.length() == 0 || trimEnd.equals("/v1")) {
                    return true;
                }
            }
        }
        return false;
    }
}
