/*
 * Input target: a description, x/y position, an optional node resource id and a password flag.
 */
package cn.com.cyvera.assists

data class ManualInputTarget(
    val description: String,
    val x: Float,
    val y: Float,
    val nodeResourceId: String?,
    val password: Boolean,
)
