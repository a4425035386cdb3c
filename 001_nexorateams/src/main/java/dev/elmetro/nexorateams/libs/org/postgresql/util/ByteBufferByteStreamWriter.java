/*
 * Streams a ByteBuffer's remaining bytes to a target's output stream, writing straight from the
 * backing array when there is one and otherwise draining the buffer through a channel wrapped
 * around that stream.
 */
package dev.elmetro.nexorateams.libs.org.postgresql.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/**
 * implementation of ByteStreamWriter that writes a ByteBuffer's remaining contents to the
 * stream, without making a copy of them.
 */
public class ByteBufferByteStreamWriter implements ByteStreamWriter {

  private final ByteBuffer buf;
  private final int length;

  public ByteBufferByteStreamWriter(ByteBuffer buf) {
    this.buf = buf;
    // The length is taken once from remaining() here, so getLength keeps reporting it even after
    // writeTo has moved the position.
    this.length = buf.remaining();
  }

  @Override
  public int getLength() {
    return length;
  }

  @Override
  public void writeTo(ByteStreamTarget target) throws IOException {
    // The array path leaves the buffer's position untouched, while the channel path advances it to
    // the limit.
    if (buf.hasArray()) {
      target.getOutputStream().write(buf.array(), buf.arrayOffset() + buf.position(),
          buf.remaining());
    } else {
      try (WritableByteChannel c = Channels.newChannel(target.getOutputStream())) {
        c.write(buf);
      }
    }
  }

}
