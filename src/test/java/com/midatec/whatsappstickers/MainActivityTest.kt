/*
 * Robolectric tests of MainActivity's first screen, each started through AppTest's launch, some
 * with a language argument. They cover the toolbar and tab titles, the interstitial ad unit, the
 * overlay-permission request made at start, the catalog rows and their images, the memes tab, the
 * search toast and a failed catalog. The expected pack texts are those that CatalogServer builds
 * from stubs/catalog/packs.json, so changing that data means changing these assertions.
 */
package com.midatec.whatsappstickers

import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.belbenor.backgroundchanger.utils.Constant
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {

    private fun tabs(activity: MainActivity): List<String> {
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)!!
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun startShowsTabsAdsOverlayRequestAndTheCatalog() {
        val activity = launch().get()
        assertEquals("Sticker packs", activity.findViewById<Toolbar>(R.id.toolbar)!!.title)
        assertEquals(listOf("Stickers", "Criadas", "Em breve"), tabs(activity))
        assertEquals(Constant.ADS_ADMOB_FULLSCREEN_ID, MainActivity.interstitialAd.adUnitId)
        // The shadow hands out activities started for result one at a time, in start order, so
        // this expects the overlay-permission request to be the first one made at launch.
        val overlay = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
        assertEquals(789, overlay.requestCode)

        val rows = rows(activity.findViewById(R.id.recyclerView)!!)
        assertEquals(listOf("Colours", "Three colours"), rows.map { it.findViewById<TextView>(R.id.textView).text.toString() })
        assertEquals("Catalog stand-in", rows[0].findViewById<TextView>(R.id.textView2).text.toString())
        assertEquals("Baixar", rows[0].findViewById<TextView>(R.id.tbaixar).text.toString())
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.lbaixar).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading)!!.visibility)
        // The row's image arrives later than its text, so the test idles until the first row's
        // image is set before checking that the second row's two image views stay empty.
        idleUntil { rows[0].findViewById<ImageView>(R.id.imageView5).drawable != null }
        assertEquals(null, rows[1].findViewById<ImageView>(R.id.imageView4).drawable)
        assertEquals(null, rows[1].findViewById<ImageView>(R.id.imageView5).drawable)
    }

    @Test
    fun portugueseShowsTopMemes() {
        val activity = launch("pt").get()
        assertEquals(listOf("Stickers", "Top Memes", "Criadas"), tabs(activity))
        val memes = activity.supportFragmentManager.fragments.first { it is FragmentMemes }
        val rows = rows(memes.requireView().findViewById(R.id.recyclerView))
        assertEquals("Memes do dia", rows[0].findViewById<TextView>(R.id.textView).text.toString())
        assertEquals(View.GONE, memes.requireView().findViewById<View>(R.id.loading).visibility)
    }

    @Test
    fun searchShowsTheTypedWord() {
        val activity = launch().get()
        val search = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.search_sticker).actionView as SearchView
        // setQuery without submitting goes through the query-text listener, which is expected to
        // toast the typed word; the submitting call after it has no assertion and only has to
        // finish without throwing.
        search.setQuery("gato", false)
        assertEquals("Our word : gato", ShadowToast.getTextOfLatestToast())
        search.setQuery("gato", true)
    }

    @Test
    fun catalogErrorKeepsTheLoadingView() {
        // Launched with "de", the catalog load is expected to fail, and the failure must neither
        // hide the loading view nor put rows in the list.
        val activity = launch("de").get()
        settle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loading)!!.visibility)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter!!.itemCount)
    }
}
