package cn.com.cyvera.baselib.privileged

/** Runs one shell command line of a device action through the current backend. */
typealias PrivilegedResponsePipe = suspend (String) -> PrivilegedResult
