/*
 * Turns a caught exception into a single error reply on a MethodResultWrapper, with one helper per
 * operation and a fixed error code for each. The helpers come in two shapes. The first group puts
 * the exception message in the message slot and sends null details. The second group sends a fixed
 * English sentence as the message and moves the exception message to details, while the setup
 * inventory helper prefers the exception message and falls back to its fixed sentence. None keeps
 * state or rethrows, and each makes one error call, so the caller decides when the reply is sent.
 */
package cn.com.cyvera.bot.manager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

// Replies that report the failed operation with the exception message as the error message.

internal fun reportUpdateQuickLogError(e: Exception, wrapper: MethodResultWrapper) {
        // Throwable.message is nullable, so an exception built without text reaches the receiver
        // with a null message and null details, leaving only the code to identify the failure.
        wrapper.error("UPDATE_QUICK_LOG_ERROR", e.message, null)
}

/**
 * Codes in this group end in _ERROR, whereas every code in the fixed-message group below ends in
 * _FAILED, so the suffix alone tells which reply shape was used.
 */
internal fun reportSaveModelProviderConfigError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("SAVE_MODEL_PROVIDER_CONFIG_ERROR", e.message, null)
}

internal fun reportSaveModelProviderProfileError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("SAVE_MODEL_PROVIDER_PROFILE_ERROR", e.message, null)
}

internal fun reportSaveSceneModelBindingError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("SAVE_SCENE_MODEL_BINDING_ERROR", e.message, null)
}

internal fun reportSaveSceneModelOverrideError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("SAVE_SCENE_MODEL_OVERRIDE_ERROR", e.message, null)
}

internal fun reportSaveSceneOperationConfigError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("SAVE_SCENE_OPERATION_CONFIG_ERROR", e.message, null)
}

internal fun reportSaveSceneVoiceConfigError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("SAVE_SCENE_VOICE_CONFIG_ERROR", e.message, null)
}

internal fun reportSaveWorkspaceMemoryError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("SAVE_WORKSPACE_MEMORY_ERROR", e.message, null)
}

internal fun reportSaveMemoryEmbeddingConfigError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("SAVE_MEMORY_EMBEDDING_CONFIG_ERROR", e.message, null)
}

internal fun reportSaveMemoryRollupStatusError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("SAVE_MEMORY_ROLLUP_STATUS_ERROR", e.message, null)
}

internal fun reportSetEditingModelProviderProfileError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("SET_EDITING_MODEL_PROVIDER_PROFILE_ERROR", e.message, null)
}

internal fun reportSyncWorkspaceScheduledTasksError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("SYNC_WORKSPACE_SCHEDULED_TASKS_ERROR", e.message, null)
}

internal fun reportUpdateConversationError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("UPDATE_CONVERSATION_ERROR", e.message, null)
}

internal fun reportUpdateConversationThresholdError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("UPDATE_CONVERSATION_THRESHOLD_ERROR", e.message, null)
}

internal fun reportUpdateConversationTitleError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("UPDATE_CONVERSATION_TITLE_ERROR", e.message, null)
}

internal fun reportUpsertConversationUiCardError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("UPSERT_CONVERSATION_UI_CARD_ERROR", e.message, null)
}

internal fun reportUpsertWorkspaceScheduledTaskError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error("UPSERT_WORKSPACE_SCHEDULED_TASK_ERROR", e.message, null)
}

// Replies that carry a fixed message and pass the exception message as details.

internal fun reportDeleteAutoStartTaskError(e: Exception, wrapper: MethodResultWrapper) {
        // Here a null exception message does not blank the message slot, since the fixed sentence
        // is always sent; only details become null.
        wrapper.error(
            "DELETE_AUTO_START_TASK_FAILED",
            "Failed to delete embedded terminal auto-start task.",
            e.message
        )
}

internal fun reportDismissSetupSessionError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "DISMISS_SETUP_SESSION_FAILED",
            "Failed to dismiss embedded terminal setup session.",
            e.message
        )
}

internal fun reportReadAutoStartTasksError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "READ_AUTO_START_TASKS_FAILED",
            "Failed to read embedded terminal auto-start tasks.",
            e.message
        )
}

/**
 * CHECK_FAILED names no operation, unlike most codes here, so the fixed sentence is the part of
 * the reply that says it was the runtime status check.
 */
internal fun reportCheckRuntimeStatusError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "CHECK_FAILED",
            "Failed to check embedded terminal runtime status.",
            e.message
        )
}

internal fun reportSetupInventoryError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "READ_SETUP_INVENTORY_FAILED",
            e.message ?: "Failed to read embedded terminal setup inventory.",
            e.message
        )
}

/**
 * Unlike READ_SETUP_INVENTORY_FAILED above, this helper never uses the exception text as its
 * message.
 */
internal fun reportReadSetupStatusError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "READ_SETUP_STATUS_FAILED",
            "Failed to read embedded terminal setup status.",
            e.message
        )
}

internal fun reportInstallSetupPackagesError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "INSTALL_SETUP_PACKAGES_FAILED",
            "Failed to install embedded terminal packages.",
            e.message
        )
}

/**
 * PREPARE_FAILED is likewise generic; the message sentence carries the runtime context.
 */
internal fun reportPrepareRuntimeError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "PREPARE_FAILED",
            "Failed to prepare embedded terminal runtime.",
            e.message
        )
}

/**
 * REQUEST_FAILED and HEALTH_CHECK_FAILED further down concern Shizuku rather than the embedded
 * terminal, yet they follow the same shape of a fixed message with details taken from the
 * exception.
 */
internal fun reportShizukuPermissionRequestError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "REQUEST_FAILED",
            "Failed to request Shizuku permission.",
            e.message
        )
}

internal fun reportRunAutoStartTaskError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "RUN_AUTO_START_TASK_FAILED",
            "Failed to run embedded terminal auto-start task.",
            e.message
        )
}

internal fun reportShizukuHealthCheckError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "HEALTH_CHECK_FAILED",
            "Failed to run Shizuku health check.",
            e.message
        )
}

internal fun reportSaveAutoStartTaskError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "SAVE_AUTO_START_TASK_FAILED",
            "Failed to save embedded terminal auto-start task.",
            e.message
        )
}

/**
 * As with every helper in this group, details is the raw exception message, which may be null.
 */
internal fun reportStartSetupSessionError(e: Exception, wrapper: MethodResultWrapper) {
        wrapper.error(
            "START_SETUP_SESSION_FAILED",
            "Failed to start embedded terminal setup session.",
            e.message
        )
}
