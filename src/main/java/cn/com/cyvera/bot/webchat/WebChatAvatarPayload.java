/*
 * Pairs avatar bytes with a Ktor ContentType; toString prints every byte value, hashCode hashes
 * the array contents, and equals checks both fields.
 */
package cn.com.cyvera.bot.webchat;

import io.ktor.http.ContentType;

import java.util.Arrays;

public final class WebChatAvatarPayload {

    /**
     * The array is stored as passed, so later writes by the caller show up in this payload and in
     * its hash.
     */
    public final byte[] bytes;

    public final ContentType contentType;

    public WebChatAvatarPayload(byte[] bytes, ContentType contentType) {
        this.bytes = bytes;
        this.contentType = contentType;
    }

    @Override
    public final String toString() {
        // Arrays.toString lists each byte, so the string grows with the avatar size.
        return "WebChatAvatarPayload(bytes=" + Arrays.toString(this.bytes) + ", contentType=" + this.contentType + ")";
    }

    @Override
    public final int hashCode() {
        int result = Arrays.hashCode(this.bytes) * 31;
        return result + this.contentType.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof WebChatAvatarPayload)) {
                return false;
            }
            WebChatAvatarPayload other = (WebChatAvatarPayload) obj;
            // Byte arrays are compared by reference
            if (!this.bytes.equals(other.bytes) || !this.contentType.equals(other.contentType)) {
                return false;
            }
        }
        return true;
    }
}
