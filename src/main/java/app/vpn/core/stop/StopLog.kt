/*
 * A constant message as a function object, in the form lambda-taking loggers expect.
 */
package app.vpn.core.stop

/** Logged once tun2socks' send job and scope have stopped. */
object StopLog : () -> String {
    override fun invoke(): String = "tun2socks stopped"
}
