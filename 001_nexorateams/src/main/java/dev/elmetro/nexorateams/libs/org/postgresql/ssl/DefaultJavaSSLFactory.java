package dev.elmetro.nexorateams.libs.org.postgresql.ssl;

import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

/**
 * {@link javax.net.ssl.SSLSocketFactory} backed connection via
 * {@link dev.elmetro.nexorateams.libs.org.postgresql.core.PGStream#changeSocket(Socket)}. This enables SSL with default TrustManager.
 * The connection driver authentifies itself and prevents man-in-the-middle
 * attacks.
 */
public class DefaultJavaSSLFactory extends WrappedFactory {

  /**
   * @param info the connection parameters (The sslfactoryarg property is not used)
   */
  public DefaultJavaSSLFactory(Properties info) {
    // Uses the JVM-wide default factory, so the connection properties passed in are ignored.
    factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
  }

}
