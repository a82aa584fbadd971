/*
 * addStickerPackToWhatsApp targets the first installed WhatsApp and starts its enable action for a
 * result tagged ADD_PACK. onActivityResult checks for that tag before showing any message. Screens
 * that need this behaviour extend the open class.
 */
package com.midatec.whatsappstickers.whatsapp_api

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.easycodes.isticker.R

/**
 * Hands a saved pack to WhatsApp through its add intent; a refusal comes back with
 * "validation_error", which is shown.
 */
open class AddStickerPackActivity : BaseActivity() {

    fun addStickerPackToWhatsApp(identifier: String, stickerPackName: String) {
        val installed = WhitelistCheck.installedWhatsApps(this)
        // With no WhatsApp installed, no intent is built; the user only sees a toast.
        if (installed.isEmpty()) {
            Toast.makeText(this, R.string.whatsapp_ausente, Toast.LENGTH_LONG).show()
            return
        }
        // installed keeps the WHATSAPP_PACKAGES order, so com.whatsapp is chosen when both apps
        // are present.
        val intent = Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK")
            .setPackage(installed[0])
            .putExtra("sticker_pack_id", identifier)
            .putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY)
            .putExtra("sticker_pack_name", stickerPackName)
        try {
            // Also caught when the package is installed but has no activity for this action.
            startActivityForResult(intent, ADD_PACK)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.whatsapp_ausente, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val error = data?.getStringExtra("validation_error")
        // A plain cancel without "validation_error" shows nothing, and results with other request
        // codes are ignored here.
        if (requestCode == ADD_PACK && resultCode == Activity.RESULT_CANCELED && error != null) {
            AlertDialog.Builder(this).setMessage(error).setPositiveButton(android.R.string.ok, null).show()
        }
    }

    companion object {
        /**
         * Request code reused in onActivityResult to tell this result apart from others.
         */
        const val ADD_PACK = 200
    }
}
