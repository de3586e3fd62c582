/*
 * Appends the held Response's text form; a null element prints "null", and a non-Response element
 * throws ClassCastException.
 */
package app.connection.servers

import retrofit2.Response
import kotlin.jvm.internal.Ref

class SuccessMessage(private val result: Ref.ObjectRef<*>) : () -> String {
    override fun invoke(): String {
        return "AllServers get success=" + result.element as Response<*>?
    }
}
