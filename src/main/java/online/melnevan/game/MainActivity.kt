package online.melnevan.game

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.content.FileProvider
import android.webkit.WebView
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest

/** Shows the web game full screen and offers to install newer releases from the update manifest. */
class MainActivity : Activity() {

    /** [SystemClock.elapsedRealtime] at the last pause; 0 before the first. */
    private var pausedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        setContentView(web)
        web.loadUrl(BuildConfig.GAME_URL)
        if (BuildConfig.UPDATE_CHECK) checkForUpdate()
    }

    override fun onPause() {
        super.onPause()
        pausedAt = SystemClock.elapsedRealtime()
    }

    override fun onResume() {
        super.onResume()
        if (BuildConfig.UPDATE_CHECK && UpdateRules.shouldRecheck(pausedAt, SystemClock.elapsedRealtime())) checkForUpdate()
    }

    /** Reads the manifest off the UI thread; a held, bad, older or unreadable offer offers nothing. */
    private fun checkForUpdate() = Thread({
        val release = try {
            val m = JSONObject(URL(BuildConfig.UPDATE_MANIFEST_URL).readText())
            if (UpdateRules.isHeld(m.opt("open"))) null
            else UpdateRules.release(m.opt("version"), m.opt("file"), m.opt("bytes"), m.opt("sha256"), BuildConfig.UPDATE_MANIFEST_URL)
        } catch (_: Exception) {
            null
        }
        if (release != null && UpdateRules.isNewer(release.version, BuildConfig.UPDATE_AS_VERSION)) {
            runOnUiThread { offer(release) }
        }
    }, "update").start()

    /** Offers [release]; its update button installs it. */
    private fun offer(release: UpdateRules.Release) {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage("Update to ${release.version} (${UpdateRules.sizeText(release.bytes)})?")
            .setPositiveButton("Update") { _, _ -> install(release) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Downloads [release] into files/updates off the UI thread and hands it to the package installer
     * when its size and SHA-256 match; otherwise opens the website's download page.
     */
    private fun install(release: UpdateRules.Release) = Thread({
        val file = File(filesDir, "updates/${release.file}")
        val ok = try {
            file.parentFile!!.mkdirs()
            val digest = MessageDigest.getInstance("SHA-256")
            DigestInputStream(URL(release.url).openStream(), digest).use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file.length() == release.bytes && UpdateRules.hex(digest.digest()) == release.sha256
        } catch (_: Exception) {
            false
        }
        val intent = if (ok) {
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(this, "$packageName.updates", file), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(UpdateRules.downloadPageUrl(BuildConfig.UPDATE_MANIFEST_URL)))
        }
        runOnUiThread { startActivity(intent) }
    }, "update").start()
}
