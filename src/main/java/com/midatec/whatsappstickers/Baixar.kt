/*
 * Extracts a zip archive to disk entry by entry through one ZipInputStream, which use closes even
 * when a write fails.
 */
package com.midatec.whatsappstickers

import java.io.File
import java.util.zip.ZipInputStream

class Baixar {
    /**
     * Writes each file of the zip into targetDirectory, keeping the paths it has in the zip.
     */
    fun unzip(zipFile: File, targetDirectory: File) {
        ZipInputStream(zipFile.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(targetDirectory, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile.mkdirs()
                    // copyTo stops at the end of the current entry, so each file receives only its
                    // own bytes.
                    file.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
