/*
 * Robolectric tests of a pack's way from its catalog row to WhatsApp: download and conversion,
 * serving through StickerContentProvider, the add intent, the row and rating dialog on return, the
 * details screen, stored packs, and the failure and no-WhatsApp cases. Before each test a
 * com.whatsapp package and WhitelistProvider are installed with an empty whitelist, so a pack
 * counts as added only once a test puts its identifier there. storePack writes a pack to disk and
 * to StickerPacksManager before launch, so the app finds it already stored.
 */
package com.midatec.whatsappstickers

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.midatec.whatsappstickers.activities.MyStickersFragment
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.utils.StickerPacksManager
import com.midatec.whatsappstickers.whatsapp_api.Sticker
import com.midatec.whatsappstickers.whatsapp_api.StickerContentProvider
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** WhatsApp is played by the test: an installed package, its whitelist provider and its add screen. */
class StickerPacksTest : AppTest() {
    /**
     * Answers any query, whatever its path, with one row whose result column is 1 when the uri's
     * identifier parameter is whitelisted and 0 otherwise, a missing parameter included; writes
     * are accepted and ignored.
     */
    class WhitelistProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("result")).apply { addRow(arrayOf(if (uri.getQueryParameter("identifier") in whitelisted) 1 else 0)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        /**
         * Kept in the companion because Robolectric creates the provider itself from its class, so
         * the test reaches it only through shared state, which is why it is cleared before each
         * test.
         */
        val whitelisted = HashSet<String>()
    }

    @Before
    fun installWhatsApp() {
        whitelisted.clear()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        Robolectric.setupContentProvider(WhitelistProvider::class.java, "com.whatsapp.provider.sticker_whitelist_check")
    }

    private fun addIntent(activity: MainActivity): Intent? {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return null
        // Each call takes one activity started for result, so earlier ones, such as the
        // overlay-permission request made at launch, are skipped one per recursion; null means
        // none is left.
        return if (started.intent.action == "com.whatsapp.intent.action.ENABLE_STICKER_PACK") started.intent else addIntent(activity)
    }

    private fun storePack(identifier: String) {
        File(Constants.STICKERS_DIRECTORY_PATH + identifier).mkdirs()
        // An empty file rather than an image; the stored-pack test later checks that the hand-off
        // to WhatsApp leaves it in place.
        File(Constants.STICKERS_DIRECTORY_PATH + identifier + "/0.webp").writeText("")
        // Name and publisher match the first catalog row, so that row is expected to show the pack
        // as stored, with Adicionar on its button.
        StickerPacksManager.saveStickerPack(null, StickerPack(identifier, "Colours", "Catalog stand-in", "tray.png", listOf(Sticker("0.webp", listOf()))))
    }

    private fun query(path: String): Cursor =
        RuntimeEnvironment.getApplication().contentResolver.query(Uri.parse("content://${StickerContentProvider.AUTHORITY}/$path"), null, null, null, null)!!

    @Test
    fun downloadSavesThePackServesItToWhatsAppAndAddsIt() {
        val activity = launch().get()
        val rows = rows(activity.findViewById(R.id.recyclerView)!!)
        rows[0].findViewById<View>(R.id.tbaixar).performClick()
        var intent: Intent? = null
        // The download finishes later than the click, so the test idles until the add intent
        // appears; the assignment inside the lambda keeps that intent for the checks below.
        idleUntil { intent = addIntent(activity); intent != null }
        assertEquals("com.whatsapp", intent!!.`package`)
        assertEquals("colours", intent!!.getStringExtra("sticker_pack_id"))
        assertEquals(StickerContentProvider.AUTHORITY, intent!!.getStringExtra("sticker_pack_authority"))
        assertEquals("Colours", intent!!.getStringExtra("sticker_pack_name"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        val dir = Constants.STICKERS_DIRECTORY_PATH + "colours/"
        // WhatsApp's sticker format asks for 512-pixel stickers and a 96-pixel tray icon, so these
        // sizes show that the converter ran on this pack.
        val sticker = BitmapFactory.decodeFile(dir + "0.webp")
        assertEquals(512, sticker.width)
        assertEquals(96, BitmapFactory.decodeFile(dir + "tray.png").height)
        query("metadata").use {
            assertTrue(it.moveToFirst())
            assertEquals("colours", it.getString(it.getColumnIndexOrThrow("sticker_pack_identifier")))
            assertEquals("Catalog stand-in", it.getString(it.getColumnIndexOrThrow("sticker_pack_publisher")))
            assertEquals("tray.png", it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")))
        }
        query("stickers/colours").use {
            // Sticker names count from 0.webp, so five entries end with 4.webp.
            assertEquals(5, it.count)
            it.moveToLast()
            assertEquals("4.webp", it.getString(it.getColumnIndexOrThrow("sticker_file_name")))
        }
        val asset = activity.contentResolver.openInputStream(Uri.parse("content://${StickerContentProvider.AUTHORITY}/stickers_asset/colours/0.webp"))!!
        // stickers_asset must return the stored file byte for byte, since WhatsApp reads the
        // stickers through it.
        assertArrayEquals(File(dir + "0.webp").readBytes(), asset.use { it.readBytes() })

        // A pack whose converter is not "sim" keeps its files as they are.
        rows[1].findViewById<View>(R.id.tbaixar).performClick()
        idleUntil { addIntent(activity) != null }
        // The second row's pack lands in three-colours with 2.png identical to its catalog source,
        // so no conversion took place.
        assertArrayEquals(File("stubs/catalog/stickers/2.png").readBytes(), File(Constants.STICKERS_DIRECTORY_PATH + "three-colours/2.png").readBytes())
    }

    @Test
    fun storedPackGoesStraightToWhatsAppAndTheReturnUpdatesTheRowAndAsksForARating() {
        storePack("colours")
        val controller = launch()
        val activity = controller.get()
        val row = rows(activity.findViewById(R.id.recyclerView)!!)[0]
        assertEquals("Adicionar", row.findViewById<TextView>(R.id.tbaixar).text.toString())
        row.findViewById<View>(R.id.tbaixar).performClick()
        assertEquals("colours", addIntent(activity)!!.getStringExtra("sticker_pack_id"))
        // No dialog at all: a stored pack skips the download and its progress dialog and goes
        // straight to the add intent.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(File(Constants.STICKERS_DIRECTORY_PATH + "colours/0.webp").exists())

        // Pausing and resuming stands for coming back from WhatsApp; with the pack not yet
        // whitelisted, the row keeps its download state and the rating dialog appears.
        controller.pause().resume()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.lbaixar).visibility)
        val rating = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(rating.isShowing)
        rating.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(activity.mainLooper).idle()
        // After the neutral button, three more returns show no new dialog and the fourth shows a
        // fresh one.
        repeat(3) { controller.pause().resume() }
        assertEquals(rating, ShadowDialog.getLatestDialog())
        controller.pause().resume()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(again != rating && again.isShowing)
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertEquals("market://details?id=com.example.stickerapp", shadowOf(activity).nextStartedActivity.dataString)

        whitelisted.add("colours")
        // Once the identifier is whitelisted, the returns switch the row to its added state, and
        // after the positive answer five returns bring no further rating dialog.
        repeat(5) { controller.pause().resume() }
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ladicionado).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.lbaixar).visibility)
        assertEquals(again, ShadowDialog.getLatestDialog())
    }

    @Test
    fun rowOpensItsDetails() {
        val activity = launch().get()
        // The lna area of a row opens the details screen, with the whole pack passed as JSON in
        // the conteudo extra.
        rows(activity.findViewById(R.id.recyclerView)!!)[0].findViewById<View>(R.id.lna).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DetalhesBaixadosActivity::class.java.name, intent.component!!.className)
        assertEquals("colours", JSONObject(intent.getStringExtra("conteudo")!!).getString("identifier"))
        // Building the details activity from that same intent checks that the JSON carries all it
        // shows: name, publisher and five stickers.
        val details = Robolectric.buildActivity(DetalhesBaixadosActivity::class.java, intent).setup().get()
        assertEquals("Colours", details.findViewById<TextView>(R.id.textView)!!.text.toString())
        assertEquals("Catalog stand-in", details.findViewById<TextView>(R.id.textView2)!!.text.toString())
        assertEquals(5, details.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter!!.itemCount)
    }

    @Test
    fun criadasListsTheStoredPacks() {
        storePack("colours")
        val activity = launch().get()
        val criadas = activity.supportFragmentManager.fragments.first { it is MyStickersFragment }
        val row = rows(criadas.requireView().findViewById(R.id.recyclerView))[0]
        assertEquals("Colours", row.findViewById<TextView>(R.id.textView).text.toString())
    }

    @Test
    fun failedDownloadClosesTheDialogAndSaysSo() {
        val activity = launch().get()
        val button = rows(activity.findViewById(R.id.recyclerView)!!)[0].findViewById<View>(R.id.tbaixar)
        // The click reads its pack from the button's tag, so swapping the tag points the download
        // at identifier gone, for which CatalogServer answers 404.
        button.tag = JSONObject().put("identifier", "gone").put("name", "Gone").put("publisher", "x")
            .put("referencia", "https://stickers.example/packs/gone/").put("zip", "gone.zip")
        button.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.erro_download), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(addIntent(activity))
        assertFalse(File(Constants.STICKERS_DIRECTORY_PATH + "gone").exists())
    }

    @Test
    fun withoutWhatsAppTheUserIsTold() {
        // With com.whatsapp removed, a stored pack gets only the whatsapp_ausente toast and no add
        // intent.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).deletePackage("com.whatsapp")
        storePack("colours")
        val activity = launch().get()
        rows(activity.findViewById(R.id.recyclerView)!!)[0].findViewById<View>(R.id.tbaixar).performClick()
        assertEquals(activity.getString(R.string.whatsapp_ausente), ShadowToast.getTextOfLatestToast())
        assertNull(addIntent(activity))
    }
}
