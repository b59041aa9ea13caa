package cn.com.cyvera.baselib.privileged

import kotlinx.serialization.Serializable

/** The rights commands run with: ROOT (uid 0, from su or Shizuku started as root) or SHELL (Shizuku started over adb, uid 2000). */
@Serializable
enum class PrivilegedBackend { NONE, ROOT, SHELL }
