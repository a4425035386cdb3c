package dev.elmetro.nexorateams.libs.org.postgresql.shaded.com.ongres.stringprep;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The {@code ProfileName} annotation defines the name of the <i>Stringprep</i> profile
 * to which the class implementing the interface {@code Profile} belongs to.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProfileName {
  /**
   * The name value according to the perspective of IANA registered profiles.
   *
   * @return The profile name.
   */
  String value();
}
