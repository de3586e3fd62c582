/*
 * Fixed debug message logged together with the exception when an upload throws.
 */
package app.analysis

object UploadLogErrorMessage : () -> String {
    override fun invoke(): String {
        return "uploadLog error"
    }
}
