package com.drataro.mch

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.drataro.mch.network.DappToJs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.crypto.WalletUtils
import org.web3j.utils.Numeric

import java.io.File
import java.math.BigInteger

class WalletTest : AppTest() {
    private lateinit var address: String
    private val trust get() = shadowWebView.getJavascriptInterface("trust") as DappToJs

    @Before
    fun keystore() {
        val dir = File(activity.filesDir, "keystore").apply { mkdirs() }
        address = WalletUtils.loadCredentials("secret", File(dir, WalletUtils.generateLightNewWalletFile("secret", dir))).address
    }

    private fun View.find(predicate: (View) -> Boolean): View? = if (predicate(this)) this else
        (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(predicate) } }

    private fun dialogView(predicate: (View) -> Boolean) = ShadowDialog.getLatestDialog().window!!.decorView.find(predicate)

    private fun click(text: String) = dialogView { it is TextView && it.text.toString() == text }!!.performClick()

    /** Sends the page's request, confirms it and answers the password dialog; returns what the page got. */
    private fun sign(method: String, params: String, password: String = "secret"): String? {
        trust.postMessage(method, 2, params)
        click("OK")
        (dialogView { it is EditText } as EditText).setText(password)
        click("OK")
        return shadowWebView.lastEvaluatedJavascript
    }

    private fun signer(page: String?, hash: ByteArray): String {
        val signature = Numeric.hexStringToByteArray(Regex("onSignSuccessful\\(2, '(0x\\w+)'\\)").find(page!!)!!.groupValues[1])
        val data = Sign.SignatureData(signature[64], signature.copyOfRange(0, 32), signature.copyOfRange(32, 64))
        return Numeric.prependHexPrefix(Keys.getAddress(Sign.signedMessageHashToKey(hash, data)))
    }

    @Test
    fun pageAsksForAccount() {
        trust.postMessage("eth_requestAccounts", 1, "")
        assertEquals("onSignSuccessful(1, ['$address'])", shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun personalSign() {
        val message = "Hello".toByteArray()
        val page = sign("personal_sign", Numeric.toHexString(message))
        assertEquals(address, signer(page, Sign.getEthereumMessageHash(message)))
    }

    @Test
    fun ethSignAndTypedDataRecover() {
        val hash = Hash.sha3("game".toByteArray())
        assertEquals(address, signer(sign("eth_sign", Numeric.toHexString(hash)), hash))
        val typedData = """{"types":{"EIP712Domain":[{"name":"name","type":"string"}],"Mail":[{"name":"text","type":"string"}]},
            "primaryType":"Mail","domain":{"name":"Game"},"message":{"text":"hi"}}"""
        val page = sign("eth_signTypedData_v4", typedData)
        assertEquals(address, signer(page, StructuredDataEncoder(typedData).hashStructuredData()))
    }

    @Test
    fun cancelGivesSignError() {
        trust.postMessage("personal_sign", 2, "0x00")
        click("Cancel")
        assertEquals("onSignError(2, 'cancel')", shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun emptyOrWrongPasswordShowsPasswordIncorrect() {
        for (password in listOf("", "wrong")) {
            assertNull(sign("personal_sign", "0x00", password))
            assertNotNull(dialogView { it is TextView && it.text.toString() == "The password is incorrect." })
        }
    }
}
