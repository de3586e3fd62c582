/*
 * run() calls the block each time it is invoked, on whichever thread invokes it.
 */
package app.core.common.base.util

/** Runs a Kotlin block where a [Runnable] is wanted. */
class BlockRunnable(private val block: () -> Unit) : Runnable {
    override fun run() = block()
}
