package tiny.lib.ext

// Kotlin forms of LogKt's calls, as the Kotlin files call them.
fun logDebug(receiver: Any, message: Any?) = LogKt.logDebug(receiver, message)

fun Any.logTrace(message: Any?, throwable: Throwable? = null) = LogKt.logTrace(this, message, throwable)

fun logTraceException(throwable: Throwable) = LogKt.logTraceException(throwable)

fun Any.writeTrace(message: Any?) = LogKt.logTrace(this, message, null)
