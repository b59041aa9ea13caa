/*
 * Immutable pair of access and refresh token strings with value equality: two instances are equal
 * only when both strings match.
 */
package cn.com.cyvera.bot.ui.channel;

public final class CaiyaiTokens {
   public final String accessToken;
   public final String refreshToken;

   public CaiyaiTokens(String accessToken, String refreshToken) {
      this.accessToken = accessToken;
      this.refreshToken = refreshToken;
   }

   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof CaiyaiTokens) {
            CaiyaiTokens tokens = (CaiyaiTokens) other;
            // equals is called on this instance's own fields, so a null token here throws
            // NullPointerException.
            if (!this.accessToken.equals(tokens.accessToken) || !this.refreshToken.equals(tokens.refreshToken)) {
               return false;
            }
         } else {
            return false;
         }
      }

      return true;
   }

   public final int hashCode() {
      // Hash is 31 * accessToken hash + refreshToken hash, e.g. tokens "a" and "b" give 97*31 + 98
      // = 3105.
      int i = this.accessToken.hashCode() * 31;
      return this.refreshToken.hashCode() + i;
   }

   public final String toString() {
      return "CaiyaiTokens(accessToken=" + this.accessToken + ", refreshToken=" + this.refreshToken + ")";
   }
}
