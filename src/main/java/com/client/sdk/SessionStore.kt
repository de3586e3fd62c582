/*
 * Appends under the object's lock and reads a copy, so a returned list never changes afterwards;
 * duplicates are kept.
 */
package com.client.sdk

/** The connection sessions started in this process, oldest first. */
object SessionStore {
    private val items = mutableListOf<String>()

    @JvmStatic
    @Synchronized
    fun add(sessionId: String) {
        items.add(sessionId)
    }

    @Synchronized
    fun getItems(): List<String> = items.toList()
}
