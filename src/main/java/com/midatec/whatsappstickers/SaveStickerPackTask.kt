/*
 * Saves the pack from the activity's list of image Uris. It makes a Sticker for each file it
 * manages to write, then checks the shared error count and the tray image. Only when both checks
 * pass does it write the tray, store the pack and hand it to WhatsApp. UI changes are posted
 * through runOnUI.
 */
package com.midatec.whatsappstickers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.whatsapp_api.Sticker
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import java.io.File

/**
 * Writes the pack's stickers into its folder (512x512 WebP when MainActivity.converter is "sim",
 * else the files as they are) with a 96x96 PNG tray icon, stores the pack through the content
 * provider and hands it to WhatsApp. Files that cannot be saved are counted in total_erros.
 */
class SaveStickerPackTask(private val activity: MainActivity, private val name: String, private val author: String, private val uries: List<Uri>) : Runnable {

    override fun run() {
        val identifier = activity.identifier
        // STICKERS_DIRECTORY_PATH ends in a slash, so the identifier is appended directly, e.g.
        // ".../stickers_asset/" + "p".
        val dir = File(Constants.STICKERS_DIRECTORY_PATH + identifier)
        dir.mkdirs()
        val stickers = ArrayList<Sticker>()
        for ((i, uri) in uries.withIndex()) {
            try {
                val source = File(uri.path!!)
                val fileName: String
                if (MainActivity.converter == "sim") {
                    // Convert mode names files by list index (0.webp, 1.webp and so on), while the
                    // other branch keeps each source's own name.
                    fileName = "$i.webp"
                    // The image is scaled to exactly 512x512 whatever its shape, so a 1024x512
                    // image is stretched. An undecodable file gives null here, which makes
                    // createScaledBitmap throw, and the catch below counts it.
                    val bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(source.path), 512, 512, true)
                    File(dir, fileName).outputStream().use { bitmap.compress(Bitmap.CompressFormat.WEBP, 90, it) }
                } else {
                    fileName = source.name
                    // Overwrite is true, so a repeated save replaces earlier copies.
                    source.copyTo(File(dir, fileName), true)
                }
                stickers.add(Sticker(fileName, ArrayList()))
            } catch (e: Exception) {
                // Any exception skips only this sticker; the count is checked after the loop.
                activity.total_erros++
            }
        }
        // The tray comes from the first source file, not from its converted copy. An empty list or
        // an undecodable file gives null.
        val tray = uries.firstOrNull()?.let { BitmapFactory.decodeFile(it.path) }
        // One failed sticker aborts the whole pack, and the files already written to dir stay
        // there.
        if (tray == null || activity.total_erros > 0) {
            activity.runOnUI(Runnable {
                activity.progress.dismiss()
                Toast.makeText(activity, activity.getString(R.string.erro_salvar, activity.total_erros), Toast.LENGTH_LONG).show()
            })
            return
        }
        File(dir, "tray.png").outputStream().use { Bitmap.createScaledBitmap(tray, 96, 96, true).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The pack is stored before WhatsApp is asked, so the provider already lists it when
        // WhatsApp queries.
        activity.insertStickerPackInContentProvider(StickerPack(identifier, name, author, "tray.png", stickers))
        activity.runOnUI(Runnable {
            activity.progress.dismiss()
            activity.addStickerPackToWhatsApp(identifier, name)
        })
    }
}
