package dev.elmetro.nexorateams.libs.org.postgresql.util;

import java.sql.SQLException;

public interface PGBinaryObject {
  /**
   * Sets the value of this object to that represented by value.
   */
  void setByteValue(byte[] value, int offset) throws SQLException;

  int lengthInBytes();

  /**
   * Writes into a caller-supplied array at offset rather than allocating a new one.
   */
  void toBytes(byte[] bytes, int offset);
}
