/* Stand-in for the update SDK's update description (outside SDK). */
package app.updater.core.dialog.model

class UpdateInfo(val title: String, val description: String, val banner: String) {
    fun title() = title
    fun description() = description
    fun banner() = banner
}
