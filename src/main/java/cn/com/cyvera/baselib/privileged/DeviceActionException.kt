package cn.com.cyvera.baselib.privileged

/** A device action failed with this result code; diagnostic is the command result that showed it, if any. */
class DeviceActionException(
    val code: String,
    message: String,
    val diagnostic: PrivilegedResult? = null
) : Exception(message)
