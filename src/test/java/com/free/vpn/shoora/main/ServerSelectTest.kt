/*
 * Checks the server picker: openList builds ServerSelectActivity and polls, for about 5 s at most,
 * until its list has rows; each test then clicks a row and checks ConnectModel and whether the
 * picker closes.
 */
package com.free.vpn.shoora.main

import android.os.Looper
import android.view.View
import android.widget.ListView
import app.connect.dialog.PremiumUseDialog
import app.prefs.AppPref
import com.fast.vpn.lightspeed.R
import com.free.vpn.shoora.main.model.ConnectModel
import host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(HostRunner::class)
class ServerSelectTest {
    private lateinit var screen: ServerSelectActivity

    private fun openList(): ListView {
        screen = Robolectric.buildActivity(ServerSelectActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.listView)
        repeat(100) {
            if ((list.adapter?.count ?: 0) == 0) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        return list
    }

    @Test
    fun listShowsTheServedGroupsAndAChoiceConnects() {
        val list = openList()
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Rows mix group headers and servers; a row holding '·' is cut after its first space, so
        // only the "Country · City" part is compared.
        assertEquals(listOf("Servers", "Germany · Frankfurt", "Netherlands · Amsterdam", "Premium", "Japan · Tokyo"),
            rows.map { it.substringAfter(' ').takeIf { _ -> it.contains('·') } ?: it })

        // Row 2 is Amsterdam; a plain server starts connecting at once and closes the picker.
        list.performItemClick(null, 2, 0)
        val model = ConnectModel.getInstance()
        assertEquals(ConnectModel.ConnectState.Connecting, model.state)
        assertEquals("Amsterdam", model.currentServer?.cityName)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aPremiumChoiceSpendsAUseOnlyWhenConfirmed() {
        // Row 4 is the premium Tokyo server; the use count stays 1 while the dialog is open and
        // becomes 0 only after OK.
        openList().performItemClick(null, 4, 0)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is PremiumUseDialog)
        assertEquals(1, AppPref.premiumUseTime)
        dialog.findViewById<View>(R.id.btnOk).performClick()
        assertEquals(0, AppPref.premiumUseTime)
        assertEquals("Tokyo", ConnectModel.getInstance().currentServer?.cityName)
        assertTrue(screen.isFinishing)
    }
}
