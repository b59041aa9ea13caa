/*
 * A Runnable that calls showMessageWithRetry again on its OverlayChannel with the same message and
 * result wrapper, passing a retry count one higher.
 */
package cn.com.cyvera.bot.ui.channel;

import com.mr.flutter.plugin.filepicker.MethodResultWrapper;

public final class OverlayChannel$$ExternalSyntheticLambda1 implements Runnable {
   public final OverlayChannel navContext;
   public final String message;
   public final MethodResultWrapper wrapper;
   public final int retryCount;

   public OverlayChannel$$ExternalSyntheticLambda1(OverlayChannel navContext, String message, MethodResultWrapper wrapper, int retryCount) {
      this.navContext = navContext;
      this.message = message;
      this.wrapper = wrapper;
      this.retryCount = retryCount;
   }

   public final void run() {
      // The count is raised here rather than by the caller, so a task built with 0 runs attempt 1.
      int nextRetry = this.retryCount + 1;
      navContext.showMessageWithRetry(this.message, this.wrapper, nextRetry);
   }
}
