/*
 * Describes one page of a listing by limit and offset and wraps fetched items into a result map
 * with paging fields. hasMore can only be detected when the caller passes more than limit items,
 * so callers fetch at least limit + 1 rows for that purpose. Caller-supplied metadata is merged in
 * last.
 */
package cn.com.cyvera.bot.agent.personal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class ContextPage {
   public final int limit;
   public final int offset;

   public ContextPage(int limit, int offset) {
      this.limit = limit;
      this.offset = offset;
   }

   public final LinkedHashMap result(String source, List<? extends Object> items, Map<String, ? extends Object> metadata) {
      // hasMore is true only when the list holds more than limit items. For example, limit 20,
      // offset 40 and 21 items give hasMore true and nextOffset 60.
      boolean hasMore = items.size() > this.limit;
      // The map is capped at limit items, count is the smaller of size and limit, and nextOffset
      // is null on the last page. Map.plus adds the metadata entries afterwards, so a metadata key
      // replaces a standard key with the same name.
      return (LinkedHashMap) MapsKt.plus(
            MapsKt.mapOf(
                  new Pair[]{
                     new Pair("success", true),
                     new Pair("source", source),
                     new Pair("items", CollectionsKt.take(items, this.limit)),
                     new Pair("count", items.size() > this.limit ? this.limit : items.size()),
                     new Pair("offset", this.offset),
                     new Pair("hasMore", hasMore),
                     new Pair("nextOffset", hasMore ? this.offset + this.limit : null)
                  }
            ),
            metadata
      );
   }

   @Override
   public final String toString() {
      return "ContextPage(limit=" + this.limit + ", offset=" + this.offset + ")";
   }

   @Override
   public final int hashCode() {
      int result = Integer.hashCode(this.limit);
      return result * 31 + Integer.hashCode(this.offset);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ContextPage)) {
         return false;
      } else {
         ContextPage page = (ContextPage)other;
         if (this.limit != page.limit) {
            return false;
         } else {
            return this.offset == page.offset;
         }
      }
   }
}
