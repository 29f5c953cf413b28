/*
 * Checks that an LDWebViewActivity subclass turns a menu_ method into a nested options menu, with
 * menu_file_open becoming an item named open under a menu named file. It also checks that choosing
 * that item calls the method, and that an unknown item is refused.
 */
package com.dordato.zhnf

import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import com.ld.android.common.LDWebViewActivity
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem

/** A screen of the app with one menu_ method, as an app's activity declares them. */
class MenuActivity : LDWebViewActivity() {
    override val mWebView by lazy { findViewById<WebView>(R.id.wv_main) }
    override val toolbar get() = findViewById<Toolbar>(R.id.activity_main_toolbar)
    override val splash get() = findViewById<LinearLayout>(R.id.ll)
    override var url = Config.homeUrl
    /**
     * Counts calls, so the test can see that menu_file_open ran exactly once.
     */
    var opened = 0

    fun menu_file_open() {
        opened++
    }
}

class MenuTest : AppTest() {
    @Test
    fun menuMethodsBuildTheOptionsMenuAndRunWhenChosen() {
        val a = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val menu = RoboMenu(a)
        assertTrue(a.onCreateOptionsMenu(menu))
        val file = menu.getItem(0)
        assertEquals("file", file.title)
        val open = file.subMenu!!.getItem(0)
        assertEquals("open", open.title)

        assertTrue(a.onOptionsItemSelected(open))
        assertEquals(1, a.opened)
        // An item id that matches no menu_ method is reported as not handled and runs nothing.
        assertFalse(a.onOptionsItemSelected(RoboMenuItem(12345)))
        assertEquals(1, a.opened)
    }
}
