// Stand-in for org.ethereum.geth (no build of it is served for the JVM): the account, address,
// transaction and hash types that the app uses; the crypto is handed on to web3j.
package org.ethereum.geth

import org.web3j.utils.Numeric

/** An account of a keystore file; [url] is the file's path. */
class Account(val address: Address, val url: String)

class Address(val hex: String) {
    override fun toString() = hex
}

class Hash(val hex: String)

/** A signed transaction from its encoded bytes. */
class Transaction(private val encoded: ByteArray) {
    val hash: Hash
        get() = Hash(Numeric.toHexString(org.web3j.crypto.Hash.sha3(encoded)))
}
