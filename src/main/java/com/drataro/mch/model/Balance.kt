package com.drataro.mch.model

import io.realm.RealmObject

import java.math.BigDecimal

/** A token balance of the wallet, in the token's smallest unit. */
open class Balance(var symbol: String = "", var balance: String = "0", var decimal: Int = 18) : RealmObject() {
    fun getBalanceForLogic(): String = BigDecimal(balance).movePointLeft(decimal).stripTrailingZeros().toPlainString()
}
