package cn.com.cyvera.baselib.privileged

import kotlinx.serialization.Serializable

/** Where privileged access comes from. */
@Serializable
enum class PrivilegedProvider { NONE, ROOT, SHIZUKU }
