package cn.com.cyvera.bot.agent

import androidx.camera.camera2.adapter.SupportedSurfaceCombination
import androidx.camera.camera2.adapter.SupportedSurfaceCombination.FeatureSettings
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.Saver

/**
 * One Function0 serving three unrelated bodies. `$classId` picks the branch invoke runs, and each
 * secondary constructor fixes both the id and the slot order that branch reads back.
 */
internal class OmniAgentExecutorLambda0 private constructor(
    private val `$classId`: Int,
    private val `$f$0`: Any?,
    private val `$f$2`: Any?,
    private val `$f$3`: Any?,
    private val `$f$4`: Any?,
    private val `$f$5`: Any?,
    private val `$f$6`: Any?,
) : Function0<Any> {
    constructor(
        conversationHistoryRepository: AgentConversationHistoryRepository,
        executor: OmniAgentExecutor,
        modelOverride: AgentModelOverride?,
        userId: String,
        conversationId: String,
        workspaceManager: AgentWorkspaceManager,
        workspace: AgentWorkspaceDescriptor,
    ) : this(
        0,
        conversationHistoryRepository,
        modelOverride,
        userId,
        conversationId,
        workspaceManager,
        workspace,
    )

    /**
     * Id 1 stores the arguments for checkSupported in the same order the call passes them.
     */
    constructor(
        clock: SupportedSurfaceCombination?,
        streamUseCaseIds: FeatureSettings?,
        maxFpsForResolution: ArrayList<*>,
        originalList: LinkedHashMap<*, *>,
        targetHighestFps: List<*>,
        extraKeysWithSlowedFps: ArrayList<*>,
    ) : this(
        1, clock, streamUseCaseIds, maxFpsForResolution, originalList, targetHighestFps,
        extraKeysWithSlowedFps,
    )

    /**
     * Id 2 puts the key string in slot 3 and the registry in slot 4, matching the casts in the
     * else branch.
     */
    constructor(
        db: SaveableHolder<Any?>,
        registry: Saver<Any?, Any>,
        key: SaveableStateRegistry,
        valueArgs: String,
        inputs: Any?,
        saver: Array<Any?>,
    ) : this(2, db, registry, valueArgs, key, inputs, saver)

    /**
     * This cast is unchecked at runtime, so a slot holding the wrong type fails only where the
     * value is later used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any?.uncheckedCast(): T = this as T

    override fun invoke(): Any {
        when (`$classId`) {
            0 -> {
                val workspaceManager = `$f$5` as AgentWorkspaceManager
                val workspace = `$f$6` as AgentWorkspaceDescriptor
                // The memory service is passed as a factory, so it is built only when the
                // compactor invokes it.
                return AgentConversationContextCompactor(
                    `$f$0` as AgentConversationHistoryRepository,
                    `$f$2` as AgentModelOverride?,
                    `$f$3` as String,
                    `$f$4` as String,
                    { WorkspaceMemoryService(workspaceManager, workspace) },
                )
            }
            1 -> {
                return (this.`$f$0` as SupportedSurfaceCombination).checkSupported(
                    this.`$f$2` as FeatureSettings,
                    this.`$f$3`.uncheckedCast(),
                    this.`$f$4`.uncheckedCast(),
                    this.`$f$5`.uncheckedCast(),
                    this.`$f$6`.uncheckedCast(),
                )
            }
            else -> {
                val holder = this.`$f$0` as SaveableHolder<Any?>
                val saver = this.`$f$2` as Saver<Any?, Any>
                val registry = this.`$f$4` as SaveableStateRegistry
                val key = this.`$f$3` as String
                val inputs = this.`$f$6` as Array<Any?>
                // The entry is re-registered only when the registry or the key changed
                var shouldReregister = false
                if (holder.registry !== registry) {
                    holder.registry = registry
                    shouldReregister = true
                }
                if (holder.key != key) {
                    holder.key = key
                    shouldReregister = true
                }
                // Saver, value and inputs are refreshed on every call, even when nothing is
                // re-registered.
                holder.saver = saver
                holder.value = this.`$f$5`
                holder.inputs = inputs
                val entry = holder.entry
                // A holder with no entry stays unregistered. Otherwise the old entry is
                // unregistered before register runs again, so the previous key is released first.
                if (entry != null && shouldReregister) {
                    entry.unregister()
                    holder.entry = null
                    holder.register()
                }
                // Every id other than 0 and 1 reaches this branch and behaves as id 2.
                return Unit
            }
        }
    }
}
