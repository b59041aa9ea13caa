package cn.com.cyvera.bot.agent.personal;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.NotCompleted;

/** Resumes the waiting access request with true once any result arrives. */
public final class PersonalContextCapabilityModuleKt$requestPersonalAccess$2$1$1$receiver$1 extends ResultReceiver {
    public final CancellableContinuationImpl continuation;

    public PersonalContextCapabilityModuleKt$requestPersonalAccess$2$1$1$receiver$1(
            CancellableContinuationImpl continuation, Handler handler) {
        super(handler);
        this.continuation = continuation;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        if (this.continuation.getState$kotlinx_coroutines_core() instanceof NotCompleted) {
            this.continuation.resumeWith(Boolean.TRUE);
        }
    }
}
