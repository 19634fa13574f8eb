/*
 * Declares one callback that writes its data into a ByteBuffer.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface BufferWriter {
    void write(ByteBuffer byteBuffer);
}
