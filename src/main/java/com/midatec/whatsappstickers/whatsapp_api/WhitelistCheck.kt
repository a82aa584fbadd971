/*
 * Finds the installed WhatsApp packages and asks each one's whitelist provider whether it holds a
 * pack. Both checks go through installedWhatsApps, so its order and contents also decide which app
 * AddStickerPackActivity targets.
 */
package com.midatec.whatsappstickers.whatsapp_api

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

object WhitelistCheck {
    /**
     * Order matters, because AddStickerPackActivity sends to the first installed entry.
     */
    private val WHATSAPP_PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")

    fun installedWhatsApps(context: Context): List<String> = WHATSAPP_PACKAGES.filter {
        try {
            // Throws NameNotFoundException for an absent package, which maps to false.
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * True when every installed WhatsApp says that it has the pack; false when none is installed.
     */
    fun isWhitelisted(context: Context, identifier: String): Boolean {
        val installed = installedWhatsApps(context)
        // all is true on an empty list, hence the isNotEmpty guard.
        return installed.isNotEmpty() && installed.all { isWhitelistedIn(context, it, identifier) }
    }

    private fun isWhitelistedIn(context: Context, whatsAppPackage: String, identifier: String): Boolean {
        // The authority is built from the package, e.g.
        // com.whatsapp.provider.sticker_whitelist_check.
        val uri = Uri.Builder().scheme("content").authority("$whatsAppPackage.provider.sticker_whitelist_check")
            .appendPath("is_whitelisted")
            .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
            .appendQueryParameter("identifier", identifier)
            .build()
        context.contentResolver.query(uri, null, null, null, null)?.use {
            // Only a first row whose "result" is 1 counts, and a missing column throws.
            return it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow("result")) == 1
        }
        // A null cursor, when the provider cannot be reached, means not whitelisted.
        return false
    }
}
