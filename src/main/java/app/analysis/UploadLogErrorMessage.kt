package app.analysis

/**
 * Supplies the text logged when an upload call throws an exception.
 */
object UploadLogErrorMessage : () -> Any {
    override fun invoke(): Any {
        return "uploadLog error"
    }
}
