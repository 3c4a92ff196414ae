/*
 * Checks the wallet bridge end to end. Before each test a fresh keystore protected by "secret" is
 * written. Each test calls the page's trust interface and reads the JavaScript that the fragment
 * evaluates back into the page. Signatures are checked by recovering the signer's address from the
 * returned bytes. Transaction tests store an ETH balance in Realm, point the node URL at the
 * MockWebServer, run SendActivity from the intent that the fragment starts, and then hand its
 * result back to the activity, which publishes it.
 */
package com.drataro.mch

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.drataro.mch.model.Balance
import com.drataro.mch.network.DappToJs
import com.drataro.mch.ui.activity.SendActivity

import io.realm.Realm

import okhttp3.mockwebserver.MockResponse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.crypto.TransactionDecoder
import org.web3j.crypto.WalletUtils
import org.web3j.utils.Numeric

import java.io.File
import java.math.BigInteger

class WalletTest : AppTest() {
    private lateinit var address: String
    /**
     * This is the object that the fragment registered as the page's "trust" interface.
     */
    private val trust get() = shadowWebView.getJavascriptInterface("trust") as DappToJs

    @Before
    fun keystore() {
        val dir = File(activity.filesDir, "keystore").apply { mkdirs() }
        // The light wallet file uses cheap scrypt parameters, and loading it back gives the 0x
        // address that every test expects to recover.
        address = WalletUtils.loadCredentials("secret", File(dir, WalletUtils.generateLightNewWalletFile("secret", dir))).address
    }

