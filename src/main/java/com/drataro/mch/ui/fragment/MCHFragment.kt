/*
 * Shows a web page in a WebView and connects it to the wallet, so page scripts can ask for
 * addresses, signatures and published transactions. Page requests arrive through the "trust"
 * JavaScript interface, and postMessage routes each one to direct publishing, to a two-step
 * confirm-and-password dialog, or to SendActivity. Every answer goes back to the page as an
 * onSignSuccessful or onSignError call that carries the request id. Main-frame GET loads, and
 * service-worker fetches on Android N and later, are refetched with OkHttp so that bundled script
 * assets can be spliced into the HTML first. mUrl is the shared current address: updateUrl sets it
 * and the address bar, loadUrl reads it, and page-start callbacks and intercepted redirects
 * overwrite it.
 */
package com.drataro.mch.ui.fragment

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import butterknife.BindView

import com.google.gson.Gson
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.drataro.mch.R
import com.drataro.mch.network.DappCallback
import com.drataro.mch.network.DappToJs
import com.drataro.mch.ui.activity.SendActivity
import com.drataro.mch.ui.base.BaseActivity
import com.drataro.mch.ui.base.BaseFragment
import com.drataro.mch.ui.presenter.DappsFgPresenter
import com.drataro.mch.ui.view.IDappsFgView
import com.drataro.mch.ui.widget.ProgressWebView
import com.drataro.mch.util.DappMethod
import com.drataro.mch.util.GethUtil
import com.drataro.mch.util.RealmHelper
import com.drataro.mch.util.UIUtils

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URISyntaxException
import java.util.Arrays
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.ranges.coerceAtMost

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Serves as the view for DappsFgPresenter and as the DappCallback that the JavaScript bridge
 * reports back to.
 */
class MCHFragment : BaseFragment<IDappsFgView, DappsFgPresenter>(), IDappsFgView, DappCallback {
    @BindView(R.id.btn_back)
    internal lateinit var btnBack: ImageView
    @BindView(R.id.btn_home)
    internal lateinit var btnHome: ImageView
    @BindView(R.id.btn_refresh)
    internal lateinit var btnRefresh: ImageView
    @BindView(R.id.dapps_url)
    internal lateinit var etDappsUrl: EditText
    @BindView(R.id.webview)
    lateinit var mWebView: ProgressWebView
    @BindView(R.id.game_title_bar)
    internal lateinit var gameTitleBar: LinearLayout

    private lateinit var realmHelper: RealmHelper

    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Holds the WebView's file-chooser callback from onShowFileChooser until
     * onActivityResultAboveL answers it; it is cleared after one delivery.
     */
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * The current address. loadUrl dereferences it with !!, so updateUrl must run before the first
     * load, as initView does.
     */
    private var mUrl: String? = null

    /**
     * Kept as a field so the service-worker client installed in initView can reuse its
     * interception logic.
     */
    private lateinit var myWebViewClient: MyWebViewClient


