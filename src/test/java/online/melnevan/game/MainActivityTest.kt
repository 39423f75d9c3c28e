package online.melnevan.game

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import java.io.File
import java.security.MessageDigest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Byte values wrap, so the 2048 bytes run 0..127 and then -128..-1, eight times over; their
     * digest uses the same hex helper the activity compares against.
     */
    private val apk = ByteArray(2048) { it.toByte() }
    private val sha = UpdateRules.hex(MessageDigest.getInstance("SHA-256").digest(apk))

    @Before
    fun serve() {
        UpdateServer.start()
        File(UpdateServer.root, "downloads").mkdirs()
        File(UpdateServer.root, "downloads/game-1.4.0.apk").writeBytes(apk)
    }

    /**
     * The fixed bytes value 2048 equals apk.size, so of the offered fields only sha can make the
     * install check fail.
     */
    private fun offer(open: Boolean, sha: String = this.sha) = File(UpdateServer.root, "downloads/manifest.json")
        .writeText("""{"open": $open, "version": "1.4.0", "file": "game-1.4.0.apk", "bytes": 2048, "sha256": "$sha"}""")

    /** Runs the UI queue (dialog clicks too), lets the update threads it starts end, then what they posted. */
    @After
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        // These joins come before the second idle because the update threads post their dialog or
        // intent only when they end.
        Thread.getAllStackTraces().keys.filter { it.name == "update" }.forEach { it.join() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup also runs onResume while pausedAt is still 0, which shouldRecheck rejects, so only
     * onCreate's check runs.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }

    @Test
    fun startShowsTheGame() {
        val activity = launch().get()
        assertEquals(BuildConfig.GAME_URL, shadowOf(shadowOf(activity).contentView as WebView).lastLoadedUrl)
        assertEquals(activity.getString(R.string.app_name), activity.title)
    }

    @Test
    fun newerOfferShowsDialog() {
        offer(true)
        launch()
        assertEquals("Update to 1.4.0 (2 KB)?", shadowOf(getLatestAlertDialog()).message)
    }

    @Test
    fun heldOfferShowsNone() {
        offer(false)
        launch()
        assertNull(getLatestAlertDialog())
    }

    @Test
    fun resumeChecksAgainAfterSixHours() {
        offer(false)
        val controller = launch()
        offer(true)
        // Trace: a pause of RECHECK_AFTER_MS - 1 ms is too short, and the next pass still finds no
        // dialog. The full RECHECK_AFTER_MS pause rechecks and finds the open manifest.
        for (ms in listOf(UpdateRules.RECHECK_AFTER_MS - 1, UpdateRules.RECHECK_AFTER_MS)) {
            assertNull(getLatestAlertDialog())
            controller.pause()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            controller.resume()
            settle()
        }
        assertNotNull(getLatestAlertDialog())
    }

    /** Presses update on the offered APK and returns the intent that the activity then starts. */
    private fun pressUpdate(sha: String): Intent {
        offer(true, sha)
        val activity = launch().get()
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun updateInstallsMatchingApk() {
        val intent = pressUpdate(sha)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://online.melnevan.game.updates/updates/game-1.4.0.apk", intent.dataString)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    @Test
    fun mismatchingApkOpensDownloadPage() {
        assertEquals("https://game.example/download.html", pressUpdate("0".repeat(64)).dataString)
    }
}
