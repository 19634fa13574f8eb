package me.brinelin.calisteniapp.wear.contract

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import unnamed.TypeRef

/**
 * The JSON form of everything the phone and the watch exchange and the wear store keeps.
 */
object WorkoutProtocol {
    private val codec = JsonCodec(Json { ignoreUnknownKeys = true })

    @JvmStatic
    fun json(): JsonCodec = codec

    @JvmStatic
    fun encode(value: Any): ByteArray = codec.encode(value).toByteArray(Charsets.UTF_8)
}

class JsonCodec(private val format: Json) {
    fun decode(json: String, type: TypeRef<*>): Any? =
        format.decodeFromString(serializer(type.type), json)

    fun encode(value: Any): String = format.encodeToString(serializer(value.javaClass), value)
}
