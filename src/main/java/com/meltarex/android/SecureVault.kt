package com.meltarex.android

import android.content.Context

/**
 * The app's private records, in its private SharedPreferences; res/xml/data_extraction_rules.xml
 * keeps them out of backup and device transfer.
 */
class SecureVault(context: Context) {
    enum class Record { AUTHORIZATION, SESSION, REVOCATION, SUBMISSION }

    private val store = context.getSharedPreferences("secure_vault", Context.MODE_PRIVATE)

    fun read(record: Record): String? = store.getString(record.name, null)
    fun put(record: Record, value: String) = store.edit().putString(record.name, value).commit()
    fun clear(record: Record) = store.edit().remove(record.name).commit()

    /** Clears every record but REVOCATION, which a sign-out still has to send. */
    fun clearPrivate() = store.edit().apply { Record.entries.filter { it != Record.REVOCATION }.forEach { remove(it.name) } }.commit()
}