    /**
     * The helper obtained here is released in onDestroy.
     */
    override fun init() {
        realmHelper = RealmHelper.getInstance()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView(rootView: View) {
        // context!! requires the fragment to be attached when initView runs.
        btnBack.setImageDrawable(UIUtils.convertDrawable(context!!.getDrawable(R.drawable.icons8_back_50)!!))
        btnHome.setImageDrawable(UIUtils.convertDrawable(context!!.getDrawable(R.drawable.icons8_home_50)!!))
        btnRefresh.setImageDrawable(UIUtils.convertDrawable(context!!.getDrawable(R.drawable.reload)!!))
        etDappsUrl.setHintTextColor(UIUtils.getColor(R.color.text_color))
        val webSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false

        // Fixes text scaling at 100 percent, so the system font size does not enlarge page text.
        webSettings.textZoom = 100
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        // HTTPS pages will not load HTTP subresources.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        // Appends the app's package name and version to the WebView's default user agent,
        // separated by a space and a slash.
        webSettings.userAgentString = assembleUserAgent(webSettings.userAgentString)
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        // Exposes DappToJs to page scripts as window.trust, with this fragment passed as its
        // DappCallback.
        mWebView.addJavascriptInterface(DappToJs(this), "trust")
        myWebViewClient = MyWebViewClient()
        // Assigned before the service-worker client is registered below, since that client
        // delegates to myWebViewClient.
        mWebView.webViewClient = myWebViewClient
        mWebView.webChromeClient = object : WebChromeClient() {

            // Returning true tells the WebView that the app will answer filePathCallback; the
            // answer comes later from onActivityResultAboveL.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                uploadMessageAboveL = filePathCallback
                openImageChooserActivity()
                return true
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Forwards the progress value to ProgressWebView's own handler.
                mWebView.onProgressChanged(newProgress)
                super.onProgressChanged(view, newProgress)
            }
        }
        mUrl = UIUtils.getString(R.string.mch_url)
        // ServiceWorkerController needs API 24. The controller is process-wide, so this
        // registration is undone in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ServiceWorkerController.getInstance()
                .setServiceWorkerClient(object : ServiceWorkerClient() {
                override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
                    Log.i("ServiceWorkerClient", "in service worker. isMainFrame:${request.isForMainFrame}: ${request.url}")
                    return myWebViewClient.shouldInterceptRequestServiceWorker(mWebView, request)
                }
            })
        }
        // updateUrl must come first because loadUrl reads mUrl.
        updateUrl(mUrl!!)
        loadUrl()
    }

    override fun initData() {
        
    }

    override fun initListener() {
        btnBack.setOnClickListener{
            onBackPressed()
        }
        btnHome.setOnClickListener {
            updateUrl(UIUtils.getString(R.string.mch_url))
            loadUrl()
        }
        btnRefresh.setOnClickListener {
            loadUrl()
        }
        etDappsUrl.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                val url = etDappsUrl.text.toString().trim()
                if (url.isNotEmpty()) {
                    val realUrl = if (!url.startsWith("http")) {
                        "https://$url"
                    } else {
                        url
                    }
                    updateUrl(realUrl)
                    loadUrl()
                }
            }
            false
        }
    }

    override fun provideContentViewId(): Int {
        return R.layout.fragment_mch
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume, so the bar follows the current GethUtil flag whenever the
        // fragment comes back to the foreground.
        gameTitleBar.visibility = if (GethUtil.getShowGameTitleBar()) View.VISIBLE else View.GONE
    }

    override fun createPresenter(): DappsFgPresenter {
        return DappsFgPresenter(activity as BaseActivity<*, *>)
    }

    /**
     * JavaScript-interface calls arrive on a WebView background thread, so the work is posted to
     * the UI thread. onActivityResult also calls this for publishing. The publish and sign
     * branches answer the page through notifySuccess or notifyFailure with messageId, while
     * SignTransaction defers its answer to onActivityResult.
     */
    override fun postMessage(type: DappMethod.DappMethodType, messageId: Long, messageParams: String) {
        System.out.println("jsonString=$messageParams")
        System.out.println("type=$type")
        System.out.println("messageId=$messageId")
        System.out.println("messageParams=$messageParams")
        val dappMethod = DappMethod(type, messageId, messageParams)
        UIUtils.postTaskSafely(Runnable {
            when (dappMethod.type) {
                DappMethod.DappMethodType.PublishTransaction -> {
                    try {
                        // The page's address is passed along, or an empty string when mUrl is
                        // null. A null result counts as failure, and success reports the
                        // transaction hash in hex.
                        val transaction = dappMethod.publish(mUrl ?: "")
                        if (transaction == null) {
                            notifyFailure(messageId, "publishTransaction")
                            (activity as BaseActivity<*, *>).logCustomEvent(
                                "DappsTransferFail",
                                mapOf("url" to (mUrl ?: "nil"))
                            )
                        } else {
                            notifySuccess(messageId, transaction.hash.hex)
                            (activity as BaseActivity<*, *>).logCustomEvent(
                                "DappsTransfer",
                                mapOf("url" to (mUrl ?: "nil"), "hash" to transaction.hash.hex)
                            )
                        }
                    } catch (e: Exception) {
                        // The page receives the localized message, or toString() when that is
                        // null. A dialog is shown only while a context exists.
                        notifyFailure(messageId, e.localizedMessage ?: e.toString())
                        if (context != null) {
                            UIUtils.showErrorDialog(context!!, e.localizedMessage)
                        }
                        (activity as BaseActivity<*, *>).logCustomEvent(
                            "DappsTransferFail",
                            mapOf("url" to (mUrl ?: "nil"))
                        )
                    }
                }
                DappMethod.DappMethodType.SignMessage, DappMethod.DappMethodType.SignPersonalMessage, DappMethod.DappMethodType.SignTypedMessage -> {
                    showDappSignMessageDialog(dappMethod)
                }
                DappMethod.DappMethodType.SignTransaction -> {
                    // go to send transaction view
                    jumpToSendActivity(dappMethod)
                }
            }
        })
    }

    /**
     * First step of signing. Cancel answers the page with the "cancel" error, and OK hands off to
     * inputPasswordDialog. When the fragment is detached it returns early, and the page gets no
     * answer.
     */
    private fun showDappSignMessageDialog(method: DappMethod) {
        if (context == null) {
            return
        }
        // dappMessage is dereferenced with !!, so each sign request must carry one.
        QMUIDialog.MessageDialogBuilder(context)
            .setTitle(method.displayName)
            .setMessage(method.dappMessage!!.message)
            .addAction(R.string.cancel) { dialog, index ->
                notifyFailure(method.messageId, "cancel")
                dialog.dismiss()
            }
            .addAction(R.string.ok) { dialog, index ->
                inputPasswordDialog(method)
                dialog.dismiss()
            }
            .setCanceledOnTouchOutside(false)
            .create(UIUtils.mCurrentDialogStyle)
            .show()
    }

    /**
     * Second step of signing. The dialog stays open on an empty password or a signing exception,
     * so the user can retry. It closes only after the page has been answered with success, a
     * null-result failure or "cancel".
     */
    private fun inputPasswordDialog(method: DappMethod) {
        if (context == null) {
            return
        }
        val messageId = method.messageId
        val builder = QMUIDialog.EditTextDialogBuilder(context)
        builder.setTitle(method.displayName)
            .setPlaceholder(R.string.password)
            .setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            .addAction(R.string.cancel) { dialog, index ->
                notifyFailure(messageId, "cancel")
                dialog.dismiss()
            }
            .addAction(R.string.ok) { dialog, index ->
                val text = builder.editText.text
                val password = text.toString().trim()
                // This returns without dismiss() and without answering the page, so the dialog
                // stays up.
                if (password.isNullOrEmpty()) {
                    if (context != null) {
                        UIUtils.showPasswordIncorrectDialog(context!!);
                    }
                    return@addAction
                }
                try {
                    val account = GethUtil.getCurrentAccount()
                    val result = method.sign(account, password)
                    if (result == null) {
                        // The same error text is sent for all three sign types that reach this
                        // dialog.
                        notifyFailure(messageId, "signPersonalMessage")
                        dialog.dismiss()
                        return@addAction
                    }
                    System.out.println("showDappSignMessage result = $result")
                    notifySuccess(messageId, result)
                    dialog.dismiss()
                    return@addAction
                } catch (e: Exception) {
                    if (context != null) {
                        UIUtils.showPasswordIncorrectDialog(context!!);
                    }
                }
            }
            .create(UIUtils.mCurrentDialogStyle).show()
    }

    /**
     * Starts SendActivity with fixed ETH parameters and the request serialized by Gson. Request
     * code 1 is what onActivityResult matches. Without a stored ETH balance nothing starts, and
     * the page is never answered.
     */
    private fun jumpToSendActivity(dappMethod: DappMethod) {
        val intent = Intent(context, SendActivity::class.java)
        val balance = realmHelper.findBalanceBySymbol("ETH")
        if (balance != null) {
            intent.putExtra("symbol", "ETH")
            intent.putExtra("decimal", 18)
            intent.putExtra("name", "Ethereum")
            intent.putExtra("total_balance", balance.getBalanceForLogic())
            intent.putExtra("is_from_dapp", true)
            intent.putExtra("dapp_method", Gson().toJson(dappMethod))
            startActivityForResult(intent, 1)
        }
    }

    /**
     * Builds a one-element JavaScript array literal, so id 7 produces onSignSuccessful(7,
     * ['<address>']). The call is posted because it may come from the bridge thread.
     */
    override fun notifyAddressSuccess(id: Long) {
        val result = "['${GethUtil.getCurrentAccount().address}']"
        UIUtils.postTaskSafely(Runnable {
            Log.d("notifyAddressSuccess", "notifySuccess($id, $result)")
            evaluateJavascript("onSignSuccessful($id, $result)")
        })
    }

    /**
     * Must run on the UI thread. Its callers are the posted task in postMessage, the dialog
     * actions and onActivityResult.
     */
    private fun notifySuccess(id: Long, result: String) {
        Log.d("notifySuccess", "notifySuccess($id, '$result')")
        evaluateJavascript("onSignSuccessful($id, '$result')")
    }

    /**
     * Backslashes are escaped first, so escapes added later are not doubled. For example, error
     * "it's" on id 3 becomes onSignError(3, 'it\'s').
     */
    private fun notifyFailure(id: Long, error: String) {
        Log.d("notifyFailure", "notifyFailure($id, '$error')")
        // Keep the message inside a single-quoted JS string literal
        val escapedError = error.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
        evaluateJavascript("onSignError($id, '$escapedError')")
    }

    /**
     * Handles two sources. The image chooser returns with FILE_CHOOSER_RESULT_CODE. SendActivity
     * returns with code 1 and extras holding "id" plus "result", "error" or "messageParams",
     * depending on whether resultCode is RESULT_OK, RESULT_CANCELED or 200.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) return
            // This URI is used only for the single-Uri callback. The array callback is handled
            // separately in onActivityResultAboveL.
            val result = if (data == null || resultCode != RESULT_OK) null else data.data
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data)
            } else if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(result)
                uploadMessage = null
            }
        } else {
            if (data == null) {
                return
            }
            // A result without extras leaves the page request unanswered.
            val bundle = data.extras ?: return
            val id = bundle.getLong("id")
            if (requestCode == 1 && resultCode == RESULT_OK) {
                // A missing key throws from !!, so SendActivity must always set the key that
                // matches its result code.
                val result = bundle.getString("result")!!
                notifySuccess(id, result)
            } else if (requestCode == 1 && resultCode == RESULT_CANCELED) {
                val error = bundle.getString("error")!!
                notifyFailure(id, error)
            } else if (requestCode == 1 && resultCode == 200) {
                val params = bundle.getString("messageParams")!!
                // Code 200 sends the returned params back through postMessage as a
                // PublishTransaction, which publishes and answers the page there.
                postMessage(DappMethod.DappMethodType.PublishTransaction, id, params)
            }
        }
    }

    /**
     * Below KitKat the script runs as a javascript: URL. Otherwise it runs through
     * evaluateJavascript, and its return value is ignored.
     */
    private fun evaluateJavascript(method: String, view: WebView = mWebView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.loadUrl("javascript:$method")
        } else {
            view.evaluateJavascript(method, ValueCallback<String> { })
        }
    }

    /**
     * clearCache(true) also removes disk-cached files before the start address is reloaded.
     */
    fun hardReload(webView: WebView = mWebView) {
        webView.clearCache(true)
        updateUrl(UIUtils.getString(R.string.mch_url))
        loadUrl(webView)
    }

    private fun updateUrl(url: String) {
        mUrl = url
        etDappsUrl.setText(mUrl)
    }

    private fun loadUrl(webView: WebView = mWebView) {
        webView.loadUrl(mUrl!!)
    }

    /**
     * Offers images only, and the choice comes back to onActivityResult under
     * FILE_CHOOSER_RESULT_CODE.
     */
    private fun openImageChooserActivity() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE)
    }

    /**
     * URIs are collected from clipData, but a non-null dataString replaces the whole list with
     * that one URI. For example, two clip items plus a dataString yield one URI. Cancel or missing
     * data delivers an empty array, which still completes the callback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return
        var results: MutableList<Uri> = mutableListOf()
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        val uri = item.uri
                        results.add(uri)
                    }
                }
                if (dataString != null) {
                    val uri = Uri.parse(dataString)
                    results = mutableListOf(uri)
                }
            }
        }
        uploadMessageAboveL!!.onReceiveValue(results.toTypedArray())
        uploadMessageAboveL = null
    }

    private fun assembleUserAgent(paramString: String): String {
        return "$paramString ${UIUtils.getPackageName()}/${UIUtils.getVersionName()}"
    }

    /**
     * Returns true when the WebView used the press to go back in history, and false when the
     * caller should handle it. The catch covers mWebView not yet being bound, since reading an
     * unset lateinit throws.
     */
    fun onBackPressed(): Boolean {
        isLoading = false
        try {
            if (mWebView.canGoBack()) {
                mWebView.goBack()
                return true
            }
        } catch (e: Exception) {
            Log.e("MCHFragment", "mWebView has not been initialized.", e)
        }
        return false
    }

    /**
     * The service-worker client is process-wide, so it is cleared here to stop it from calling
     * into this fragment after destruction.
     */
    override fun onDestroy() {
        realmHelper.destroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ServiceWorkerController.getInstance().setServiceWorkerClient(null)
        }
        super.onDestroy()

    }

    /**
     * Written under lock, because interception callbacks run on WebView background threads.
     */
    private var isInjected = false
    /**
     * Set in onPageStarted and cleared in onPageFinished and onBackPressed.
     */
    private var isLoading = false
    private val lock = Any()

    companion object {
        // Must differ from request code 1, which onActivityResult uses for SendActivity.
        private const val FILE_CHOOSER_RESULT_CODE = 10000

        // %s receives the raw script source, which String.format inserts unchanged.
        private const val JS_TAG_TEMPLATE = "<script type=\"text/javascript\">%s</script>"
    }


    /**
     * An inner class, so interception can reach mUrl, the address bar and loadUrl. Its
     * interception methods run off the main thread and post UI work through
     * UIUtils.postTaskSafely.
     */
    private inner class MyWebViewClient: WebViewClient(){
        /**
         * Refetches any service-worker request that is not on the bypass list, with no main-frame
         * or method filter. Returning null lets the WebView load the request normally. That
         * happens on redirects, on a null body and on any exception, including the out-of-range
         * substring in injectJSForServiceWorker when the body has no head markers.
         */
        fun shouldInterceptRequestServiceWorker(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            val url = request.url.toString()
            System.out.println("shouldInterceptRequestServiceWorker:$url")
            // Requests matching these prefixes skip the refetch and go to default handling.
            if (url.startsWith("https://api.twitter.com") || url.startsWith("https://cryptospells.jp/user_profile") || url.startsWith("https://cryptospells.jp/users/auth/twitter") || url.startsWith("https://cryptospells.jp/users/sign_in")) {
                return super.shouldInterceptRequest(view, request)
            }
            try {
                val okHttpClient = OkHttpClient()
                val headers = Headers.of(request.requestHeaders)
                val cookieManager = CookieManager.getInstance()
                val cookie = cookieManager.getCookie(url)
                // Forwards the WebView's request headers and adds the CookieManager cookie (an
                // empty string when none) and the app language.
                val requestBuilder: Request.Builder = Request.Builder().url(url).headers(headers).addHeader("cookie", cookie ?: "").addHeader("accept-language", UIUtils.getLanguage())
                val request: Request = requestBuilder.build()
                // With redirects off, a 3xx response is seen here instead of being followed.
                val response: Response = okHttpClient
                    .newBuilder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build()
                    .newCall(request)
                    .execute()
                if (response.isRedirect) {
                    val realUrl = response.header("location")
                    System.out.println("service worker redirect$realUrl")
                    response.close()
                    return null
                }
                // Reading the body as a string consumes and closes it. MIME type and charset then
                // come from the Content-Type header.
                val data = response.body()?.string()
                if (data != null) {
                    val injectJs = injectJSForServiceWorker(data)
                    val contentTypeHeader = getContentTypeHeader(response)
                    val mimeType = getMimeType(contentTypeHeader)
                    val charset = getCharset(contentTypeHeader)
                    val reader: InputStream = ByteArrayInputStream(injectJs.toByteArray())
                    val webResponse: WebResourceResponse = WebResourceResponse(mimeType, charset, reader)
                    synchronized(lock) {
                        isInjected = true
                    }
                    return webResponse
                }
            } catch (e: Exception) {
            }
            return null
        }

        private fun getCharset(contentType: String?): String? {
            val pattern: Pattern = Pattern.compile("charset=([a-zA-Z0-9-]+)")
            val matcher: Matcher = pattern.matcher(contentType ?: "")
            if (matcher.find() && matcher.groupCount() >= 2) {
                return matcher.group(1) ?: "utf-8"
            }
            return "utf-8"
        }

        /**
         * The greedy match keeps everything before the last semicolon, so "text/html;
         * charset=utf-8" gives "text/html". A value with no semicolon falls back to text/html.
         */
        private fun getMimeType(contentType: String?): String? {
            val pattern: Pattern = Pattern.compile("^.*(?=;)")
            val matcher: Matcher = pattern.matcher(contentType ?: "")
            return if (matcher.find()) {
                matcher.group()
            } else "text/html"
        }

        /**
         * When the header is missing or empty, "text/data; charset=utf-8" is used, which
         * getMimeType turns into "text/data". The result is trimmed of leading and trailing spaces
         * and control characters.
         */
        private fun getContentTypeHeader(response: Response): String? {
            var contentType: String? = response.headers().get("Content-Type")
            if (contentType.isNullOrEmpty()) {
                contentType = response.headers().get("content-Type")
                if (contentType.isNullOrEmpty()) {
                    contentType = "text/data; charset=utf-8"
                }
            }
            return contentType!!.trim { it <= ' ' }
        }

        /**
         * Wraps trust.js and then dapp-init-new.js in script tags and splices both in at the
         * computed position. The assets are reread from disk on every call.
         */
        private fun injectJSForServiceWorker(body: String): String {
            val headEnd: Int = getInjectionPositionForServiceWorker(body)
            val newInitJS: String = getStringFromFile("dapp-init-new.js")
            val trustJS: String = String.format(JS_TAG_TEMPLATE, getStringFromFile("trust.js"))
            val newInitJScript: String = String.format(JS_TAG_TEMPLATE, newInitJS)
            val js = trustJS + newInitJScript
            val builder = StringBuilder()
            builder.append(body.substring(0, headEnd))
            builder.append(js)
            builder.append(body.substring(headEnd))
            return builder.toString()
        }

        /**
         * Position of `<head>`, otherwise of `</head` or an earlier `<!--[if`.
         * Can be negative when none of them is found.
         */
        private fun getInjectionPositionForServiceWorker(body: String): Int {
            val body = body.lowercase(Locale.ROOT)
            val headerBegin = body.indexOf("<head>")
            val IE = body.indexOf("<!--[if")
            val headEnd = body.indexOf("</head")
            // "<head>" counts only when it starts at index 6 or later. With "<html><head>" it is
            // found at 6, and the scripts go just before it. A "<head>" at index 0, or none at
            // all, falls to the </head and <!--[if search.
            var injectAt = if (headerBegin < 6) {
                if (IE < 0) {
                    headEnd
                } else {
                    headEnd.coerceAtMost(IE)
                }
            } else {
                headerBegin
            }
            // When the chosen index is negative, "</head" is searched again. If it is absent too,
            // -1 is returned.
            if (injectAt < 0) {
                injectAt = body.indexOf("</head")
            }
            return injectAt
        }

        /**
         * Only main-frame GET requests with an http(s) URL are refetched and injected. Everything
         * else, the bypass prefixes and any request that throws go to default WebView handling.
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            if (request == null) {
                return null
            }
            val requestUrl = request.url.toString()
            if (requestUrl.startsWith("https://api.twitter.com") || requestUrl.startsWith("https://cryptospells.jp/user_profile") || requestUrl.startsWith("https://cryptospells.jp/users/auth/twitter") || requestUrl.startsWith("https://cryptospells.jp/users/sign_in")) {
                return super.shouldInterceptRequest(view, request)
            }
            if (requestUrl.startsWith("http") && request.method.equals("GET", ignoreCase = true) && request.isForMainFrame) {
                if (requestUrl.startsWith("https://discord.gg/")) {
                    return super.shouldInterceptRequest(view, request)
                }
                try {
                    val okHttpClient = OkHttpClient()
                    val headers = Headers.of(request.requestHeaders)
                    val cookieManager = CookieManager.getInstance()
                    val cookie = cookieManager.getCookie(requestUrl)
                    // For this one prefix the WebView's headers are dropped and a fixed user agent
                    // is sent with the cookie. All other URLs forward the WebView's headers.
                    val requestBuilder: Request.Builder = if (requestUrl.startsWith("https://opensea.io/")) {
                        Request.Builder().url(requestUrl).addHeader("cookie", cookie ?: "").addHeader("User-Agent", "Chrome/96 Mobile DrataRo/1.2.1")
                    } else {
                        Request.Builder().url(requestUrl).headers(headers).addHeader("cookie", cookie ?: "")
                    }
                    val request: Request = requestBuilder.build()
                    val response: Response = okHttpClient
                        .newBuilder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .build()
                        .newCall(request)
                        .execute()
                    if (response.isRedirect) {
                        System.out.println("is redirect:$requestUrl")
                        mUrl = response.header("location")
                        if (mUrl!!.startsWith("/")) {
                            mUrl = "https://" + request.url().host() + mUrl!!
                        }
                        System.out.println("redirect to:$mUrl")
                        val reader: InputStream = ByteArrayInputStream("".toByteArray())
                        val webResponse: WebResourceResponse = WebResourceResponse("text/html", "utf-8", reader)
                        val headerMap = response.headers().toMultimap()
                            .entries.associateBy({ it.key }) { entry -> entry.value[0] }
                        webResponse.responseHeaders = headerMap
                        if (!response.header("set-cookie").isNullOrEmpty()) {
                            response.headers("set-cookie").forEach { CookieManager.getInstance().setCookie(requestUrl, it) }
                        }
                        response.close()
                        UIUtils.postTaskSafely {
                            loadUrl()
                        }
                        return webResponse
                    }
                    // When the fetched URL differs from the one the WebView asked for, the address
                    // bar is updated on the UI thread.
                    if (requestUrl != response.request().url().toString()) {
                        UIUtils.postTaskSafely { updateUrl(response.request().url().toString()) }
                    }
                    // Every injected page is served as text/html in utf-8, whatever the server
                    // sent.
                    val reader: InputStream = ByteArrayInputStream(injectJs(response.body()!!.string()).toByteArray())
                    val webResponse: WebResourceResponse = WebResourceResponse("text/html", "utf-8", reader)
                    val headerMap = response.headers().toMultimap()
                        .entries.associateBy({ it.key }) { entry -> entry.value[0] }
                    webResponse.responseHeaders = headerMap
                    if (!response.header("set-cookie").isNullOrEmpty()) {
                        response.headers("set-cookie").forEach { CookieManager.getInstance().setCookie(requestUrl, it) }
                    }
                    synchronized(lock) {
                        isInjected = true
                    }
                    return webResponse
                } catch (e: Exception) {
                    // Errors are logged and shown as a toast, and the page then loads without
                    // injection.
                    Log.e("error", "error", e)
                    UIUtils.showToastSafely(e.localizedMessage)
                    return super.shouldInterceptRequest(view, request);
                }
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        /**
         * Every path returns true. Intent URIs are resolved here, and every other URL, including
         * intent URIs that fail to parse, is reloaded in this WebView with the address bar
         * updated.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            System.out.println("shouldOverrideUrlLoading:" + url)
            if (url.startsWith("intent://")
                || url.startsWith("intent:#")
                || url.startsWith("android-app://")
            ) {
                try {
                    val context = view.context
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    if (intent != null) {
                        // Clearing component and selector and requiring BROWSABLE limits the match
                        // to activities that accept browsable links. When none resolves,
                        // browser_fallback_url is opened in an external viewer instead.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        view.stopLoading()
                        val pm: PackageManager = context.packageManager
                        val info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        if (info != null) {
                            context.startActivity(intent)
                        } else {
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
                        }
                        return true
                    }
                } catch (e: URISyntaxException) {
                    Log.e("error", "Can't resolve intent://", e)
                } catch (e: Exception) {
                    Log.e("error", "unexpected error", e)
                }
            }
            updateUrl(url)
            loadUrl(view)
            return true
        }

        /**
         * Keeps mUrl and the address bar in step with every navigation the WebView starts.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            System.out.println("onPageStarted:$url")
            isLoading = true
            mUrl = url
            etDappsUrl.setText(mUrl)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            System.out.println("onPageFinished:$url")
            isLoading = false
        }

        /**
         * Order matters: trust.js is inserted before dapp-init-new.js.
         */
        private fun injectJs(body: String): String {
            val newInitJS: String = getStringFromFile("dapp-init-new.js")
            return injectJs(body, Arrays.asList(getStringFromFile("trust.js"), newInitJS))
        }

        private fun injectJs(body: String, js: List<String?>): String {
            val headEnd: Int = getInjectionPosition(body)
            // Unlike the service-worker variant, a body with no injection point is returned
            // unchanged.
            if (headEnd < 0) return body
            val builder = StringBuilder()
            builder.append(body.substring(0, headEnd))
            for (content in js) {
                builder.append(String.format(JS_TAG_TEMPLATE, content))
            }
            builder.append(body.substring(headEnd))
            return builder.toString()
        }

        /**
         * Position right after `<html>`, otherwise of `</head` or an earlier `<!--[if`.
         */
        private fun getInjectionPosition(body: String): Int {
            // "<!doctype html><html>" has <html> at 15, giving position 21, just after the tag. An
            // <html> at index 0, or none, gives 6 or 5, and both fall back to the </head and
            // <!--[if search.
            val body = body.lowercase(Locale.getDefault())
            val htmlBegin = body.indexOf("<html>") + "<html>".length
            val IE = body.indexOf("<!--[if")
            val headEnd = body.indexOf("</head")
            val injectAt: Int = if (htmlBegin <= "<html>".length) {
                if (IE < 0) headEnd else Math.min(headEnd, IE)
            } else {
                htmlBegin
            }
            return if (injectAt < 0) body.indexOf("</head") else injectAt
        }

        /**
         * Reads the whole asset as text and closes the reader. A missing asset throws, and the
         * interception catch blocks handle it.
         */
        private fun getStringFromFile(fileName: String): String {
            val stream = UIUtils.getContext().assets.open(fileName)
            return stream.bufferedReader().use { it.readText() }
        }
    }
}
