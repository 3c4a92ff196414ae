/*
 * Confirms a page's eth_sendTransaction. It reads the request as DappMethod JSON from the
 * launching intent and shows the token, balance, recipient and amount. On confirm it decrypts the
 * keystore with the typed password and signs the transaction, filling a missing nonce, gas or gas
 * price from the node. The signed hex goes back with result code 200 and the request id; cancel
 * and back both return RESULT_CANCELED with the error "cancel".
 */
package com.drataro.mch.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.drataro.mch.R
import com.drataro.mch.ui.base.BaseActivity
import com.drataro.mch.util.DappMethod
import com.drataro.mch.util.GethUtil
import com.drataro.mch.util.UIUtils

import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

import java.math.BigDecimal

/** Shows the page's transaction; with the password it returns it signed (result code 200) for publishing. */
class SendActivity : BaseActivity<Any, Any>() {
    @BindView(R.id.tv_token)
    internal lateinit var tvToken: TextView
    @BindView(R.id.tv_balance)
    internal lateinit var tvBalance: TextView
    @BindView(R.id.tv_to)
    internal lateinit var tvTo: TextView
    @BindView(R.id.tv_amount)
    internal lateinit var tvAmount: TextView
    @BindView(R.id.et_password)
    internal lateinit var etPassword: EditText
    @BindView(R.id.btn_confirm)
    internal lateinit var btnConfirm: Button
    @BindView(R.id.btn_cancel)
    internal lateinit var btnCancel: Button

    private lateinit var dappMethod: DappMethod
    private lateinit var transaction: Map<String, String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send)
        ButterKnife.bind(this)
        // The "dapp_method" extra is a whole DappMethod serialized by Gson, and its messageParams
        // hold the page's transaction object.
        dappMethod = Gson().fromJson(intent.getStringExtra("dapp_method"), DappMethod::class.java)
        // Every field is kept as a string, so quantities stay as the page's 0x hex until they are
        // parsed.
        transaction = Gson().fromJson(dappMethod.messageParams, object : TypeToken<Map<String, String>>() {}.type)
        val symbol = intent.getStringExtra("symbol")
        val decimal = intent.getIntExtra("decimal", 18)
        tvToken.text = getString(R.string.send_token, intent.getStringExtra("name"), symbol)
        tvBalance.text = getString(R.string.send_balance, intent.getStringExtra("total_balance"), symbol)
        tvTo.text = getString(R.string.send_to, transaction["to"])
        // The wei value is scaled by the token's decimals, for example 0x2386f26fc10000 = 10^16,
        // which moved 18 places becomes "0.01". A missing value shows 0.
        val amount = BigDecimal(Numeric.toBigInt(transaction["value"] ?: "0x0")).movePointLeft(decimal).stripTrailingZeros().toPlainString()
        tvAmount.text = getString(R.string.send_amount, amount, symbol)
        btnConfirm.setOnClickListener {
            try {
                // Surrounding spaces are trimmed from the password before the keystore is
                // decrypted.
                val signed = signTransaction(etPassword.text.toString().trim())
                setResult(200, Intent().putExtra("id", dappMethod.messageId).putExtra("messageParams", signed))
                finish()
            } catch (e: Exception) {
                UIUtils.showPasswordIncorrectDialog(this)
            }
        }
        btnCancel.setOnClickListener {
            cancel()
        }
    }

    /** Signs by EIP-155 with the page's nonce, gas and gas price where it gives them, else the node's. */
    private fun signTransaction(password: String): String {
        // Decrypting the keystore comes first, so a wrong password throws before any node call is
        // made.
        val credentials = GethUtil.getCredentials(GethUtil.getCurrentAccount(), password)
        // "pending" counts queued transactions too, so the nonce follows any that are not yet
        // mined.
        val nonce = transaction["nonce"] ?: GethUtil.callNode("eth_getTransactionCount", credentials.address, "pending").asString
        val gasPrice = transaction["gasPrice"] ?: GethUtil.callNode("eth_gasPrice").asString
        // The whole transaction map is sent as the eth_estimateGas parameter.
        val gas = transaction["gas"] ?: GethUtil.callNode("eth_estimateGas", transaction).asString
        // The node returns the chain id as hex, for example 0x539, which becomes 1337.
        val chainId = Numeric.toBigInt(GethUtil.callNode("eth_chainId").asString).toLong()
        val rawTransaction = RawTransaction.createTransaction(
            Numeric.toBigInt(nonce), Numeric.toBigInt(gasPrice), Numeric.toBigInt(gas),
            transaction["to"], Numeric.toBigInt(transaction["value"] ?: "0x0"), transaction["data"] ?: ""
        )
        // Signing with the chain id gives an EIP-155 signature, so the transaction is valid only
        // on that chain.
        return Numeric.toHexString(TransactionEncoder.signMessage(rawTransaction, chainId, credentials))
    }

    private fun cancel() {
        // The request id is returned even on cancel so that the caller can match the reply to the
        // page's request.
        setResult(RESULT_CANCELED, Intent().putExtra("id", dappMethod.messageId).putExtra("error", "cancel"))
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes through the same path as cancel, so the caller always receives a result
        // carrying the id.
        cancel()
    }
}
