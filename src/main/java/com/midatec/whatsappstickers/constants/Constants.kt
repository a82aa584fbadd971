/*
 * Absolute path shared by pack storage, the provider and the pack list; the trailing slash lets
 * names be appended directly.
 */
package com.midatec.whatsappstickers.constants

object Constants {
    /**
     * The app's files/stickers_asset/ folder, where each saved pack has a folder named after its
     * identifier and the stored packs' list is kept.
     */
    const val STICKERS_DIRECTORY_PATH = "/data/data/com.easycodes.isticker/files/stickers_asset/"
}
