/*
 * Every query reads the pack list from StickerPacksManager's file, so WhatsApp sees a save at
 * once. UriMatcher routes each content URI to a cursor, an asset file or a MIME type. Pack rows
 * come from packCursor, sticker rows from the matching pack, and files straight from the stickers
 * folder.
 */
package com.midatec.whatsappstickers.whatsapp_api

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.gson.Gson
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.utils.StickerPacksManager
import java.io.File

/**
 * Serves the stored packs to WhatsApp by its sticker-provider contract: metadata, metadata/<id>,
 * stickers/<id> and stickers_asset/<id>/<file>. insert stores the pack given as JSON under
 * "stickerPack".
 */
class StickerContentProvider : ContentProvider() {

    companion object {
        /**
         * The same authority is sent in the add intent and in the whitelist query, so all three
         * must match.
         */
        const val AUTHORITY = "com.easycodes.isticker.stickercontentprovider"
        val AUTHORITY_URI: Uri = Uri.parse("content://$AUTHORITY/metadata")
        private const val METADATA = 1
        private const val METADATA_SINGLE_PACK = 2
        private const val STICKERS = 3
        private const val STICKERS_ASSET = 4
        /**
         * "*" matches exactly one segment, so an asset URI needs both the identifier and the file
         * name.
         */
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, "metadata", METADATA)
            addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK)
            addURI(AUTHORITY, "stickers/*", STICKERS)
            addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET)
        }
        /**
         * The column order must match the value order in packCursor's addRow.
         */
        private val PACK_COLUMNS = arrayOf("sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher",
            "sticker_pack_icon", "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy", "sticker_pack_license_agreement",
            "image_data_version", "whatsapp_will_not_cache_stickers")
    }

    /**
     * Nothing to set up, because each call reads the stored file itself.
     */
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val packs = StickerPacksManager.getStickerPacks(context)
        return when (MATCHER.match(uri)) {
            METADATA -> packCursor(packs)
            // An unknown identifier gives an empty cursor, not an error.
            METADATA_SINGLE_PACK -> packCursor(packs.filter { it.identifier == uri.lastPathSegment })
            STICKERS -> MatrixCursor(arrayOf("sticker_file_name", "sticker_emoji")).apply {
                // Only the first pack with that identifier is used; if none matches, the cursor
                // has no rows.
                packs.firstOrNull { it.identifier == uri.lastPathSegment }?.stickers?.forEach {
                    // Emojis are joined by commas, and a sticker with none gets an empty string.
                    addRow(arrayOf(it.imageFileName, it.emojis.joinToString(",")))
                }
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    private fun packCursor(packs: List<StickerPack>): Cursor {
        // The store links come from the in-memory container and are the same for every row.
        val container = StickerPacksManager.stickerPacksContainer
        val cursor = MatrixCursor(PACK_COLUMNS)
        for (pack in packs) {
            // Email, website, privacy policy and license are blank, image_data_version is always
            // "1", and whatsapp_will_not_cache_stickers is 0.
            cursor.addRow(arrayOf<Any>(pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                container.androidPlayStoreLink, container.iosAppStoreLink, "", "", "", "", "1", 0))
        }
        return cursor
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        // Non-asset URIs give null instead of throwing.
        if (MATCHER.match(uri) != STICKERS_ASSET) return null
        val segments = uri.pathSegments
        // For example, stickers_asset/p/0.webp opens 0.webp in the p folder; segments[0] is the
        // literal "stickers_asset".
        val file = File(Constants.STICKERS_DIRECTORY_PATH + segments[1], segments[2])
        // The file is opened read-only with unknown length, and a missing file makes open throw
        // FileNotFoundException.
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    override fun getType(uri: Uri): String? = when (MATCHER.match(uri)) {
        METADATA -> "vnd.android.cursor.dir/vnd.$AUTHORITY.metadata"
        METADATA_SINGLE_PACK -> "vnd.android.cursor.item/vnd.$AUTHORITY.metadata"
        STICKERS -> "vnd.android.cursor.dir/vnd.$AUTHORITY.stickers"
        // Only names ending in .png, such as tray.png, are reported as PNG; every other name is
        // taken as WebP.
        STICKERS_ASSET -> if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "image/webp"
        else -> null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Expects the pack's JSON under "stickerPack", using StickerPack's property names; null
        // values throw here.
        val stickerPack = Gson().fromJson(values!!.getAsString("stickerPack"), StickerPack::class.java)
        StickerPacksManager.saveStickerPack(context, stickerPack)
        return Uri.withAppendedPath(AUTHORITY_URI, stickerPack.identifier)
    }

    /**
     * Nothing is removed or changed through the provider; both methods report zero rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
