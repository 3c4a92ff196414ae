/*
 * Looks up stored balances by symbol in Realm's default instance. Each getInstance call opens a
 * new helper with its own Realm, which destroy must close.
 */
package com.drataro.mch.util

import com.drataro.mch.model.Balance

import io.realm.Realm

class RealmHelper private constructor() {
    private val realm = Realm.getDefaultInstance()

    fun findBalanceBySymbol(symbol: String): Balance? {
        // The result is null when no balance has that symbol.
        return realm.where(Balance::class.java).equalTo("symbol", symbol).findFirst()
    }

    fun destroy() {
        realm.close()
    }

    companion object {
        fun getInstance() = RealmHelper()
    }
}
