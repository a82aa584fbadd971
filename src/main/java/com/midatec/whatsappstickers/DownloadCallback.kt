/*
 * Turns a downloaded pack into the files to save, for MainActivity. onResponse writes the body to
 * <identifier>.zip in the cache and extracts it into a folder of the same name. It then stores the
 * sorted file Uris in activity.uries before passing them on, and every failure path ends in
 * onFailure.
 */
package com.midatec.whatsappstickers

import android.net.Uri
import android.widget.Toast
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Receives the pack's zip on OkHttp's thread, unzips it into the cache and hands its images on to
 * saveStickerPack. A failed download closes the progress dialog and says so.
 */
class DownloadCallback(private val activity: MainActivity, private val url: String) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Posted to the UI thread, because dialogs and toasts cannot be touched from OkHttp's
        // thread.
        activity.runOnUI(Runnable {
            activity.progress.dismiss()
            Toast.makeText(activity, R.string.erro_download, Toast.LENGTH_LONG).show()
        })
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            // A non-success HTTP code is reported exactly like a network failure.
            onFailure(call, IOException("Unexpected code $response for $url"))
            return
        }
        try {
            val zip = File(activity.cacheDir, activity.identifier + ".zip")
            zip.outputStream().use { response.body()!!.byteStream().copyTo(it) }
            val dir = File(activity.cacheDir, activity.identifier)
            // Clears whatever an earlier download of the same identifier left, so old files do not
            // mix into this pack.
            dir.deleteRecursively()
            activity.unzip(zip, dir)
            // Files are ordered by their path text, so 10.png sorts before 2.png.
            activity.uries = dir.walk().filter { it.isFile }.sorted().map { Uri.fromFile(it) }.toList()
            activity.saveStickerPack(activity.uries, activity.pack_name, activity.pack_publisher)
        } catch (e: IOException) {
            onFailure(call, e)
        }
    }
}
