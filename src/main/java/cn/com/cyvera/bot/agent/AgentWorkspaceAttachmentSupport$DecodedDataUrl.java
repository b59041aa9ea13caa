/*
 * Pairs a MIME type with a byte stream holding decoded data URL content, and is compared by both
 * fields.
 */
package cn.com.cyvera.bot.agent;

import java.io.ByteArrayInputStream;

public final class AgentWorkspaceAttachmentSupport$DecodedDataUrl {
    public final ByteArrayInputStream bytes;
    public final String mimeType;

    public AgentWorkspaceAttachmentSupport$DecodedDataUrl(String mimeType, ByteArrayInputStream bytes) {
        this.mimeType = mimeType;
        this.bytes = bytes;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof AgentWorkspaceAttachmentSupport$DecodedDataUrl)) {
                return false;
            }
            AgentWorkspaceAttachmentSupport$DecodedDataUrl agentWorkspaceAttachmentSupport$DecodedDataUrl = (AgentWorkspaceAttachmentSupport$DecodedDataUrl) obj;
            // ByteArrayInputStream does not override equals or hashCode, so two instances match
            // only when they hold the same stream object, even if their bytes are identical.
            // Reading the stream consumes it for every holder of this instance.
            if (!this.mimeType.equals(agentWorkspaceAttachmentSupport$DecodedDataUrl.mimeType) || !this.bytes.equals(agentWorkspaceAttachmentSupport$DecodedDataUrl.bytes)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        return this.bytes.hashCode() + (this.mimeType.hashCode() * 31);
    }

    public final String toString() {
        // The stream is printed as its default object string, not as its contents.
        return "DecodedDataUrl(mimeType=" + this.mimeType + ", bytes=" + this.bytes + ")";
    }
}
