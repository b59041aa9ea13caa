/*
 * Runs a named calendar operation on a worker thread and passes its map result, or its exception,
 * back to a suspended coroutine. The operation receives the same signal, so cancelling that signal
 * can stop the work midway.
 */
package cn.com.cyvera.bot.agent.personal;

import android.os.CancellationSignal;

import java.util.Map;

import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.serialization.json.JsonObject;

public final class PersonalContextService$calendar$2$2 implements Runnable {
   public final CancellationSignal signal;
   public final PersonalContextService context;
   public final String name;
   public final JsonObject args;
   public final CancellableContinuation continuation;

   public PersonalContextService$calendar$2$2(
         CancellationSignal signal,
         PersonalContextService context,
         String name,
         JsonObject args,
         CancellableContinuation continuation
   ) {
      this.signal = signal;
      this.context = context;
      this.name = name;
      this.args = args;
      this.continuation = continuation;
   }

   @Override
   public final void run() {
      Throwable failure;
      try {
         // This early check skips the operation when the signal was cancelled before the runnable
         // started.
         this.signal.throwIfCanceled();
         Map result = this.context.executeCalendar(this.name, this.args, this.signal);
         if (this.continuation.isActive()) {
            this.continuation.resumeWith(result);
         }

         return;
      } catch (Exception e) {
         failure = e;
      }

      // Failures are wrapped with createFailure so the waiting coroutine rethrows them. isActive
      // blocks a resume once the coroutine has been cancelled.
      if (this.continuation.isActive()) {
         this.continuation.resumeWith(ResultKt.createFailure(failure));
      }
   }
}
