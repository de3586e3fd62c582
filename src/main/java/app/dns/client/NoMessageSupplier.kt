/*
 * Lazily supplies a fixed log text saying the input cannot be used as a message.
 */
package app.dns.client

private object NoMessageSupplier : () -> String {
    override fun invoke(): String = "can not use as a message"
}
