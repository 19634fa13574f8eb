// Stand-in for the Play services wearable layer that PhoneWearListener inlines (data holder, data
// events, data items, the DataMap wire form, the listener's binder and handler). The watch and
// Play services are not here: the host hands a DataHolder of events to ListenerBinder.
package unnamed

import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.wearable.Asset
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import me.brinelin.calisteniapp.wear.PhoneWearListener

/** Rows of data events with named columns ("event_type", "path", "data"), in one window. */
class DataHolder(columns: List<String>, rows: List<List<Any?>>) {
    val c = Bundle().apply { columns.forEachIndexed { i, name -> putInt(name, i) } }
    val d = arrayOf(DataWindow(rows))
    val h = rows.size

    fun k0(row: Int): Int = 0

    fun m0(row: Int, column: String) {
        if (!c.containsKey(column)) throw IllegalArgumentException("No such column: $column")
        if (row < 0 || row >= h) throw IndexOutOfBoundsException("row $row of $h")
    }
}

class DataWindow(private val rows: List<List<Any?>>) {
    fun getString(row: Int, column: Int): String? = rows[row][column] as String?
    fun getInt(row: Int, column: Int): Int = rows[row][column] as Int
    fun getBlob(row: Int, column: Int): ByteArray? = rows[row][column] as ByteArray?
}

class DataEventList(val holder: DataHolder)

class DataEventIterator(private val events: DataEventList) : Iterator<Any> {
    private var row = 0
    override fun hasNext() = row < events.holder.h
    override fun next(): Any = DataEventRef(events.holder, row++, 0, 0)
}

class DataEventRef(val holder: DataHolder, val row: Int, val count: Int, val kind: Int) {
    fun eventType(): Int = holder.d[holder.k0(row)].getInt(row, holder.c.getInt("event_type"))

    fun ensureValid() = Checks.checkState(row >= 0 && row < holder.h)
}

interface ItemAsset {
    fun getId(): String?
}

interface DataItemView {
    fun getData(): ByteArray?
    fun assetMap(): Map<String, ItemAsset>
    fun itemUri(): Uri
}

/** The item of one event; this stand-in carries no assets. */
class FrozenDataItem(private val event: DataEventRef) : DataItemView {
    override fun getData(): ByteArray? =
        event.holder.d[event.holder.k0(event.row)].getBlob(event.row, event.holder.c.getInt("data"))

    override fun assetMap(): Map<String, ItemAsset> = emptyMap()

    override fun itemUri(): Uri =
        Uri.parse(event.holder.d[event.holder.k0(event.row)].getString(event.row, event.holder.c.getInt("path")))

    override fun toString() = "DataItem(${itemUri()})"
}

class ProtoRegistry {
    companion object {
        @JvmField val EMPTY = ProtoRegistry()
    }
}

class ProtoParseException(message: String, cause: Throwable? = null) : IOException(message, cause)

/** A DataMap on the wire: entry count, then each key with a byte array (1) or string (2) value. */
class DataMapMessage(private val entries: List<Entry>) {
    class Entry(private val key: String, private val value: Any) {
        fun key() = key
        fun value() = value
    }

    fun entryList(): List<Entry> = entries

    fun toByteArray(): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        out.writeInt(entries.size)
        for (entry in entries) {
            out.writeUTF(entry.key())
            when (val value = entry.value()) {
                is ByteArray -> { out.writeByte(1); out.writeInt(value.size); out.write(value) }
                else -> { out.writeByte(2); out.writeUTF(value.toString()) }
            }
        }
        return bytes.toByteArray()
    }

    companion object {
        fun parseFrom(data: ByteArray, registry: ProtoRegistry): DataMapMessage {
            try {
                val input = DataInputStream(ByteArrayInputStream(data))
                return DataMapMessage(List(input.readInt()) {
                    val key = input.readUTF()
                    Entry(key, when (val type = input.readByte().toInt()) {
                        1 -> ByteArray(input.readInt()).also { input.readFully(it) }
                        2 -> input.readUTF()
                        else -> throw ProtoParseException("Unknown value type $type")
                    })
                })
            } catch (e: IOException) {
                throw e as? ProtoParseException ?: ProtoParseException("Truncated DataMap", e)
            }
        }
    }
}

class DataMapValues {
    val contents = HashMap<String, Any?>()
}

object DataMapDecoder {
    fun putEntry(assets: List<Asset>, map: DataMapValues, key: String, value: Any) {
        map.contents[key] = value
    }
}

object Checks {
    @JvmStatic
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException("null reference")

    @JvmStatic
    fun checkState(state: Boolean) {
        if (!state) throw IllegalStateException()
    }
}

class WearChannel(val nodeId: String, val path: String)

interface WearChannelListener {
    fun onChannelOpened(event: WearChannel)
    fun onChannelClosed(event: WearChannel)
    fun onInputClosed(event: WearChannel)
    fun onOutputClosed(event: WearChannel)
}

class ListenerEventHandler(val listener: WearChannelListener)

class EventDispatcher(val handler: ListenerEventHandler)

class ListenerHandler(val service: PhoneWearListener, looper: Looper?) : Handler(looper!!) {
    fun release(reason: String) = removeCallbacksAndMessages(null)
}

/** What Play services binds to: it hands each changed-data holder to the listener's thread. */
class ListenerBinder(private val service: PhoneWearListener) : Binder() {
    fun onDataItemChanged(holder: DataHolder) {
        service.serviceHandler!!.post { service.handleDataEvents(DataEventList(holder)) }
    }
}
