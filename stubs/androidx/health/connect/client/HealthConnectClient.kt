// Stand-in for Health Connect (a system app, not here): inserted records are kept in memory.
package androidx.health.connect.client

import android.content.Context

class HealthConnectClient private constructor() {
    val records = mutableListOf<Any>()

    suspend fun insertRecords(records: List<Any>): List<String> = synchronized(this.records) {
        this.records.addAll(records)
        List(records.size) { (this.records.size - records.size + it).toString() }
    }

    companion object {
        private val instance = HealthConnectClient()

        fun getOrCreate(context: Context): HealthConnectClient = instance
    }
}
