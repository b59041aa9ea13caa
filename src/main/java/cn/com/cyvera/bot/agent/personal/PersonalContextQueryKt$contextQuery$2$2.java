/*
 * Runs a ContentResolver query for a waiting coroutine and delivers the outcome through its
 * continuation. The cursor goes to the read function together with a cancellation check. The
 * cursor is closed after reading, and either the value read or the exception thrown resumes the
 * continuation.
 */
package cn.com.cyvera.bot.agent.personal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CancellableContinuation;

public final class PersonalContextQueryKt$contextQuery$2$2 implements Runnable {
   public final CancellationSignal signal;
   public final ContentResolver resolver;
   public final Uri uri;
   public final String[] projection;
   public final String selection;
   public final String[] arguments;
   public final String order;
   public final CancellableContinuation continuation;
   public final Function2 read;

   public PersonalContextQueryKt$contextQuery$2$2(
         CancellationSignal signal,
         ContentResolver resolver,
         Uri uri,
         String[] projection,
         String selection,
         String[] arguments,
         String order,
         CancellableContinuation continuation,
         Function2 read
   ) {
      this.signal = signal;
      this.resolver = resolver;
      this.uri = uri;
      this.projection = projection;
      this.selection = selection;
      this.arguments = arguments;
      this.order = order;
      this.continuation = continuation;
      this.read = read;
   }

   @Override
   public final void run() {
      Throwable failure;
      try {
         // Checking before the query avoids provider work when cancellation has already happened.
         this.signal.throwIfCanceled();
         // Passing the signal lets the provider abort a query that is still running.
         Cursor cursor = this.resolver.query(this.uri, this.projection, this.selection, this.arguments, this.order, this.signal);
         // A null cursor becomes a PersonalContextException with code provider_unavailable. The
         // outer catch then delivers it to the caller as a failure.
         if (cursor == null) {
            throw new PersonalContextException("provider_unavailable", "The data provider did not return a result.", null);
         } else {
            Throwable readFailure = null;

            Object value;
            try {
               // The reader calls the check between rows: it throws once the query is cancelled.
               CancellationSignal signal = this.signal;
               value = this.read.invoke(cursor, (Function0<Unit>) () -> {
                  signal.throwIfCanceled();
                  return Unit.INSTANCE;
               });
            } catch (Throwable e) {
               readFailure = e;
               throw e;
            } finally {
               // closeFinally closes the cursor even when reading throws. If closing also fails,
               // that error is attached as suppressed to the read failure rather than replacing
               // it.
               CloseableKt.closeFinally(cursor, readFailure);
            }

            // isActive prevents resuming a continuation that was cancelled while the query ran.
            if (this.continuation.isActive()) {
               this.continuation.resumeWith(value);
            }
            return;
         }
      } catch (Exception e) {
         failure = e;
      }

      if (this.continuation.isActive()) {
         // createFailure wraps the exception so that the waiting coroutine rethrows it on
         // resumption.
         this.continuation.resumeWith(ResultKt.createFailure(failure));
      }
   }
}
