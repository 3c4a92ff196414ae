/*
 * Receives what DappToJs forwards from the page: account requests and requests to sign.
 */
package com.drataro.mch.network

import com.drataro.mch.util.DappMethod

interface DappCallback {
    fun postMessage(type: DappMethod.DappMethodType, messageId: Long, messageParams: String)

    fun notifyAddressSuccess(id: Long)
}
