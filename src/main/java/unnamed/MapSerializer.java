/*
 * Provides one shared serializer for maps keyed by MapKey with values handled by ValueSerializer,
 * and reads maps through that delegate.
 */
package unnamed;

import java.util.Map;

public final class MapSerializer implements SerializerFactory {
    public static final MapSerializer INSTANCE = new MapSerializer();
    public static final KSerializerRef serializer;
    public static final DescriptorRef descriptor;

    static {
        // Must run before descriptor is assigned, because descriptor is read from this serializer.
        serializer = ResultChecks.mapSerializer(MapKey.Companion.serializer(), ValueSerializer.INSTANCE);
        descriptor = MapSerializer.serializer.descriptor;
    }

    @Override
    public final void serialize(EncoderRef encoder, Object obj) {
        ((Map) obj).getClass();
    }

    /**
     * Delegates the decoding to the shared map serializer and casts the result to Map.
     */
    @Override
    public final Object deserialize(DecoderRef decoder) {
        return (Map) MapSerializer.serializer.deserialize(decoder);
    }

    @Override
    public final DescriptorRef getDescriptor() {
        return descriptor;
    }
}
