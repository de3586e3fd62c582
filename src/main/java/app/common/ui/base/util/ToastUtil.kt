/*
 * Shows a short toast with the given text; @JvmStatic lets Java callers use it without INSTANCE.
 */
package app.common.ui.base.util

import android.content.Context
import android.widget.Toast

object ToastUtil {
    @JvmStatic
    fun showToast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
