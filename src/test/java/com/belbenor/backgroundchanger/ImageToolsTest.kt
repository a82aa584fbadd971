/*
 * Drives the image screens under Robolectric and checks what they produce. It covers the pager
 * viewer's share and delete, cortar's crop, rotate and save, its hand-off between screens, its
 * static bitmap helpers, and startc's crop intent. Files go to the real per-test files folder.
 * Static fields such as vindo_de and bitmapToCrop are set before each screen is built.
 */
package com.belbenor.backgroundchanger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.belbenor.backgroundchanger.utils.Constant
import com.easycodes.isticker.R
import com.edmodo.cropper.CropImageView
import com.google.android.gms.ads.AdView
import com.midatec.whatsappstickers.activities.NewStickerPackActivity
import com.sangcomz.fishbun.util.TouchImageView
import com.yalantis.ucrop.UCrop
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The image screens as a host starts them, with real bitmaps (native graphics). */
@RunWith(RobolectricTestRunner::class)
class ImageToolsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** FileProvider keeps each authority's folders for the process; each test has its own files folder. */
    @Before
    fun forgetFileProviderFolders() {
        // sCache is private, so reflection opens it; clearing it makes FileProvider rebuild its
        // cached folder mapping on next use.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    /**
     * A solid fill gives every test bitmap real pixel data to encode.
     */
    private fun bitmap(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }

    private fun viewer(vararg names: String, position: Int = 0): ViewImageActivity {
        // Each name becomes a 40x30 PNG in the images folder before the viewer starts, so every
        // page has a file to load.
        for (name in names) File(Constant.getFilePath(app), name).outputStream().use { bitmap(40, 30).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(app, ViewImageActivity::class.java).putStringArrayListExtra("imageList", arrayListOf(*names)).putExtra("position", position)
        // setup runs create, start and resume and makes the activity visible, so views are laid
        // out before any click.
        return Robolectric.buildActivity(ViewImageActivity::class.java, intent).setup().get()
    }

    private fun answerYes(activity: Activity) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click's follow-up work is posted to the looper, and idling runs it before the next
        // assertion.
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun viewerShowsThePagesSharesAndDeletes() {
        val activity = viewer("a.png", "b.png", "c.png", position = 1)
        assertEquals(1, activity.pagerImage.currentItem)
        // Page 1 shows b.png, the item the viewer opened on.
        val page = activity.pagerImage.findViewFromObject(1)
        // The page loads its image asynchronously. The loop polls up to 50 times, each round
        // sleeping 50 ms and advancing the looper 100 ms, for at most 5 s of looper time.
        for (i in 0 until 50) {
            if (page.findViewById<View>(R.id.progressBar).visibility == View.GONE) break
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        assertTrue(page.findViewById<TouchImageView>(R.id.touchImageView).drawable is BitmapDrawable)
        // An AdView is placed into linearAds when the screen starts.
        assertTrue(activity.findViewById<LinearLayout>(R.id.linearAds).getChildAt(0) is AdView)

        activity.findViewById<View>(R.id.imageShare).performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share carries a FileProvider content URI for the shown file, not a file path.
        assertEquals(Uri.parse("content://com.easycodes.isticker.fileprovider/images/b.png"), share.getParcelableExtra(Intent.EXTRA_STREAM))

        activity.findViewById<View>(R.id.imageDelete).performClick()
        answerYes(activity)
        assertFalse(File(Constant.getFilePath(app), "b.png").exists())
        assertEquals(listOf("a.png", "c.png"), activity.imageList)
        // Deleting the current page removes its file and list entry, and the pager shrinks from 3
        // pages to 2.
        assertEquals(2, activity.pagerImage.adapter!!.count)
        assertEquals("Image deleted susccessfully", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.imageBack).performClick()
        // imageBack finishes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun viewerErrors() {
        // No names gives an empty list, and then both buttons only show a toast.
        val empty = viewer()
        empty.findViewById<View>(R.id.imageDelete).performClick()
        assertEquals("Image not found!", ShadowToast.getTextOfLatestToast())
        // Reset so the next check cannot pass on the earlier toast.
        ShadowToast.reset()
        empty.findViewById<View>(R.id.imageShare).performClick()
        assertEquals("Image not found!", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // The named file was never written and no position is given; confirming delete leaves the
        // list as it was and shows no toast.
        val missing = Robolectric.buildActivity(ViewImageActivity::class.java,
            Intent().putStringArrayListExtra("imageList", arrayListOf("missing.png"))).setup().get()
        missing.findViewById<View>(R.id.imageDelete).performClick()
        answerYes(missing)
        assertEquals(listOf("missing.png"), missing.imageList)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cortarCapsRotatesAndSavesTheCrop() {
        // An EraseActivity is created first so that its static fa is set, and cortar is expected
        // to finish it.
        val erase = Robolectric.buildActivity(EraseActivity::class.java).setup().get()
        // A 3000x1500 source: the crop must keep the 2:1 ratio and be at most 2000 wide, e.g.
        // 2000x1000.
        NewStickerPackActivity.bitmapToCrop = bitmap(3000, 1500)
        NewStickerPackActivity.croppedImageUri = null
        cortar.vindo_de = 1
        val screen = Robolectric.buildActivity(cortar::class.java).setup().visible().get()
        val crop = screen.findViewById<CropImageView>(R.id.mCropImageView)
        val cropped = crop.croppedImage
        assertTrue(cropped.width <= 2000 && cropped.width == 2 * cropped.height)
        screen.girarImg(crop)
        // girarImg turns the crop view by 90 degrees.
        assertEquals(90f, crop.rotation)
        // statusCropImage saves the crop and sets croppedImageUri.
        screen.statusCropImage(crop)
        val saved = File(NewStickerPackActivity.croppedImageUri!!.path!!)
        assertEquals(".temp", saved.parentFile!!.name)
        val png = BitmapFactory.decodeFile(saved.path)
        // Width and height are swapped in the saved PNG, which shows the rotation was applied to
        // the file and not only to the view.
        assertEquals(cropped.width, png.height)
        assertEquals(cropped.height, png.width)
        assertTrue(erase.isFinishing)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun cortarOpensBackgroundAndClosesWithoutABitmap() {
        // An older BackgroundActivity sets fa. With vindo_de at 2, abrir_texto starts a new
        // BackgroundActivity and finishes the old one.
        val old = Robolectric.buildActivity(BackgroundActivity::class.java).setup().get()
        NewStickerPackActivity.bitmapToCrop = bitmap(100, 100)
        cortar.vindo_de = 2
        val screen = Robolectric.buildActivity(cortar::class.java).setup().get()
        screen.abrir_texto(null)
        assertEquals(BackgroundActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(old.isFinishing)

        NewStickerPackActivity.bitmapToCrop = null
        // With no bitmap to crop, cortar finishes itself during setup.
        assertTrue(Robolectric.buildActivity(cortar::class.java).setup().get().isFinishing)
    }

    @Test
    fun cortarHelpers() {
        // Only create is run, because the helpers below do not need a visible screen.
        val screen = Robolectric.buildActivity(cortar::class.java).create().get()
        // bitImag writes into stickers_asset/<pack>/, so the p folder is made first.
        File(app.filesDir, "stickers_asset/p").mkdirs()
        cortar.bitImag(bitmap(64, 64), "p", "a.png", "png")
        cortar.bitImag(bitmap(64, 64), "p", "a.webp", "webp")
        assertEquals(64, BitmapFactory.decodeFile(app.filesDir.path + "/stickers_asset/p/a.png").width)
        // Both formats decode back at the full 64 px width.
        assertEquals(64, BitmapFactory.decodeFile(app.filesDir.path + "/stickers_asset/p/a.webp").width)
        assertNull(cortar.getBitmapFromAsset(app, "missing.png"))

        val small = bitmap(100, 100)
        // A bitmap that is already small enough comes back as the same object, not as a copy.
        assertTrue(small === cortar.vldimg(small))
        assertEquals(344, cortar.vldimg(bitmap(400, 500)).width)

        // The helper returns the name of the file it wrote into filesDir; a 512 px input is saved
        // 180 px wide.
        assertEquals("myImage", screen.createImageFromBitmap(bitmap(512, 512)))
        assertEquals(180, BitmapFactory.decodeFile(File(screen.filesDir, "myImage").path).width)
    }

    @Test
    fun startcSendsTheCropIntent() {
        val activity = Robolectric.buildActivity(startc::class.java).setup().get()
        // The input file is never written, because only the started intent is checked.
        activity.startCropActivity(Uri.fromFile(File(activity.cacheDir, "in.png")))
        // Started for a result, so the crop's answer comes back to startc.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.yalantis.ucrop.UCropActivity", intent.component!!.className)
        val output = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // The output goes into the cache folder as image-<digits>.png.
        assertEquals(activity.cacheDir.path, File(output.path!!).parent)
        assertTrue(output.lastPathSegment!!.matches(Regex("image-\\d+\\.png")))
        // The 1080x1920 output limits and the PNG format are passed as UCrop extras.
        assertEquals(1080, intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0))
        assertEquals(1920, intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0))
        assertEquals("PNG", intent.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME))
    }
}
