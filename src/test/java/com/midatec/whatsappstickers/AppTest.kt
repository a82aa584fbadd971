/*
 * Base for the app's Robolectric tests. Each test starts from an empty stickers folder and the
 * English locale. The helpers advance the main looper and real time together while background work
 * finishes.
 */
package com.midatec.whatsappstickers

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.midatec.whatsappstickers.constants.Constants
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The app as Android starts it, with the catalog stand-in up and no packs stored. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startHost() {
        // Wipes every stored pack and the pack list, so each test starts with none.
        File(Constants.STICKERS_DIRECTORY_PATH).deleteRecursively()
        Locale.setDefault(Locale.ENGLISH)
        // AndroidHost.start runs before every test, after the folder is cleared.
        AndroidHost.start()
    }

    fun launch(language: String = "en"): ActivityController<MainActivity> {
        // language defaults to "en", and the default locale is set before MainActivity is built.
        Locale.setDefault(Locale(language))
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Lets the main looper and the clock run until the condition holds (10 s at most). */
    fun idleUntil(condition: () -> Boolean) {
        // 100 rounds of a 50 ms sleep plus 100 ms of looper time give 10 s on the looper clock and
        // 5 s of real time.
        for (i in 0 until 100) {
            if (condition()) return
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        // Checks once more, so a condition met in the last round still passes; otherwise the test
        // fails with "timed out".
        assertTrue("timed out", condition())
    }

    /** Lets a reply that changes nothing arrive (1 s). */
    fun settle() = repeat(20) {
        // 20 rounds give 1 s of real time and 2 s on the looper clock.
        Thread.sleep(50)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    fun rows(list: RecyclerView): List<View> {
        // Waits for at least one row, then returns only the rows laid out as children, not every
        // item.
        idleUntil { list.childCount > 0 }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
