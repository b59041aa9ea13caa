package cn.com.cyvera.bot.manager

class InferMemoryGreetingContinuation(
    private val manager: AssistsCoreManager,
    completion: kotlin.coroutines.Continuation<kotlin.Any?>?
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var savedString0: kotlin.String? = null
    var savedString2: kotlin.String? = null
    var label = 0

    var result: kotlin.Any? = null
        private set

    override fun invokeSuspend(result: kotlin.Result<kotlin.Any?>): kotlin.Any? {
        this.result = result
        // Setting the top bit of label flags this invocation as a resumption when it is passed
        // back to inferMemoryGreeting.
        label = label or Int.MIN_VALUE
        return manager.inferMemoryGreeting(null, null, this)
    }
}
