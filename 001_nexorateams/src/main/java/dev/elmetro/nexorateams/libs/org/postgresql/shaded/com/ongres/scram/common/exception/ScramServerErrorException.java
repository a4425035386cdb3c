package dev.elmetro.nexorateams.libs.org.postgresql.shaded.com.ongres.scram.common.exception;

/**
 * {@code ScramServerErrorException} is a SCRAM exception thrown when the server has
 * sent us a SCRAM error response, in server-final message. It encapsulates the error
 * and provides a human-readable detail.
 */
public class ScramServerErrorException extends ScramException {

  private static final long serialVersionUID = 1L;

  private final String serverError;

  /**
   * {@code ScramServerErrorException} is a SCRAM exception thrown when the server has
   * sent us a SCRAM error response, in server-final message. It encapsulates the error
   * and provides a human-readable detail.
   *
   * @param serverError The server error as sent by the server
   */
  public ScramServerErrorException(String serverError) {
    // The exception message is looked up from the raw error through ServerErrorValue.
    super(ServerErrorValue.getErrorMessage(serverError));
    // The raw value is kept as sent, so callers can inspect exactly what the server reported, not
    // only the readable message.
    this.serverError = serverError;
  }

  /**
   * {@code ScramServerErrorException} is a SCRAM exception thrown when the server has
   * sent us a SCRAM error response, in server-final message. It encapsulates the error
   * and provides a human-readable detail.
   *
   * @param serverError The server error as sent by the server
   * @param ex The original exception
   */
  public ScramServerErrorException(String serverError, Throwable ex) {
    super(ServerErrorValue.getErrorMessage(serverError), ex);
    this.serverError = serverError;
  }

  public String getServerError() {
    return this.serverError;
  }

}
