/*
 * Immutable pair of one page of messages and a flag telling whether more rows follow; equals,
 * hashCode and toString all use both fields.
 */
package cn.com.cyvera.baselib.database;

import java.util.List;

public final class PagedMessagesResult {

    public final List messageList;
    public final boolean hasMore;

    public PagedMessagesResult(List list, boolean z) {
        this.messageList=list;
        this.hasMore=z;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PagedMessagesResult)) {
            return false;
        }
        PagedMessagesResult pagedMessagesResult = (PagedMessagesResult) obj;
        // List.equals compares element by element, so equal pages need the same messages in the
        // same order; messageList must be non-null.
        return this.messageList.equals(pagedMessagesResult.messageList) && this.hasMore == pagedMessagesResult.hasMore;
    }

    public final int hashCode() {
        // Combines the two fields as 31 × list hash plus flag hash.
        return Boolean.hashCode(this.hasMore) + (this.messageList.hashCode() * 31);
    }

    public final String toString() {
        return "PagedMessagesResult(messageList=" + this.messageList + ", hasMore=" + this.hasMore + ")";
    }
}
