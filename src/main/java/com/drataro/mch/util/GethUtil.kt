package com.drataro.mch.util

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import org.ethereum.geth.Account
import org.ethereum.geth.Address
import org.web3j.crypto.Credentials
import org.web3j.crypto.WalletUtils
import org.web3j.utils.Numeric

import java.io.File
import java.io.IOException
import java.util.concurrent.FutureTask

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object GethUtil {
    private fun settings() = UIUtils.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getShowGameTitleBar(): Boolean = settings().getBoolean("show_game_title_bar", true)

    /** The Ethereum node's JSON-RPC address. */
    fun getNodeUrl(): String = settings().getString("node_url", null) ?: "http://localhost:8545"

    /** The account of the first V3 keystore file in the app's files/keystore. */
    fun getCurrentAccount(): Account {
        val file = File(UIUtils.getContext().filesDir, "keystore").listFiles()!!.sorted().first()
        val address = JsonParser.parseString(file.readText()).asJsonObject["address"].asString
        return Account(Address(Numeric.prependHexPrefix(address)), file.path)
    }

    /** Decrypts the account's keystore file; a wrong password throws. */
    fun getCredentials(account: Account, password: String): Credentials {
        return WalletUtils.loadCredentials(password, account.url)
    }

    /** A JSON-RPC call to the node, run on a worker thread that this waits for. */
    fun callNode(method: String, vararg params: Any): JsonElement {
        val body = Gson().toJson(mapOf("jsonrpc" to "2.0", "id" to 1, "method" to method, "params" to params))
        val request = Request.Builder().url(getNodeUrl())
            .post(RequestBody.create(MediaType.get("application/json"), body)).build()
        val task = FutureTask { OkHttpClient().newCall(request).execute().body()!!.string() }
        Thread(task).start()
        val reply = JsonParser.parseString(task.get()).asJsonObject
        reply.getAsJsonObject("error")?.let { throw IOException(it["message"].asString) }
        return reply["result"]
    }
}
