/*
 * Bridges an Android ResultReceiver callback onto a suspended coroutine. The Handler passed to the
 * constructor decides which thread onReceiveResult runs on.
 */
package cn.com.cyvera.bot.agent.personal;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import kotlinx.coroutines.CancellableContinuation;

/** Resumes the waiting access request with true once any result arrives. */
public final class PersonalContextCapabilityModuleKt$requestPersonalAccess$2$1$1$receiver$1 extends ResultReceiver {
    public final CancellableContinuation continuation;

    public PersonalContextCapabilityModuleKt$requestPersonalAccess$2$1$1$receiver$1(
            CancellableContinuation continuation, Handler handler) {
        super(handler);
        this.continuation = continuation;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        // resultCode and resultData are not read. The isActive check drops a repeated callback, or
        // one that arrives after cancellation, instead of resuming the continuation again.
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(Boolean.TRUE);
        }
    }
}
