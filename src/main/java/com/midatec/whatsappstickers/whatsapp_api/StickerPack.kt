/*
 * Gson maps these property names to the JSON keys of the stored list and of insert's "stickerPack"
 * value.
 */
package com.midatec.whatsappstickers.whatsapp_api

class Sticker(val imageFileName: String, val emojis: List<String>)

/**
 * A saved pack: its files lie in the stickers folder under identifier/.
 */
class StickerPack(val identifier: String, val name: String, val publisher: String, val trayImageFile: String, val stickers: List<Sticker>)
