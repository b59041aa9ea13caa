/*
 * Value object naming a ChatGPT sign-in failure by the phase it happened in and an error code;
 * equals, hashCode and toString all use both strings.
 */
package cn.com.cyvera.bot.ui.channel;

public final class ChatGptAuthFailure {
   public final String errorCode;
   public final String phase;

   /**
    * Arguments are phase then errorCode, the reverse of the field declaration order, so callers
    * must not swap them.
    */
   public ChatGptAuthFailure(String phase, String errorCode) {
      this.phase = phase;
      this.errorCode = errorCode;
   }

   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof ChatGptAuthFailure) {
            ChatGptAuthFailure failure = (ChatGptAuthFailure) other;
            if (!this.phase.equals(failure.phase) || !this.errorCode.equals(failure.errorCode)) {
               return false;
            }
         } else {
            return false;
         }
      }

      return true;
   }

   public final int hashCode() {
      // Hash is 31 * phase hash + errorCode hash, consistent with equals.
      int i = this.phase.hashCode() * 31;
      return this.errorCode.hashCode() + i;
   }

   public final String toString() {
      return "ChatGptAuthFailure(phase=" + this.phase + ", errorCode=" + this.errorCode + ")";
   }
}
