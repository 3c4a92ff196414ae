// Stand-in for io.realm, whose served build is native code for Android devices only:
// each class's objects are kept as JSON in a file of the app's (files/default.realm/<class>.json).
package io.realm

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File

/**
 * Keeps each class's objects as one JSON list file, rewritten whole on insert and reread per
 * query.
 */
abstract class RealmObject

class Realm private constructor() {
    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(load(clazz))

    /**
     * No rollback here, unlike Realm: writes stay if the block throws.
     */
    fun executeTransaction(transaction: Transaction) {
        transaction.execute(this)
    }

    fun insert(obj: RealmObject) {
        val file = file(obj.javaClass)
        file.parentFile!!.mkdirs()
        file.writeText(Gson().toJson(load(obj.javaClass) + obj))
    }

    fun close() {
    }

    companion object {
        private lateinit var dir: File

        fun init(context: Context) {
            dir = File(context.filesDir, "default.realm")
        }

        fun getDefaultInstance() = Realm()

        private fun file(clazz: Class<*>) = File(dir, "${clazz.name}.json")

        private fun <E> load(clazz: Class<E>): List<E> {
            val file = file(clazz)
            if (!file.exists()) {
                return emptyList()
            }
            return Gson().fromJson(file.readText(), TypeToken.getParameterized(List::class.java, clazz).type)
        }
    }
}

class RealmQuery<E>(private var results: List<E>) {
    fun equalTo(fieldName: String, value: String): RealmQuery<E> {
        results = results.filter { item ->
            item!!.javaClass.getDeclaredField(fieldName).apply { isAccessible = true }.get(item) == value
        }
        return this
    }

    fun findFirst(): E? = results.firstOrNull()
}
