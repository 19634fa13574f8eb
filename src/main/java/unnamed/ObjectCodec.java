package unnamed;

/** Converts objects to and from a {@code byte[]}. */
public interface ObjectCodec {

    /**
     * Returns the byte form of one message. decode takes the same bytes.
     */
    byte[] encode(Object message);

    Object decode(byte[] data);
}
