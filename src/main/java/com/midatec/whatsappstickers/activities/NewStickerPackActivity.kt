/*
 * An activity with no code of its own. Its companion serves as two process-wide slots shared with
 * cortar, and @JvmField exposes them as plain static fields to Java callers.
 */
package com.midatec.whatsappstickers.activities

import android.graphics.Bitmap
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

class NewStickerPackActivity : AppCompatActivity() {
    companion object {
        /** The image that cortar crops. */
        @JvmField var bitmapToCrop: Bitmap? = null
        /** The saved crop's Uri, set by cortar. */
        @JvmField var croppedImageUri: Uri? = null
    }
}
