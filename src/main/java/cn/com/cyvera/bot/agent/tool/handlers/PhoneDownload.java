/*
 * Immutable value describing a downloaded file: content URI, file name, MIME type and size in
 * bytes. Equality, hashing and the string form all use these four fields.
 */
package cn.com.cyvera.bot.agent.tool.handlers;

import android.net.Uri;

public final class PhoneDownload {
    public final Uri uri;
    public final String fileName;
    public final String mimeType;
    public final long bytes;

    public PhoneDownload(Uri uri, String fileName, String mimeType, long bytes) {
        this.uri = uri;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.bytes = bytes;
    }

    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof PhoneDownload)) return false;
        PhoneDownload phoneDownload = (PhoneDownload)object;
        // Two downloads are equal only when all four fields match; the size is compared as a
        // primitive.
        return this.uri.equals(phoneDownload.uri) && this.fileName.equals(phoneDownload.fileName) && this.mimeType.equals(phoneDownload.mimeType) && this.bytes == phoneDownload.bytes;
    }

    public final int hashCode() {
        // Folds the fields with multiplier 31 in the order uri, fileName, mimeType, and adds the
        // size last, matching the fields equals compares.
        return Long.hashCode(this.bytes) + ((this.uri.hashCode() * 31 + this.fileName.hashCode()) * 31 + this.mimeType.hashCode()) * 31;
    }

    public final String toString() {
        return "PhoneDownload(uri=" + this.uri + ", fileName=" + this.fileName + ", mimeType=" + this.mimeType + ", bytes=" + this.bytes + ")";
    }
}
