/*
 * Pairs a success flag with the read secret, which may be null.
 */
package cn.com.cyvera.baselib.util

data class SecretReadResult(
    val succeeded: Boolean,
    val value: String?
)