    /**
     * Searches depth first and returns the first view in the tree that matches, or null.
     */
    private fun View.find(predicate: (View) -> Boolean): View? = if (predicate(this)) this else
        (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(predicate) } }

    /**
     * Searches the view tree of the most recently shown dialog.
     */
    private fun dialogView(predicate: (View) -> Boolean) = ShadowDialog.getLatestDialog().window!!.decorView.find(predicate)

    /**
     * Dialog buttons are found by their label text.
     */
    private fun click(text: String) = dialogView { it is TextView && it.text.toString() == text }!!.performClick()

    /** Sends the page's request, confirms it and answers the password dialog; returns what the page got. */
    private fun sign(method: String, params: String, password: String = "secret"): String? {
        // The first OK accepts the request dialog.
        trust.postMessage(method, 2, params)
        click("OK")
        (dialogView { it is EditText } as EditText).setText(password)
        // The second OK submits the password.
        click("OK")
        // The result is null when nothing was evaluated, as happens after a wrong password.
        return shadowWebView.lastEvaluatedJavascript
    }

    private fun signer(page: String?, hash: ByteArray): String {
        // The reply is 65 bytes laid out as r (0 to 31), s (32 to 63) and v (64).
        val signature = Numeric.hexStringToByteArray(Regex("onSignSuccessful\\(2, '(0x\\w+)'\\)").find(page!!)!!.groupValues[1])
        val data = Sign.SignatureData(signature[64], signature.copyOfRange(0, 32), signature.copyOfRange(32, 64))
        // The public key is recovered from the hash and the signature, and its address must equal
        // the keystore's address.
        return Numeric.prependHexPrefix(Keys.getAddress(Sign.signedMessageHashToKey(hash, data)))
    }

    @Test
    fun pageAsksForAccount() {
        trust.postMessage("eth_requestAccounts", 1, "")
        // Accounts are answered at once with no dialog, as a one-element array.
        assertEquals("onSignSuccessful(1, ['$address'])", shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun personalSign() {
        val message = "Hello".toByteArray()
        val page = sign("personal_sign", Numeric.toHexString(message))
        // personal_sign signs the message with the Ethereum message prefix, so recovery uses the
        // prefixed hash.
        assertEquals(address, signer(page, Sign.getEthereumMessageHash(message)))
    }

    @Test
    fun ethSignAndTypedDataRecover() {
        val hash = Hash.sha3("game".toByteArray())
        // eth_sign signs the 32 bytes as given with no prefix, so the same hash recovers the
        // signer.
        assertEquals(address, signer(sign("eth_sign", Numeric.toHexString(hash)), hash))
        val typedData = """{"types":{"EIP712Domain":[{"name":"name","type":"string"}],"Mail":[{"name":"text","type":"string"}]},
            "primaryType":"Mail","domain":{"name":"Game"},"message":{"text":"hi"}}"""
        val page = sign("eth_signTypedData_v4", typedData)
        // Typed data is recovered against its EIP-712 structured-data hash.
        assertEquals(address, signer(page, StructuredDataEncoder(typedData).hashStructuredData()))
    }

    @Test
    fun cancelGivesSignError() {
        trust.postMessage("personal_sign", 2, "0x00")
        // Cancelling the request dialog answers the page with the error "cancel" under the same
        // id.
        click("Cancel")
        assertEquals("onSignError(2, 'cancel')", shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun emptyOrWrongPasswordShowsPasswordIncorrect() {
        for (password in listOf("", "wrong")) {
            // Both an empty and a wrong password leave the page without an answer and show the
            // password-incorrect message.
            assertNull(sign("personal_sign", "0x00", password))
            assertNotNull(dialogView { it is TextView && it.text.toString() == "The password is incorrect." })
        }
    }

    private val recipient = "0x00000000000000000000000000000000000000aa"

    /** The page's transaction, signed in SendActivity with the password: the intent that started it and its result. */
    private fun sendTransaction(): Pair<android.content.Intent, android.content.Intent> {
        // 2000000000000000000 wei with the default 18 decimals gives the total_balance "2" checked
        // below.
        Realm.getDefaultInstance().executeTransaction { it.insert(Balance("ETH", "2000000000000000000")) }
        activity.getSharedPreferences("settings", 0).edit().putString("node_url", server.url("/").toString()).commit()
        // Because nonce, gas and gas price are given, the only node call while signing is
        // eth_chainId. The value 0x2386f26fc10000 is 10^16 wei.
        trust.postMessage("eth_sendTransaction", 3, """{"to":"$recipient","value":"0x2386f26fc10000","gas":"0x5208","gasPrice":"0x1","nonce":"0x0"}""")
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("2", intent.getStringExtra("total_balance"))
        // SendActivity is run directly from the intent that the fragment tried to start.
        val send = Robolectric.buildActivity(SendActivity::class.java, intent).setup().get()
        // The chain-id reply is 0x539, which makes the signed chain id 1337.
        server.enqueue(MockResponse().setBody("""{"jsonrpc":"2.0","id":1,"result":"0x539"}"""))
        send.findViewById<EditText>(R.id.et_password)!!.setText("secret")
        send.findViewById<View>(R.id.btn_confirm)!!.performClick()
        assertEquals(200, shadowOf(send).resultCode)
        return intent to shadowOf(send).resultIntent
    }

    @Test
    fun sendAndPublishTransaction() {
        val (intent, result) = sendTransaction()
        val signed = result.getStringExtra("messageParams")!!
        val transaction = TransactionDecoder.decode(signed) as SignedRawTransaction
        assertEquals(recipient, transaction.to)
        assertEquals(BigInteger.TEN.pow(16), transaction.value)
        assertEquals(address, transaction.from)
        assertEquals(1337L, transaction.chainId)

        // Consumes the eth_chainId request so that the next request taken is the publish.
        server.takeRequest()
        server.enqueue(MockResponse().setBody("""{"jsonrpc":"2.0","id":1,"result":"${Hash.sha3(signed)}"}"""))
        // Handing the result back to the activity makes it send eth_sendRawTransaction.
        shadowOf(activity).receiveResult(intent, 200, result)
        assertTrue(server.takeRequest().body.readUtf8().contains("\"eth_sendRawTransaction\",\"params\":[\"$signed\"]"))
        // The page receives the transaction hash that the node returned.
        assertEquals("onSignSuccessful(3, '${Hash.sha3(signed)}')", shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun nodeErrorGivesSignError() {
        val (intent, result) = sendTransaction()
        // The node's error message reaches the page as the sign error, and the failure is logged
        // as a DappsTransferFail event.
        server.enqueue(MockResponse().setBody("""{"jsonrpc":"2.0","id":1,"error":{"code":-32000,"message":"nonce too low"}}"""))
        shadowOf(activity).receiveResult(intent, 200, result)
        assertEquals("onSignError(3, 'nonce too low')", shadowWebView.lastEvaluatedJavascript)
        assertTrue(ShadowLog.getLogsForTag("CustomEvent").any { it.msg.startsWith("DappsTransferFail") })
    }

    @Test
    fun cancelledTransactionGivesSignError() {
        // Any ETH balance row lets the send screen open.
        Realm.getDefaultInstance().executeTransaction { it.insert(Balance("ETH", "1")) }
        trust.postMessage("eth_sendTransaction", 3, """{"to":"$recipient"}""")
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val send = Robolectric.buildActivity(SendActivity::class.java, intent).setup().get()
        // Back cancels, and the cancel result is then passed to the activity as the system would
        // deliver it.
        send.onBackPressed()
        shadowOf(activity).receiveResult(intent, shadowOf(send).resultCode, shadowOf(send).resultIntent)
        assertEquals("onSignError(3, 'cancel')", shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun noEthBalanceOpensNothing() {
        // With no ETH balance stored, no send screen is started.
        trust.postMessage("eth_sendTransaction", 3, "{}")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
