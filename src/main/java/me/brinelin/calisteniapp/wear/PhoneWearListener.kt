/*
 * Receives Wearable data events from the watch and handles health sample batches sent under paths
 * starting with "/workout/health/". onCreate starts a handler thread and creates the handler and
 * the binder, and onBind returns that binder only for Wearable listener actions. handleDataEvents
 * walks the event buffer, decodes each matching item's data map and reads a JSON HealthBatch from
 * its "payload" bytes. It stores the batch in WearStore when the batch's record is known, enqueues
 * the unique "wear-health" WearHealthWorker and launches a ServiceTask for the URI host. onDestroy
 * sets destroyed and stops the handler thread under lock, and the four channel callbacks ignore
 * their events.
 */
package me.brinelin.calisteniapp.wear

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.wearable.Asset
import com.google.protobuf.ExtensionRegistryLite
import com.google.protobuf.InvalidProtocolBufferException
import java.util.ArrayList
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.brinelin.calisteniapp.wear.contract.HealthBatch
import me.brinelin.calisteniapp.wear.contract.WorkoutProtocol
import me.brinelin.calisteniapp.wear.contract.WorkoutState
import unnamed.Channel
import unnamed.ChannelListener
import unnamed.DataBufferIterator
import unnamed.DataEventBuffer
import unnamed.DataEventRef
import unnamed.DataItem
import unnamed.DataItemAsset
import unnamed.DataItemRef
import unnamed.DataMap
import unnamed.DataMapDecoder
import unnamed.DataMapMessage
import unnamed.EventDispatcher
import unnamed.ListenerBinder
import unnamed.ListenerEventHandler
import unnamed.ListenerHandler
import unnamed.Preconditions
import unnamed.ServiceTask
import unnamed.TypeRef
import unnamed.WearStore

class PhoneWearListener : Service(), ChannelListener {

    /**
     * Set in onCreate, then used in debug logs and as the target of bindIntent.
     */
    var componentName: ComponentName? = null
    var listenerBinder: ListenerBinder? = null

    var bindIntent: Intent? = null

    /**
     * Reused if it is already set; otherwise onCreate starts a dedicated HandlerThread for it.
     */
    var looper: Looper? = null
    var serviceHandler: ListenerHandler? = null
    var destroyed: Boolean = false
    /**
     * onDestroy holds this lock while it sets destroyed and shuts down the handler.
     */
    val lock = Object()
    val pendingEvents =
        EventDispatcher(ListenerEventHandler(this))

    override fun onChannelOpened(event: Channel) {
    }

    override fun onChannelClosed(event: Channel) {
    }

    override fun onInputClosed(event: Channel) {
    }

    override fun onOutputClosed(event: Channel) {
    }
    
    /**
     * Any other action is logged at debug level and refused with null, and so is a null intent or
     * a null action, without logging.
     */
    override fun onBind(intent: Intent?): IBinder? {
        if (intent != null) {
            val action = intent.action
            if (action != null) {
                when (action) {
                    "com.google.android.gms.wearable.CAPABILITY_CHANGED", "com.google.android.gms.wearable.REQUEST_RECEIVED", "com.google.android.gms.wearable.MESSAGE_RECEIVED", "com.google.android.gms.wearable.NODE_MIGRATED", "com.google.android.gms.wearable.DATA_CHANGED", "com.google.android.gms.wearable.CHANNEL_EVENT", "com.google.android.gms.wearable.BIND_LISTENER" -> return listenerBinder
                }
                if (Log.isLoggable("WearableLS", Log.DEBUG)) {
                    Log.d("WearableLS", "onBind: Provided bind intent ($intent) is not allowed")
                }
            }
        }
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // javaClass.name is the runtime class, so a subclass gets its own component name.
        componentName = ComponentName(this, javaClass.name)
        if (Log.isLoggable("WearableLS", Log.DEBUG)) {
            Log.d("WearableLS", "onCreate: " + componentName.toString())
        }
        if (looper == null) {
            val handlerThread = HandlerThread("WearableListenerService")
            handlerThread.start()
            looper = handlerThread.looper
        }
        serviceHandler = ListenerHandler(this, looper)
        bindIntent = Intent("com.google.android.gms.wearable.BIND_LISTENER")
            .setComponent(componentName)
        listenerBinder = ListenerBinder(this)
    }

