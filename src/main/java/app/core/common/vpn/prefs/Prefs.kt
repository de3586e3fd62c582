package app.core.common.vpn.prefs

import android.content.Context
import android.content.res.Configuration

/** Whether the system is in night mode, which the notification's colours follow. */
fun isDarkTheme(context: Context): Boolean =
    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
