/*
 * An IOException that can carry an HTTP status code, which is 0 when built from a message alone.
 */
package cn.com.cyvera.bot.ui.channel;

import java.io.IOException;

public final class CaiyaiApiException extends IOException {
   public final int httpStatus;

   public CaiyaiApiException(String message) {
      super(message);
      this.httpStatus = 0;
   }

   public CaiyaiApiException(String message, int httpStatus) {
      super(message);
      this.httpStatus = httpStatus;
   }
}
