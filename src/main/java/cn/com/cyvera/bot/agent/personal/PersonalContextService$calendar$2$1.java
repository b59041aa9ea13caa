/*
 * Cancellation callback for a calendar operation: once invoked, it cancels the shared
 * CancellationSignal so that work checking that signal stops.
 */
package cn.com.cyvera.bot.agent.personal;

import android.os.CancellationSignal;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PersonalContextService$calendar$2$1 implements Function1<Throwable, Unit> {
   // Selects the merged variant; every variant cancels the signal.
   public final int kind;
   public final CancellationSignal signal;

   public PersonalContextService$calendar$2$1(CancellationSignal signal, int kind) {
      this.kind = kind;
      this.signal = signal;
   }

   @Override
   public final Unit invoke(Throwable cause) {
      // The cause is not inspected; the signal is cancelled whatever the reason for the call.
      this.signal.cancel();
      return Unit.INSTANCE;
   }
}
