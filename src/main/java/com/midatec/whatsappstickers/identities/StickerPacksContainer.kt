/*
 * Pairs the stored packs with the two store links that the provider copies into every pack row.
 */
package com.midatec.whatsappstickers.identities

import com.midatec.whatsappstickers.whatsapp_api.StickerPack

class StickerPacksContainer(val androidPlayStoreLink: String, val iosAppStoreLink: String, val stickerPacks: List<StickerPack>)
