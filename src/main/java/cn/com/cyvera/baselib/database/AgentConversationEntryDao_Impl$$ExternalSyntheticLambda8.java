/*
 * Forwards a Continuation to the DAO's threadEntriesDescPaged with the stored conversation id,
 * mode, count and long value, plus the fixed 16 as the third argument. It returns whatever that
 * call returns.
 */
package cn.com.cyvera.baselib.database;


import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class AgentConversationEntryDao_Impl$$ExternalSyntheticLambda8 implements Function1 {
    public final AgentConversationEntryDao f$0;
    public final long f$1;
    public final String f$2;
    public final int f$4;
    public final long f$5;

    public AgentConversationEntryDao_Impl$$ExternalSyntheticLambda8(AgentConversationEntryDao api, long conversationId, String conversationMode, int count, long value) {
        this.f$0 = api;
        this.f$1 = conversationId;
        this.f$2 = conversationMode;
        this.f$4 = count;
        this.f$5 = value;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // obj must be a Continuation; any other argument type fails at the cast.
        return this.f$0.threadEntriesDescPaged(this.f$1, this.f$2, 16, this.f$4, this.f$5, (Continuation) obj);
    }
}
