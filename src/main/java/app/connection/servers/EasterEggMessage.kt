/*
 * Singleton function object that always returns the same constant string.
 */
package app.connection.servers

object EasterEggMessage : () -> String {
    override fun invoke(): String {
        return "hehehehe"
    }
}
