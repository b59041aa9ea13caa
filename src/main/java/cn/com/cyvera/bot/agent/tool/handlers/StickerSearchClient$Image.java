/*
 * Result of a sticker search: the downloaded bytes, the extension sniffed from them and the URL
 * they came from.
 */
package cn.com.cyvera.bot.agent.tool.handlers;

import java.util.Arrays;

public final class StickerSearchClient$Image {
    public final byte[] bytes;
    public final String extension;
    public final String sourceUrl;

    public StickerSearchClient$Image(byte[] bytes, String extension, String sourceUrl) {
        this.bytes = bytes;
        this.extension = extension;
        this.sourceUrl = sourceUrl;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StickerSearchClient$Image)) {
            return false;
        }
        StickerSearchClient$Image image = (StickerSearchClient$Image) other;
        // Compares the byte arrays by content, so two identical downloads from the same URL are
        // equal.
        return Arrays.equals(this.bytes, image.bytes) && this.extension.equals(image.extension) && this.sourceUrl.equals(image.sourceUrl);
    }

    public final int hashCode() {
        return this.sourceUrl.hashCode() + (Arrays.hashCode(this.bytes) * 31 + this.extension.hashCode()) * 31;
    }

    public final String toString() {
        // Prints every byte, so the text grows with the image.
        return "Image(bytes=" + Arrays.toString(this.bytes) + ", extension=" + this.extension + ", sourceUrl=" + this.sourceUrl + ")";
    }
}
