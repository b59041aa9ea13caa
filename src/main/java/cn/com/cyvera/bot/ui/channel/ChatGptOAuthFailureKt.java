/*
 * Holds a fixed set of thirty distinct ChatGPT sign-in and token-refresh error code strings,
 * covering storage, callback, network, OAuth and refresh-token failures.
 */
package cn.com.cyvera.bot.ui.channel;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class ChatGptOAuthFailureKt {
   /**
    * Membership is exact, case-sensitive string matching, so a code differing only in case is not
    * in the set.
    */
   public static final Set CHATGPT_SAFE_ERROR_CODES = ArraysKt.toSet(new String[]{"secure_storage_unavailable", "secure_storage_invalid_format", "not_initialized", "callback_unavailable", "callback_failed", "invalid_profile", "invalid_attempt", "too_many_attempts", "network_error", "invalid_state", "authorization_declined", "account_mismatch", "registration_incomplete", "missing_code", "invalid_identity", "invalid_client", "invalid_response", "oauth_request_failed", "login_failed", "login_timeout", "login_cancelled", "sign_in_required", "plan_disabled", "refresh_not_ready", "invalid_grant", "invalid_refresh_token", "token_expired", "refresh_token_expired", "refresh_token_invalidated", "refresh_token_reused"});
}
