/*
 * Stand-in for the Wearable Data Layer of Google Play services (com.google.android.gms.wearable).
 * The real clients only work through Google Play services and a paired phone, neither of which
 * exists here. This keeps one in-process data layer per application with the members the watch app
 * calls: data items stored by path and told to data listeners on the main thread, connected nodes,
 * and messages kept per node; plus the phone's side, for tests. Tasks come from play-services-tasks.
 */
package com.google.android.gms.wearable

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Closeable
import java.util.WeakHashMap

object Wearable {
    private val layers = WeakHashMap<Context, DataLayer>()

    fun getDataClient(context: Context): DataClient = DataClient(layer(context))

    fun getMessageClient(context: Context): MessageClient = MessageClient(layer(context))

    fun getNodeClient(context: Context): NodeClient = NodeClient(layer(context))

    /** The phone's side: its node becomes connected to the watch. */
    fun connectPhone(context: Context, nodeId: String) {
        layer(context).nodes.getOrPut(nodeId) { mutableListOf() }
    }

    /** The phone's side: its node is no longer connected; what was sent to it is forgotten. */
    fun dropPhone(context: Context, nodeId: String) {
        layer(context).nodes.remove(nodeId)
    }

    /** The phone's side: the messages the watch sent to this node. */
    fun messagesSentTo(context: Context, nodeId: String): List<MessageEvent> =
        layer(context).nodes[nodeId].orEmpty().toList()

    /** The phone's side: a message from its node to every added message listener. */
    fun sendFromPhone(context: Context, nodeId: String, path: String, data: ByteArray) {
        val layer = layer(context)
        layer.onMainThread {
            layer.messageListeners.toList().forEach { it.onMessageReceived(MessageEvent(path, data, nodeId)) }
        }
    }

    private fun layer(context: Context): DataLayer =
        synchronized(layers) { layers.getOrPut(context.applicationContext) { DataLayer() } }
}

internal class DataLayer {
    val localNodeId = "watch"
    val items = LinkedHashMap<String, DataItem>()
    val dataListeners = LinkedHashSet<DataClient.OnDataChangedListener>()
    val messageListeners = LinkedHashSet<MessageClient.OnMessageReceivedListener>()
    val nodes = LinkedHashMap<String, MutableList<MessageEvent>>()
    private val mainThread = Handler(Looper.getMainLooper())

    fun onMainThread(block: () -> Unit) {
        mainThread.post(block)
    }
}

class DataClient internal constructor(private val layer: DataLayer) {
    fun interface OnDataChangedListener {
        fun onDataChanged(dataEvents: DataEventBuffer)
    }

    fun addListener(listener: OnDataChangedListener): Task<Void> {
        layer.dataListeners += listener
        return Tasks.forResult(null)
    }

    fun removeListener(listener: OnDataChangedListener): Task<Boolean> =
        Tasks.forResult(layer.dataListeners.remove(listener))

    /** Stores the item under its path, replacing any earlier one, and tells every data listener. */
    fun putDataItem(request: PutDataRequest): Task<DataItem> {
        // Every item's URI names the watch node, even items written as the phone. The real data
        // layer puts the writing node's id there.
        val uri = Uri.Builder().scheme("wear").authority(layer.localNodeId).path(request.path).build()
        val item = DataItem(uri, request.dataMap)
        layer.items[request.path] = item
        layer.onMainThread {
            layer.dataListeners.toList().forEach {
                it.onDataChanged(DataEventBuffer(listOf(DataEvent(DataEvent.TYPE_CHANGED, item))))
            }
        }
        return Tasks.forResult(item)
    }

    val dataItems: Task<DataItemBuffer>
        get() = Tasks.forResult(DataItemBuffer(layer.items.values.toList()))
}

class MessageClient internal constructor(private val layer: DataLayer) {
    fun interface OnMessageReceivedListener {
        fun onMessageReceived(messageEvent: MessageEvent)
    }

    fun addListener(listener: OnMessageReceivedListener): Task<Void> {
        layer.messageListeners += listener
        return Tasks.forResult(null)
    }

    fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> =
        Tasks.forResult(layer.messageListeners.remove(listener))

    /** Succeeds only for a connected node, which keeps the message. */
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
        val inbox = layer.nodes[nodeId]
            ?: return Tasks.forException(IllegalStateException("Node $nodeId is not connected"))
        inbox += MessageEvent(path, data, layer.localNodeId)
        return Tasks.forResult(inbox.size)
    }
}

class NodeClient internal constructor(private val layer: DataLayer) {
    val connectedNodes: Task<List<Node>>
        get() = Tasks.forResult(layer.nodes.keys.map(::Node))
}

class Node(val id: String)

class MessageEvent(val path: String, val data: ByteArray, val sourceNodeId: String)

class DataItem internal constructor(val uri: Uri, internal val dataMap: DataMap)

class DataEvent(val type: Int, val dataItem: DataItem) {
    companion object {
        const val TYPE_CHANGED = 1
    }
}

class DataEventBuffer(events: List<DataEvent>) : Iterable<DataEvent> by events

class DataItemBuffer(items: List<DataItem>) : Iterable<DataItem> by items, Closeable {
    override fun close() {}
}

class DataMapItem private constructor(val dataMap: DataMap) {
    companion object {
        fun fromDataItem(dataItem: DataItem): DataMapItem = DataMapItem(dataItem.dataMap)
    }
}

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest(): PutDataRequest = PutDataRequest(path, dataMap.copy())

    companion object {
        fun create(path: String): PutDataMapRequest = PutDataMapRequest(path)
    }
}

/** Every item is delivered at once here, so urgency changes nothing. */
class PutDataRequest internal constructor(internal val path: String, internal val dataMap: DataMap) {
    fun setUrgent(): PutDataRequest = this
}

class Asset private constructor(val data: ByteArray) {
    companion object {
        fun createFromBytes(assetData: ByteArray): Asset = Asset(assetData.copyOf())
    }
}

/** Typed values; a missing key, or one of another type, gives the getter's default. */
class DataMap {
    private val values = HashMap<String, Any>()

    internal fun copy(): DataMap = DataMap().also { it.values.putAll(values) }

    private inline fun <reified T> value(key: String): T? = values[key] as? T

    fun putLong(key: String, value: Long) = values.set(key, value)
    fun putInt(key: String, value: Int) = values.set(key, value)
    fun putBoolean(key: String, value: Boolean) = values.set(key, value)
    fun putDouble(key: String, value: Double) = values.set(key, value)
    fun putString(key: String, value: String) = values.set(key, value)
    fun putLongArray(key: String, value: LongArray) = values.set(key, value.copyOf())
    fun putIntegerArrayList(key: String, value: ArrayList<Int>) = values.set(key, ArrayList(value))
    fun putAsset(key: String, value: Asset) = values.set(key, value)

    fun getLong(key: String, defaultValue: Long = 0L): Long = value(key) ?: defaultValue
    fun getInt(key: String, defaultValue: Int = 0): Int = value(key) ?: defaultValue
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = value(key) ?: defaultValue
    fun getDouble(key: String, defaultValue: Double = 0.0): Double = value(key) ?: defaultValue
    fun getString(key: String, defaultValue: String): String = value(key) ?: defaultValue
    fun getIntegerArrayList(key: String): ArrayList<Int>? = value<ArrayList<Int>>(key)?.let(::ArrayList)
}
