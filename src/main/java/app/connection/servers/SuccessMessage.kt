package app.connection.servers

import aNAp.aNAp_2
import kotlin.jvm.internal.Ref

/**
 * The cast applies to the element before concatenation, so a null result prints "null".
 */
class SuccessMessage(private val result: Ref.ObjectRef<*>) : () -> String {
    override fun invoke(): String {
        return "AllServers get success=" + result.element as aNAp_2?
    }
}
