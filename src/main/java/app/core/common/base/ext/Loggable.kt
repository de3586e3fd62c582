/*
 * Every method funnels into one of three LogManager.println calls, so the aliases differ only in
 * level; TAG is the runtime class's simple name unless an implementer overrides it.
 */
package app.core.common.base.ext

import app.feature.module.base.core.log.LogManager

/**
 * Logging under the implementer's [TAG]. Lines go to [LogManager], whose printers the app sets up
 * at start (log file, and the crash reporter, which also records every logged exception).
 * Priorities: 2 debug, 3 info, 5 error.
 */
interface Loggable {
    val TAG: String
        get() = javaClass.simpleName

    fun debug(text: String) = LogManager.println(2, TAG, text, null)

    fun logDebug(text: String) = debug(text)

    fun info(text: String) = LogManager.println(3, TAG, text, null)

    fun logInfo(text: String) = info(text)

    fun logMessage(text: String) = info(text)

    fun log(text: String) = info(text)

    /**
     * The text of the line is exception.toString(), for example "java.io.IOException: timeout".
     */
    fun log(exception: Throwable) = logException(exception)

    /** [report] is the caller's wish to report; every logged exception reaches the reporter. */
    fun log(text: String, exception: Throwable?, report: Boolean = false) =
        LogManager.println(5, TAG, text, exception)

    fun error(text: String, exception: Throwable?) = log(text, exception, false)

    fun logException(exception: Throwable) = log(exception.toString(), exception, true)

    fun logException(text: String, exception: Throwable) = log(text, exception, true)
}
