package dev.elmetro.nexorateams.libs.org.postgresql.shaded.com.ongres.scram.common.exception;

/**
 * {@code ScramRuntimeException} is an unchecked exception thrown when an unexpected
 * situation inside this library occurs.
 */
public class ScramRuntimeException extends RuntimeException {

  /**
   * Unchecked, so callers are not forced to declare or catch it.
   */
  private static final long serialVersionUID = 1L;

  /**
   * {@code ScramRuntimeException} is an unchecked exception thrown when an unexpected
   * situation inside this library occurs.
   *
   * @param detail The details of the failure
   */
  public ScramRuntimeException(String detail) {
    super(detail);
  }

  /**
   * {@code ScramRuntimeException} is an unchecked exception thrown when an unexpected
   * situation inside this library occurs.
   *
   * @param detail The details of the failure
   * @param ex The original exception
   */
  public ScramRuntimeException(String detail, Throwable ex) {
    // The cause is kept so its stack trace shows up with this one.
    super(detail, ex);
  }

}
