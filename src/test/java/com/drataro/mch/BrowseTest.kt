/*
 * Checks the browser side of the fragment: the address bar, the back, home and refresh buttons,
 * and the back key. It also checks that the WebViewClient fetches pages itself to inject both
 * provider scripts, passes on headers and cookies, and follows redirects. Other tests cover hosts
 * that are left alone, intent links, service workers, file choosing and hard reload.
 */
package com.drataro.mch

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.widget.EditText

import okhttp3.mockwebserver.MockResponse

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

class BrowseTest : AppTest() {
    private val urlField get() = view<EditText>(R.id.dapps_url)

    /**
     * Typing fires the editor action the way the keyboard does, with GO unless another action is
     * given.
     */
    private fun type(text: String, action: Int = EditorInfo.IME_ACTION_GO) {
        urlField.setText(text)
        urlField.onEditorAction(action)
    }

    /** The start: the home page, the game's page of stubs/site, is requested and gets both scripts. */
    @Test
    fun openGame() {
        // After launch the home URL is both loaded and shown in the address bar.
        assertEquals(home, shadowWebView.lastLoadedUrl)
        assertEquals(home, urlField.text.toString())
        server.enqueue(MockResponse().setBody(File("stubs/site/index.html").readText()))
        // The server listens on the port that the home URL names, so intercepting home reaches it.
        server.start(Uri.parse(home).port)
        val page = intercept(home)!!.text()
        println(page)
        // The scripts only need to appear somewhere in the real page.
        assertTrue(page.contains(scripts))
        // The intercepted request for home reaches the server at the root path.
        assertEquals("/", server.takeRequest().path)

        val titleBar = view<View>(R.id.game_title_bar)
        assertEquals(View.VISIBLE, titleBar.visibility)
        // commit writes the setting synchronously, so it is in place before the resume below.
        activity.getSharedPreferences("settings", 0).edit().putBoolean("show_game_title_bar", false).commit()
        // Pausing and resuming makes the fragment read the title-bar setting again.
        controller.pause().resume()
        assertEquals(View.GONE, titleBar.visibility)
    }

    @Test
    fun typedAddress() {
        // An address without a scheme is loaded over https.
        type("example.org/game")
        assertEquals("https://example.org/game", shadowWebView.lastLoadedUrl)
        // DONE loads the address as well, and an explicit http scheme is kept.
        type("http://example.org/", EditorInfo.IME_ACTION_DONE)
        assertEquals("http://example.org/", shadowWebView.lastLoadedUrl)
        // Blank input loads nothing, so the last URL stays the same.
        type("  ")
        assertEquals("http://example.org/", shadowWebView.lastLoadedUrl)
    }

