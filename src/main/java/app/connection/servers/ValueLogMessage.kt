/*
 * Prepends a fixed label to the held string; null prints "null", and a non-String element throws
 * ClassCastException.
 */
package app.connection.servers

import kotlin.jvm.internal.Ref

class ValueLogMessage(private val value: Ref.ObjectRef<*>) : () -> String {
    override fun invoke(): String {
        return "解密之后的数据是: " + value.element as String?
    }
}
