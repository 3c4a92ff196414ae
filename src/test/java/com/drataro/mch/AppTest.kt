/*
 * Base class for Robolectric tests of the app. Each test launches MainActivity, takes its
 * MCHFragment and gets helpers that build WebView requests, run them through the fragment's
 * WebViewClient and read the responses as text. A MockWebServer answers for sites and the node,
 * and it is shut down after each test. ShadowServiceWorkerController replaces the platform
 * controller so that tests can capture and call the app's service-worker client.
 */
package com.drataro.mch

import android.net.Uri
import android.view.View
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import com.drataro.mch.ui.activity.MainActivity
import com.drataro.mch.ui.fragment.MCHFragment

import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric's WebView has no provider for service workers: this one keeps the client that the app sets. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        /**
         * The client is kept in a static field, so it stays set across tests until the app sets
         * another one.
         */
        var client: ServiceWorkerClient? = null

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            // The tests never read the service-worker settings, so asking for them throws.
            override fun getServiceWorkerWebSettings() = throw UnsupportedOperationException()

            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {
                Companion.client = client
            }
        }
    }
}

/** Launches the app as its users do, through its launcher activity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    /**
     * The controller is built with the test instance, but the activity is created only in launch.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    lateinit var activity: MainActivity
    lateinit var fragment: MCHFragment

    val webView get() = fragment.mWebView
    val shadowWebView get() = shadowOf(webView)
    val home get() = activity.getString(R.string.mch_url)
    /**
     * This is the exact markup the injection must produce: each asset wrapped in its own script
     * tag and joined in this order, so trust.js comes first.
     */
    val scripts get() = listOf("trust.js", "dapp-init-new.js")
        .joinToString("") { "<script type=\"text/javascript\">${activity.assets.open(it).reader().readText()}</script>" }

    @Before
    fun launch() {
        // setup drives the activity through create, start and resume, so the fragment is added and
        // loads home before any test runs.
        activity = controller.setup().get()
        fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as MCHFragment
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    /**
     * The request claims to be a main-frame GET with no redirect and no user gesture, carrying the
     * given headers.
     */
    fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    /**
     * A null result means the fragment lets the WebView load the URL itself.
     */
    fun intercept(url: String, headers: Map<String, String> = emptyMap()): WebResourceResponse? =
        shadowWebView.webViewClient.shouldInterceptRequest(webView, request(url, headers))

    /**
     * Reads the whole response body as text in the platform's default charset.
     */
    fun WebResourceResponse.text() = data.reader().readText()
}
