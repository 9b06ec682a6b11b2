/*
 * Top-level functions that pass their arguments unchanged to LogKt's logDebug and logTrace.
 */
package tiny.lib.ext.logging

import tiny.lib.ext.LogKt

fun logDebug(receiver: Any, message: Any?) = LogKt.logDebug(receiver, message)

fun logTrace(receiver: Any, message: Any?, throwable: Throwable?) = LogKt.logTrace(receiver, message, throwable)
