/*
 * Blocks until the process exits, then sends its exit code into this channel.
 */
package app.vpn.core.guard

import kotlinx.coroutines.channels.SendChannel

suspend fun SendChannel<Int>.processWaitTask(process: Process) {
    send(process.waitFor())
}
