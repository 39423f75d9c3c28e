package online.melnevan.game

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** Shows the web game full screen. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        setContentView(web)
        web.loadUrl(BuildConfig.GAME_URL)
    }
}