    @Test
    fun backHomeRefresh() {
        // When the WebView reports history, the back button calls goBack exactly once.
        shadowWebView.setCanGoBack(true)
        view<View>(R.id.btn_back).performClick()
        assertEquals(1, shadowWebView.goBackInvocations)
        view<View>(R.id.btn_home).performClick()
        assertEquals(home, shadowWebView.lastLoadedUrl)
        // onPageStarted records the current page, and refresh reloads that page rather than home.
        shadowWebView.webViewClient.onPageStarted(webView, "https://example.org/page", null)
        view<View>(R.id.btn_refresh).performClick()
        assertEquals("https://example.org/page", shadowWebView.lastLoadedUrl)

        // With no history, the back key falls through to the activity, which finishes.
        shadowWebView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageLoadWithInjection() {
        server.enqueue(MockResponse().setBody("<!DOCTYPE html><html><head></head></html>"))
        val url = server.url("/game").toString()
        // The fetch must carry the CookieManager cookie for the URL along with the request's own
        // headers.
        CookieManager.getInstance().setCookie(url, "session=1")
        val page = intercept(url, mapOf("X-Game" to "1"))!!.text()
        // With an empty head, the scripts go right after <html> and before <head>.
        assertEquals("<!DOCTYPE html><html>$scripts<head></head></html>", page)
        val request = server.takeRequest()
        assertEquals("1", request.getHeader("X-Game"))
        assertEquals("session=1", request.getHeader("cookie"))
    }

    @Test
    fun injectionPosition() {
        // The | marks where the scripts must land: after the title, and ahead of a trailing IE
        // conditional comment rather than after it.
        for (page in listOf("<head><title>t</title>|</head>", "<head><title>t</title>|<!--[if IE]><![endif]--></head>")) {
            server.enqueue(MockResponse().setBody(page.replace("|", "")))
            assertEquals(page.replace("|", scripts), intercept(server.url("/").toString())!!.text())
        }
    }

    @Test
    fun redirectStoresCookieAndLoadsLocation() {
        // A 302 response with a relative Location header and two Set-Cookie headers.
        server.enqueue(MockResponse().setResponseCode(302).addHeader("Location", "/next").addHeader("Set-Cookie", "token=1")
            .addHeader("Set-Cookie", "user=2"))
        val url = server.url("/").toString()
        // The redirect itself gives the WebView an empty body, and the relative Location is loaded
        // as https on the server's host.
        assertEquals("", intercept(url)!!.text())
        assertEquals("https://${server.hostName}/next", shadowWebView.lastLoadedUrl)
        // Both cookies are stored for the URL, joined by "; ".
        assertEquals("token=1; user=2", CookieManager.getInstance().getCookie(url))
    }

    @Test
    fun passThroughAddresses() {
        // These addresses are not intercepted, so each gets null and the WebView loads it itself,
        // with no toast shown.
        for (url in listOf("https://api.twitter.com/1", "https://cryptospells.jp/users/sign_in", "https://discord.gg/x")) {
            assertNull(intercept(url))
        }
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun serviceWorkerLoad() {
        server.enqueue(MockResponse().setBody("<html><head></head></html>"))
        // Requests from service workers get the same script injection as page requests.
        val response = ShadowServiceWorkerController.client!!.shouldInterceptRequest(request(server.url("/sw.js").toString()))
        assertEquals("<html>$scripts<head></head></html>", response!!.text())
    }

    @Test
    fun appLinks() {
        // An intent URI naming an app package, with a percent-encoded browser fallback URL.
        val link = "intent://open#Intent;scheme=game;package=com.example.game;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.org%2F;end"
        // True keeps the WebView from loading the link; with no app that resolves it, the fallback
        // URL is opened instead.
        assertTrue(shadowWebView.webViewClient.shouldOverrideUrlLoading(webView, link))
        assertEquals("https://example.org/", shadowOf(activity).nextStartedActivity.dataString)

        // Once the package manager resolves the browsable intent, the app's own intent is started
        // rather than the fallback.
        val intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo())
        shadowWebView.webViewClient.shouldOverrideUrlLoading(webView, link)
        assertEquals("com.example.game", shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun fileUpload() {
        var picked: Array<Uri>? = null
        val uri = Uri.parse("content://images/1")
        for (resultCode in listOf(RESULT_OK, RESULT_CANCELED)) {
            // Each round opens a chooser, then answers it with OK or with cancel.
            shadowWebView.webChromeClient!!.onShowFileChooser(webView, { picked = it }, null)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            shadowOf(activity).receiveResult(chooser, resultCode, Intent().setData(uri))
            // OK delivers the picked URI, while cancel delivers an empty array rather than null.
            assertArrayEquals(if (resultCode == RESULT_OK) arrayOf(uri) else arrayOf(), picked)
        }
    }

    @Test
    fun hardReload() {
        // Whatever address was typed, a hard reload clears the cache and loads home.
        type("example.org")
        fragment.hardReload()
        assertTrue(shadowWebView.wasClearCacheCalled())
        assertEquals(home, shadowWebView.lastLoadedUrl)
    }
}
