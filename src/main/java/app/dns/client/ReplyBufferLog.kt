/*
 * Formats a log line with a reply size and the position and limit of a buffer held in a shared
 * reference.
 */
package app.dns.client

import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

class ReplyBufferLog(
    private val size: Int,
    private val ref: Ref.ObjectRef<*>,
) : Function0<Any> {
    override fun invoke(): Any {
        // Position and limit are read when the message is built, so they show the buffer's state
        // at logging time.
        val pos = (ref.element as ByteBuffer).position()
        val limit = (ref.element as ByteBuffer).limit()
        return "reply size=$size pos=$pos limit=$limit"
    }
}
