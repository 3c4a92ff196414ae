/*
 * Bridges the page's injected provider to the app. Each JSON-RPC method name that the page posts
 * is mapped to a callback with the page's request id, and the page can read the node address.
 */
package com.drataro.mch.network

import android.webkit.JavascriptInterface

import com.drataro.mch.util.DappMethod.DappMethodType
import com.drataro.mch.util.GethUtil

/** The page's `trust` interface, which the injected provider calls. */
class DappToJs(private val callback: DappCallback) {
    @JavascriptInterface
    fun postMessage(method: String, id: Long, params: String) {
        // A method that is not listed here gets no callback, so nothing in this class answers its
        // id.
        when (method) {
            "eth_requestAccounts", "eth_accounts" -> callback.notifyAddressSuccess(id)
            "eth_sign" -> callback.postMessage(DappMethodType.SignMessage, id, params)
            "personal_sign" -> callback.postMessage(DappMethodType.SignPersonalMessage, id, params)
            "eth_signTypedData_v3", "eth_signTypedData_v4" -> callback.postMessage(DappMethodType.SignTypedMessage, id, params)
            "eth_sendTransaction" -> callback.postMessage(DappMethodType.SignTransaction, id, params)
        }
    }

    @JavascriptInterface
    fun getRpcUrl(): String = GethUtil.getNodeUrl()
}
