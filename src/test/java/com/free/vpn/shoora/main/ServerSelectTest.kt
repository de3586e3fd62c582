package com.free.vpn.shoora.main

import android.os.Looper
import android.widget.ListView
import com.fast.vpn.lightspeed.R
import com.free.vpn.shoora.main.model.ConnectModel
import host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class ServerSelectTest {
    @Test
    fun listShowsTheServedGroupsAndAChoiceConnects() {
        val screen = Robolectric.buildActivity(ServerSelectActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.listView)
        repeat(100) {
            if ((list.adapter?.count ?: 0) == 0) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(listOf("Servers", "Germany · Frankfurt", "Netherlands · Amsterdam", "Premium", "Japan · Tokyo"),
            rows.map { it.substringAfter(' ').takeIf { _ -> it.contains('·') } ?: it })

        list.performItemClick(null, 2, 0)
        val model = ConnectModel.getInstance()
        assertEquals(ConnectModel.ConnectState.Connecting, model.state)
        assertEquals("Amsterdam", model.currentServer?.cityName)
        assertTrue(screen.isFinishing)
    }
}
