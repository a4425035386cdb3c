package dev.elmetro.nexorateams.libs.org.postgresql.sspi;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Interface for SSPI support. Kept separate in case some other solution is
 * found in the future
 */
public interface ISSPIClient {
  /**
   * To determine if SSPI is supported or not
   * @return true if SSPI supported, false otherwise
   */
  boolean isSSPISupported();

  /**
   * Performs SSPI negotiation
   * @throws SQLException if can not perform sspi
   * @throws IOException if something wrong happens
   */
  void startSSPI() throws SQLException, IOException;

  /**
   * Continue SSPI negotiation once data received from the server
   * @param msgLength the message length
   * @throws SQLException if can not continue sspi
   * @throws IOException if something wrong happens
   */
  void continueSSPI(int msgLength) throws SQLException, IOException;

  /** Dispose SSPI context */
  void dispose();

}
