package dev.elmetro.nexorateams.libs.org.postgresql.util;

/**
 * java.sql.Array and java.sql.Blob only define getBinaryStream(),
 * return InputStream if buffer length is known it as an upper limit for getBytes.
 *
 */
public interface CanEstimateSize {
  /**
   * A known length that callers can use as an upper limit for getBytes.
   */
  long getSize();
}
