/*
 * Every read parses the whole file and every save rewrites it. Each save then replaces
 * stickerPacksContainer, so readers of memory see the new list.
 */
package com.midatec.whatsappstickers.utils

import android.content.Context
import com.google.gson.Gson
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.identities.StickerPacksContainer
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import java.io.File

/**
 * The stored packs, kept as Gson JSON in the stickers folder so that they outlive the process.
 */
object StickerPacksManager {
    /**
     * Starts empty with blank store links, and only saveStickerPack replaces it.
     */
    var stickerPacksContainer = StickerPacksContainer("", "", ArrayList())
    private val file = File(Constants.STICKERS_DIRECTORY_PATH, "sticker_packs.json")

    fun getStickerPacks(context: Context?): List<StickerPack> {
        // No file yet means no packs, not an error.
        if (!file.exists()) return ArrayList()
        return Gson().fromJson(file.readText(), Array<StickerPack>::class.java).toList()
    }

    /**
     * Stores the pack, in place of a stored pack with the same identifier.
     */
    fun saveStickerPack(context: Context?, stickerPack: StickerPack) {
        // The old entry is dropped and the new one appended, so saving b over [a, b, c] gives [a,
        // c, b].
        val packs = getStickerPacks(context).filter { it.identifier != stickerPack.identifier } + stickerPack
        file.parentFile.mkdirs()
        file.writeText(Gson().toJson(packs))
        // The store links carry over unchanged from the old container.
        stickerPacksContainer = StickerPacksContainer(stickerPacksContainer.androidPlayStoreLink, stickerPacksContainer.iosAppStoreLink, packs)
    }
}
