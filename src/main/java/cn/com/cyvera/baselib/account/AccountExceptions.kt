package cn.com.cyvera.baselib.account

import java.io.IOException

/** The account cloud refused a call: code and message are the cloud's, statusCode its HTTP status. */
class AccountApiException(
    val code: String,
    message: String,
    val statusCode: Int,
) : IOException(message)

/** A call needs a signed-in account, and there is none (or its session has ended). */
class AccountNotAuthenticatedException : IOException("请先登录账号")

/** The stored account credentials could not be read or written. */
class AccountCredentialStorageException(message: String, cause: Throwable? = null) : IOException(message, cause)

/** The platform has no model for what was asked. */
class PlatformModelsUnavailableException(message: String, cause: Throwable?) : IOException(message, cause)
