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
import com.google.protobuf.ExtensionRegistryLite
import com.google.protobuf.InvalidProtocolBufferException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import me.brinelin.calisteniapp.wear.PhoneWearListener

/** Rows of data events with named columns ("event_type", "path", "data"), in one window. */
class DataHolder(columns: List<String>, rows: List<List<Any?>>) {
    val columnBundle = Bundle().apply { columns.forEachIndexed { i, name -> putInt(name, i) } }
    val windows = arrayOf(DataWindow(rows))
    val rowCount = rows.size

    /**
     * Always 0, as this holder has one window; Play services' DataHolder finds the window that
     * holds the row.
     */
    fun getWindowIndex(row: Int): Int = 0

    fun checkColumnAndRow(column: String, row: Int) {
        if (!columnBundle.containsKey(column)) throw IllegalArgumentException("No such column: $column")
        if (row < 0 || row >= rowCount) throw IndexOutOfBoundsException("row $row of $rowCount")
    }
}

class DataWindow(private val rows: List<List<Any?>>) {
    fun getString(row: Int, column: Int): String? = rows[row][column] as String?
    fun getInt(row: Int, column: Int): Int = rows[row][column] as Int
    fun getBlob(row: Int, column: Int): ByteArray? = rows[row][column] as ByteArray?
}

class DataEventBuffer(val holder: DataHolder)

class DataBufferIterator(private val events: DataEventBuffer) : Iterator<Any> {
    private var row = 0
    override fun hasNext() = row < events.holder.rowCount
    override fun next(): Any = DataEventRef(events.holder, row++, 0, 0)
}

class DataEventRef(val holder: DataHolder, val row: Int, val count: Int, val kind: Int) {
    fun getType(): Int = holder.windows[holder.getWindowIndex(row)].getInt(row, holder.columnBundle.getInt("event_type"))

    fun ensureValid() = Preconditions.checkState(row >= 0 && row < holder.rowCount)
}

interface DataItemAsset {
    fun getId(): String?
}

interface DataItem {
    fun getData(): ByteArray?
    fun getAssets(): Map<String, DataItemAsset>
    fun getUri(): Uri
}

/** The item of one event, read from the event's row; this stand-in carries no assets. */
class DataItemRef(private val event: DataEventRef) : DataItem {
    override fun getData(): ByteArray? =
        event.holder.windows[event.holder.getWindowIndex(event.row)].getBlob(event.row, event.holder.columnBundle.getInt("data"))

    override fun getAssets(): Map<String, DataItemAsset> = emptyMap()

    override fun getUri(): Uri =
        Uri.parse(event.holder.windows[event.holder.getWindowIndex(event.row)].getString(event.row, event.holder.columnBundle.getInt("path")))

    override fun toString() = "DataItem(${getUri()})"
}

/** A DataMap on the wire: entry count, then each key with a byte array (1) or string (2) value. */
class DataMapMessage(private val entries: List<Entry>) {
    class Entry(private val key: String, private val value: Any) {
        fun key() = key
        fun value() = value
    }

    fun entryList(): List<Entry> = entries

    /**
     * Uses a DataOutputStream layout rather than the protocol-buffer encoding Play services
     * writes, so these bytes only round-trip through this parseFrom.
     */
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
        fun parseFrom(data: ByteArray, registry: ExtensionRegistryLite): DataMapMessage {
            try {
                val input = DataInputStream(ByteArrayInputStream(data))
                return DataMapMessage(List(input.readInt()) {
                    val key = input.readUTF()
                    Entry(key, when (val type = input.readByte().toInt()) {
                        1 -> ByteArray(input.readInt()).also { input.readFully(it) }
                        2 -> input.readUTF()
                        else -> throw InvalidProtocolBufferException("Unknown value type $type")
                    })
                })
            } catch (e: IOException) {
                throw e as? InvalidProtocolBufferException ?: InvalidProtocolBufferException("Truncated DataMap", e)
            }
        }
    }
}

class DataMap {
    val contents = HashMap<String, Any?>()
}

object DataMapDecoder {
    fun putEntry(assets: List<Asset>, map: DataMap, key: String, value: Any) {
        map.contents[key] = value
    }
}

object Preconditions {
    @JvmStatic
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException("null reference")

    @JvmStatic
    fun checkState(state: Boolean) {
        if (!state) throw IllegalStateException()
    }
}

class Channel(val nodeId: String, val path: String)

interface ChannelListener {
    fun onChannelOpened(event: Channel)
    fun onChannelClosed(event: Channel)
    fun onInputClosed(event: Channel)
    fun onOutputClosed(event: Channel)
}

class ListenerEventHandler(val listener: ChannelListener)

class EventDispatcher(val handler: ListenerEventHandler)

class ListenerHandler(val service: PhoneWearListener, looper: Looper?) : Handler(looper!!) {
    fun release(reason: String) = removeCallbacksAndMessages(null)
}

/** What Play services binds to: it hands each changed-data holder to the listener's thread. */
class ListenerBinder(private val service: PhoneWearListener) : Binder() {
    fun onDataItemChanged(holder: DataHolder) {
        service.serviceHandler!!.post { service.handleDataEvents(DataEventBuffer(holder)) }
    }
}
