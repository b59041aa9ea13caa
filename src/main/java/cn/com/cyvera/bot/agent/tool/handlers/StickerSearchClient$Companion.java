/*
 * Static helpers for sticker downloads. One is a URL gate that allows only https with a DNS host
 * name and no user info. The other names an image format from its leading bytes.
 */
package cn.com.cyvera.bot.agent.tool.handlers;

import java.nio.charset.Charset;
import java.util.ArrayList;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

import okhttp3.HttpUrl;

public final class StickerSearchClient$Companion {
    /** A sticker image may come from a public https host named by DNS (not an address), without credentials. */
    public static boolean isAllowedStickerImage(HttpUrl url) {
        String host = url.host();
        boolean addressLiteral = host.contains(":") || host.matches("[0-9.]+");
        return url.isHttps() && !addressLiteral && url.username().isEmpty() && url.password().isEmpty();
    }

    /**
     * Tests GIF, PNG, JPEG and WebP signatures in that order, and returns null when none matches
     * or the array is too short for a check.
     */
    public static String imageExtension(byte[] bytes) {
        bytes.getClass();
        if (bytes.length >= 6 && ArraysKt.toSet(new String[]{"GIF87a", "GIF89a"})
                .contains(new String(ArraysKt.copyOfRange(bytes, 0, 6), Charsets.US_ASCII))) {
            return "gif";
        }
        Integer valueOf = 10;
        if (bytes.length >= 8) {
            Iterable header = ArraysKt.take(bytes, 8);
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(header, 10));
            for (Number number : (Iterable<Number>) header) {
                // The & 255 lifts signed bytes into 0-255, so the PNG lead byte -119 compares as
                // 137.
                arrayList.add(Integer.valueOf(number.byteValue() & 255));
            }
            if (arrayList.equals(CollectionsKt.listOf(new Integer[]{137, 80, 78, 71, 13, valueOf, 26, valueOf}))) {
                return "png";
            }
        }
        if (bytes.length >= 3 && bytes[0] == -1 && bytes[1] == -40 && bytes[2] == -1) {
            return "jpg";
        }
        Charset charset = Charsets.US_ASCII;
        // WebP needs at least 12 bytes, with RIFF in bytes 0-3 and WEBP in bytes 8-11; bytes 4-7
        // are not read.
        if (bytes.length < 12 || !new String(ArraysKt.copyOfRange(bytes, 0, 4), charset).equals("RIFF") || !new String(ArraysKt.copyOfRange(bytes, 8, 12), charset).equals("WEBP")) {
            return null;
        }
        return "webp";
    }
}
