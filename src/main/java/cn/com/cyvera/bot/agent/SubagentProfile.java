/*
 * Immutable value holding a subagent profile's id, display name and system prompt, with equality,
 * hashing and string form built from all three fields.
 */
package cn.com.cyvera.bot.agent;

public final class SubagentProfile {
   public final String id;
   public final String displayName;
   public final String systemPrompt;

   public SubagentProfile(String id, String displayName, String systemPrompt) {
      this.id = id;
      this.displayName = displayName;
      this.systemPrompt = systemPrompt;
   }

   @Override
   public final String toString() {
      return "SubagentProfile(id=" + this.id + ", displayName=" + this.displayName + ", systemPrompt=" + this.systemPrompt + ")";
   }

   @Override
   public final int hashCode() {
      // All three fields must be non-null, because hashCode and equals call methods on them
      // directly. The hash folds the fields in declaration order with multiplier 31, so equal
      // profiles always hash alike.
      int result = this.id.hashCode();
      result = result * 31 + this.displayName.hashCode();
      result = result * 31 + this.systemPrompt.hashCode();
      return result;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SubagentProfile)) {
         return false;
      } else {
         SubagentProfile profile = (SubagentProfile)other;
         // Fields are compared in the same order they are hashed, and comparison stops at the
         // first mismatch.
         if (!this.id.equals(profile.id)) {
            return false;
         } else if (!this.displayName.equals(profile.displayName)) {
            return false;
         } else {
            return this.systemPrompt.equals(profile.systemPrompt);
         }
      }
   }
}
