package cn.com.cyvera.bot.agent.personal;

import android.os.CancellationSignal;

import androidx.navigation.internal.NavContext;

import java.util.Map;

import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.NotCompleted;
import kotlinx.serialization.json.JsonObject;

public final class PersonalContextService$calendar$2$2 implements Runnable {
   public final CancellationSignal signal;
   public final NavContext context;
   public final String name;
   public final JsonObject args;
   public final CancellableContinuationImpl continuation;

   public PersonalContextService$calendar$2$2(
         CancellationSignal signal,
         NavContext context,
         String name,
         JsonObject args,
         CancellableContinuationImpl continuation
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
         this.signal.throwIfCanceled();
         Map result = this.context.executeCalendar(this.name, this.args, this.signal);
         if (this.continuation.getState$kotlinx_coroutines_core() instanceof NotCompleted) {
            this.continuation.resumeWith(result);
         }

         return;
      } catch (Exception e) {
         failure = e;
      }

      if (this.continuation.getState$kotlinx_coroutines_core() instanceof NotCompleted) {
         this.continuation.resumeWith(ResultKt.createFailure(failure));
      }
   }
}
