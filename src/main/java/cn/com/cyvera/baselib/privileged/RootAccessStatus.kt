package cn.com.cyvera.baselib.privileged

enum class RootAccessStatus { DISABLED, NOT_GRANTED, CHECKING, GRANTED, DENIED, UNAVAILABLE, TIMED_OUT }
