/*
 * Builds a log line with the milliseconds elapsed since startMs and the message of the exception
 * held in errorRef; an empty ref prints "null", and a non-Exception element throws
 * ClassCastException.
 */
package app.connection.servers

import kotlin.jvm.internal.Ref

class ErrorDurationMessage(private val startMs: Long, private val errorRef: Ref.ObjectRef<*>) : () -> String {
    override fun invoke(): String {
        return "duration=${System.currentTimeMillis() - startMs} error=${(errorRef.element as Exception?)?.message}"
    }
}
