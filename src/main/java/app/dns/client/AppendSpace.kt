/*
 * Function object that returns its string argument with a single space appended.
 */
package app.dns.client

object AppendSpace : Function1<String, String> {
    override fun invoke(p1: String): String = "$p1 "
}
