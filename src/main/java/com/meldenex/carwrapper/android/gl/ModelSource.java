/*
 * Reads little-endian binary model data from a file channel. It handles fixed-width strings, ints,
 * unsigned shorts, float arrays and scatter reads into the caller's buffers, and supports skip and
 * seek. Reads of up to 16 bytes reuse one direct helper buffer, and larger ones allocate a new
 * buffer. Every read that gets fewer bytes than asked throws IOException.
 */
package com.meldenex.carwrapper.android.gl;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

class ModelSource implements Closeable {

    private static final int HELPER_BUFFER_SIZE = 16;

    private final FileInputStream stream;
    private final FileChannel channel;
    private final ByteBuffer buffer;

    public ModelSource(FileInputStream stream) {
        this.stream = stream;
        this.channel = stream.getChannel();
        this.buffer = ByteBuffer.allocateDirect(HELPER_BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    }

    public String readString(int bytes) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Up to 16 bytes use the helper buffer, and 17 or more get a new heap buffer. Byte order
        // does not matter here, since bytes are read one at a time.
        ByteBuffer buf = bytes <= HELPER_BUFFER_SIZE ? buffer : ByteBuffer.allocate(bytes);
        buf.position(0);
        buf.limit(bytes);
        if (channel.read(buf) != bytes) throw new IOException("End of file");
        for (int i = 0; i < bytes; ++i) {
            byte b = buf.get(i);
            // The text ends at the first zero byte, but all requested bytes are still consumed
            // from the file.
            if (b == 0) break;
            sb.append((char) b);
        }
        return sb.toString();
    }

    /**
     * The expected total is the sum of the buffer limits, which assumes each position starts at 0.
     * For example, limits 1200 and 300 must read exactly 1500 bytes.
     */
    public void read(ByteBuffer[] buffers) throws IOException {
        long read = channel.read(buffers);
        for (ByteBuffer buf : buffers) {
            read -= buf.limit();
        }
        if (read != 0) throw new IOException("End of file");
    }

    public void readFloats(float[] floatsArray) throws IOException {
        int bytes = 4 * floatsArray.length;
        // Four floats (16 bytes) fit the helper buffer, while five floats allocate. A new buffer
        // starts big-endian, so it is set to little-endian here.
        ByteBuffer buf = (bytes <= HELPER_BUFFER_SIZE) ? buffer : ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
        buf.position(0);
        buf.limit(bytes);
        if (channel.read(buf) != bytes) throw new IOException("End of file");
        buf.position(0);
        buf.asFloatBuffer().get(floatsArray);
    }

    public int readInt() throws IOException {
        buffer.position(0);
        buffer.limit(4);
        if (channel.read(buffer) != 4) throw new IOException("End of file");
        return buffer.getInt(0);
    }

    public int readUnsignedShort() throws IOException {
        buffer.position(0);
        buffer.limit(2);
        if (channel.read(buffer) != 2) throw new IOException("End of file");
        // zero the upper bytes so the little-endian int holds the unsigned short
        buffer.limit(4);
        buffer.put(2, (byte) 0);
        buffer.put(3, (byte) 0);
        return buffer.getInt(0);
    }

    public void skip(int bytes) throws IOException {
        // Moves relative to the current position, and moving past the end of the file is allowed.
        // The next read then returns fewer bytes and throws.
        channel.position(channel.position() + bytes);
    }

    public void seek(long pos) throws IOException {
        channel.position(pos);
    }

    public long getPosition() throws IOException {
        return channel.position();
    }

    @Override
    public void close() throws IOException {
        // Closing the stream also closes the channel taken from it.
        stream.close();
    }
}