    override fun onDestroy() {
        if (Log.isLoggable("WearableLS", Log.DEBUG)) {
            Log.d("WearableLS", "onDestroy: " + componentName.toString())
        }
        synchronized(lock) {
            destroyed = true
            val serviceHandler = serviceHandler
                ?: throw IllegalStateException(
                    "onDestroy: mServiceHandler not set, did you override onCreate() but forget to call super.onCreate()? component=$componentName"
                )
            // Quitting the looper ends the HandlerThread started in onCreate.
            serviceHandler.getLooper().quit()
            serviceHandler.release("quit")
        }
        super.onDestroy()
    }

    fun handleDataEvents(dataEvents: DataEventBuffer) {
        val iterator = DataBufferIterator(dataEvents)
        while (iterator.hasNext()) {
            val dataEvent = iterator.next() as DataEventRef
            // Only events of type 1 whose URI path starts with "/workout/health/" go on, and all
            // others are skipped.
            if (dataEvent.getType() != 1) continue
            val holder = dataEvent.holder
            val row = dataEvent.row
            Preconditions.checkNotNull(holder)
            // The row must lie inside the holder before its "path" column is read.
            Preconditions.checkState(row >= 0 && row < holder.rowCount)
            val windowIndex = holder.getWindowIndex(row)
            holder.checkColumnAndRow("path", row)
            val path = Uri.parse(holder.windows[windowIndex].getString(row, holder.columnBundle.getInt("path"))).path
            if (path == null || !path.startsWith("/workout/health/")) continue

            // A new DataEventRef over the same holder row, fixed to type 1, backs the DataItem
            // read below.
            val frozenEvent = DataEventRef(dataEvent.holder, dataEvent.row, dataEvent.count, 1)
            frozenEvent.ensureValid()
            val dataItem: DataItem = DataItemRef(frozenEvent)
            val data = dataItem.getData()
            // An item that has assets but no data cannot be decoded, and the exception ends the
            // whole loop, so later events in the buffer are not handled.
            if (data == null && !dataItem.getAssets().isEmpty()) {
                throw IllegalArgumentException("Cannot create DataMapItem from a DataItem  that wasn't made with DataMapItem.")
            }
            val parsedMap: DataMap = if (data == null) {
                DataMap()
            } else {
                try {
                    val assets = ArrayList<Asset>()
                    // Assets are looked up under the keys "0", "1" and onward in order, and each
                    // one that is missing aborts decoding. Each becomes an Asset carrying only its
                    // id, and the list is passed to DataMapDecoder with every entry.
                    val size = dataItem.getAssets().size
                    for (i in 0 until size) {
                        val dataItemAsset =
                            dataItem.getAssets()[i.toString()]
                                ?: throw IllegalStateException(
                                    "Cannot find DataItemAsset referenced in data at $i for $dataItem"
                                )
                        val id = dataItemAsset.getId()
                        Preconditions.checkNotNull(id)
                        assets.add(Asset(null, id, null, null))
                    }
                    val dataMap = DataMapMessage.parseFrom(
                        data, ExtensionRegistryLite.getEmptyRegistry()
                    )
                    val map = DataMap()
                    for (entry in dataMap.entryList()) {
                        DataMapDecoder.putEntry(assets, map, entry.key(), entry.value())
                    }
                    map
                } catch (e: Exception) {
                    // Only protobuf parse errors and NullPointerExceptions are logged with the
                    // Base64 data and wrapped in IllegalStateException, while any other exception
                    // is rethrown as it is; either way handleDataEvents stops.
                    if (e !is InvalidProtocolBufferException && e !is NullPointerException) throw e
                    val encoded = Base64.encodeToString(data, Base64.DEFAULT)
                    Log.w("DataItem", "Unable to parse datamap from dataItem. uri=${dataItem.getUri()}, data=$encoded")
                    throw IllegalStateException("Unable to parse datamap from dataItem.  uri=${dataItem.getUri()}", e)
                }
            }
            val raw = parsedMap.contents["payload"]
            // A payload that is not a byte array is logged and treated like a missing one, which
            // skips the event.
            val payload: ByteArray? = if (raw != null) {
                try {
                    raw as ByteArray
                } catch (e: ClassCastException) {
                    Log.w(
                        "DataMap",
                        "Key payload expected byte[] but value was a ${raw.javaClass.name}.  The default value <null> was returned."
                    )
                    Log.w("DataMap", "Attempt to cast generated internal exception:", e)
                    null
                }
            } else {
                null
            }
            if (payload == null) continue

            // The payload is UTF-8 JSON, and any decode failure yields null and skips the event.
            val json = String(payload, Charsets.UTF_8)
            val batch = (try {
                WorkoutProtocol.json().decode(json, TypeRef(HealthBatch::class.java))
            } catch (e: Exception) {
                null
            }) as HealthBatch?
            if (batch == null || batch.batchId.isBlank() || batch.recordId.isBlank() || batch.samples.size > 1000) continue
            val prefs = WearStore(this, 2)
            // A "terminal:<recordId>" entry records how a finished record ended.
            val closedRecord = prefs.read(
                WorkoutState::class.java,
                "terminal:${batch.recordId}"
            )
            // Batches are stored only for the active record, a finished one or one with a queued job.
            val isPlanned = prefs.activeWorkout().information.healthContext?.recordId == batch.recordId || closedRecord != null ||
                prefs.keysWithPrefix("job:").any { key ->
                    prefs.read(
                        HealthJob::class.java,
                        key
                    )?.context?.recordId == batch.recordId
                }
            // Storage is tried only for a known record that did not end with "endAndDiscard", and
            // batches that fail this test skip storage and reach the enqueue below.
            if (isPlanned && closedRecord?.state != "endAndDiscard") {
                // Pruning, the duplicate check, the size total and the save all run under
                // WearStore.lock, so concurrent callers measure against the same stored set.
                val stored = synchronized(WearStore.lock) {
                    WearStore.prune(prefs)
                    val key = "batch:${batch.recordId}:${batch.batchId}"
                    // A batch id that is already stored counts as stored, so a resent batch is not
                    // saved twice but still schedules work.
                    if ((prefs.backing as SharedPreferences).contains(key)) {
                        true
                    } else {
                        val length = WorkoutProtocol.encode(batch).size
                        // Example: stored batches of 4,000,000 bytes plus a new 200,000-byte batch
                        // give 4,200,000, which is over 4,194,304, so the batch is not saved.
                        var total = 0
                        for (storedKey in prefs.keysWithPrefix("batch:")) {
                            val storedJson = (prefs.backing as SharedPreferences).getString(storedKey, "")!!
                            total += storedJson.toByteArray(Charsets.UTF_8).size
                        }
                        // All stored batches together stay within 4 MiB.
                        if (total + length > 4194304) false else prefs.saveBatch(batch, key)
                    }
                }
                // When the store is full or saveBatch returns false, this event gets no worker and
                // no ServiceTask.
                if (!stored) continue
            }
            // APPEND_OR_REPLACE chains onto pending "wear-health" work, or starts a new chain if
            // the existing one failed or was cancelled.
            WorkManager.getInstance(this).enqueueUniqueWork(
                "wear-health",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.Builder(
                    WearHealthWorker::class.java
                ).build()
            )
            val eventHolder = dataEvent.holder
            val eventRow = dataEvent.row
            Preconditions.checkNotNull(eventHolder)
            Preconditions.checkState(eventRow >= 0 && eventRow < eventHolder.rowCount)
            val eventWindow = eventHolder.getWindowIndex(eventRow)
            eventHolder.checkColumnAndRow("path", eventRow)
            // The path column is read again for its host, and an event without a host is skipped
            // after the worker has already been enqueued.
            val host = Uri.parse(eventHolder.windows[eventWindow].getString(eventRow, eventHolder.columnBundle.getInt("path"))).host ?: continue
            // Each task runs in a new Default-dispatcher scope that the service does not keep.
            CoroutineScope(Dispatchers.Default).launch(
                block = ServiceTask(this, host, batch, null, 15)
            )
        }
    }

}
