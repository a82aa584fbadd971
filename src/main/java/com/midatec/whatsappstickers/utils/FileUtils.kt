/*
 * Path-string wrapper over Kotlin's deleteRecursively; the success flag it returns is dropped.
 */
package com.midatec.whatsappstickers.utils

import java.io.File

object FileUtils {
    /**
     * Deletes the folder and everything in it. A missing folder is left as it is.
     */
    fun deleteFolder(path: String) {
        File(path).deleteRecursively()
    }
}
