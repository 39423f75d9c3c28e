/*
 * Pins UpdateRules' decisions with fixed inputs: version order, which manifest offers become a
 * Release, the texts derived from sizes, bytes and the manifest URL, and when a resume rechecks.
 */
package online.melnevan.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {

    private val manifest = "https://game.example/downloads/manifest.json"
    private val sha = "ab".repeat(32)

    @Test
    fun versionOrder() {
        assertTrue(UpdateRules.isNewer("1.2.1", "1.2"))
        assertFalse(UpdateRules.isNewer("1.2.0", "1.2"))
        assertFalse(UpdateRules.isNewer("2.0-beta", "1.0"))
    }

    @Test
    fun offer() {
        // Each null case breaks one rule: a parent path, upper-case hex, a fractional or oversized
        // size, or a non-https manifest. A whole 10.0 passes, and the file resolves beside the
        // manifest.
        assertNull(UpdateRules.release("1.4", "../x.apk", 10, sha, manifest))
        assertNull(UpdateRules.release("1.4", "x.apk", 10, "AB".repeat(32), manifest))
        assertNull(UpdateRules.release("1.4", "x.apk", 1.5, sha, manifest))
        assertNull(UpdateRules.release("1.4", "x.apk", UpdateRules.MAX_BYTES + 1, sha, manifest))
        assertNull(UpdateRules.release("1.4", "x.apk", 10, sha, "http://game.example/downloads/manifest.json"))
        assertEquals("https://game.example/downloads/x.apk", UpdateRules.release("1.4", "x.apk", 10.0, sha, manifest)?.url)
    }

    @Test
    fun derivedTexts() {
        assertEquals("https://game.example/download.html", UpdateRules.downloadPageUrl(manifest))
        // 19,398,656 / 1,048,576 = 18.5 and 655,360 / 1024 = 640, so sizes use 1024-based units.
        assertEquals("18.5 MB", UpdateRules.sizeText(19_398_656L))
        assertEquals("640 KB", UpdateRules.sizeText(655_360L))
        assertEquals("00ff7f", UpdateRules.hex(byteArrayOf(0, -1, 127)))
    }

    @Test
    fun pausedCheckDueAfterSixHours() {
        // A pausedAt of 0 means no pause has happened yet, so there is no recheck even after twice
        // the interval.
        assertFalse(UpdateRules.shouldRecheck(0L, UpdateRules.RECHECK_AFTER_MS * 2))
        assertFalse(UpdateRules.shouldRecheck(1000L, 1000L + UpdateRules.RECHECK_AFTER_MS - 1))
        assertTrue(UpdateRules.shouldRecheck(1000L, 1000L + UpdateRules.RECHECK_AFTER_MS))
    }
}
