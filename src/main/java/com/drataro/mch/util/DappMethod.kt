package com.drataro.mch.util

import com.drataro.mch.R

import org.ethereum.geth.Account
import org.ethereum.geth.Transaction
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

/** A request of the page: eth_sign and personal_sign take hex data, typed data its JSON, a transaction its JSON. */
class DappMethod(val type: DappMethodType, val messageId: Long, val messageParams: String) {
    enum class DappMethodType {
        PublishTransaction, SignMessage, SignPersonalMessage, SignTypedMessage, SignTransaction
    }

    class DappMessage(val message: String)

    val displayName: String
        get() = UIUtils.getString(
            when (type) {
                DappMethodType.PublishTransaction -> R.string.publish_transaction
                DappMethodType.SignMessage -> R.string.sign_message
                DappMethodType.SignPersonalMessage -> R.string.sign_personal_message
                DappMethodType.SignTypedMessage -> R.string.sign_typed_message
                DappMethodType.SignTransaction -> R.string.sign_transaction
            }
        )

    val dappMessage: DappMessage?
        get() = DappMessage(
            if (type == DappMethodType.SignPersonalMessage) String(Numeric.hexStringToByteArray(messageParams)) else messageParams
        )

    /** The 0x signature (r, s, v) of the message by the account; a wrong password throws. */
    fun sign(account: Account, password: String): String? {
        val keyPair = GethUtil.getCredentials(account, password).ecKeyPair
        val signature = when (type) {
            DappMethodType.SignMessage -> Sign.signMessage(Numeric.hexStringToByteArray(messageParams), keyPair, false)
            DappMethodType.SignPersonalMessage -> Sign.signPrefixedMessage(Numeric.hexStringToByteArray(messageParams), keyPair)
            DappMethodType.SignTypedMessage -> Sign.signTypedData(messageParams, keyPair)
            else -> return null
        }
        return Numeric.toHexString(signature.r + signature.s + signature.v)
    }

    /** Sends the signed transaction (0x hex) to the node; a node error throws. */
    fun publish(url: String): Transaction? {
        GethUtil.callNode("eth_sendRawTransaction", messageParams)
        return Transaction(Numeric.hexStringToByteArray(messageParams))
    }
}
