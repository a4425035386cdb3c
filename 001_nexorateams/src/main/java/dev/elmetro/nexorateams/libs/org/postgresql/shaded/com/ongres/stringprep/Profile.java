package dev.elmetro.nexorateams.libs.org.postgresql.shaded.com.ongres.stringprep;

import java.util.Set;

/**
 * The {@code Profile} interface defines the different variables and behaviors
 * that taken together define a Stringprep profile.
 */
public interface Profile {

  /**
   * The profile defined flags.
   *
   * @return Set of flags.
   */
  Set<Option> profile();

  /**
   * Prepare a Query or Query-like (Queries, Passwords, and similar) string, according to this
   * profile.
   *
   * @param string String to prepare.
   *
   * @return The string prepared.
   */
  default char[] prepareQuery(char[] string) {
    // The boolean is the only difference between query and stored preparation: false here, true in
    // prepareStored.
    return new Stringprep(this, false).prepare(string);
  }

  /**
   * Prepare a Query or Query-like (Queries, Passwords, and similar) string, according to this
   * profile.
   *
   * @param string String to prepare.
   *
   * @return The string prepared.
   */
  default String prepareQuery(String string) {
    // A null string throws NullPointerException from toCharArray before any preparation runs.
    return new String(prepareQuery(string.toCharArray()));
  }

  /**
   * Prepare a Stored (Stored Strings, Resources, Sources, Mail Addresses, and similar) string,
   * according to this profile.
   *
   * @param string String to prepare.
   *
   * @return The string prepared.
   */
  default char[] prepareStored(char[] string) {
    return new Stringprep(this, true).prepare(string);
  }

  /**
   * Prepare a Stored (Stored Strings, Resources, Sources, Mail Addresses, and similar) string,
   * according to this profile.
   *
   * @param string String to prepare.
   *
   * @return The string prepared.
   */
  default String prepareStored(String string) {
    return new String(prepareStored(string.toCharArray()));
  }

  /**
   * Additional Mapping Table, as an extension to the default behavior defined in
   * <cite>Chapter 3. Mapping: SHOULD & MUST</cite> of the RFC 3454. Default behavior.
   *
   * @param codePoint The code point to evaluate.
   * @return Replacement code points as per the mapping table.
   */
  default int[] additionalMappingTable(int codePoint) {
    // By default every code point maps to itself as a one-element array. Profiles override this to
    // map a code point to several code points or to none.
    return new int[] { codePoint };
  }

  /**
   * Prohibited Additional Characters, as an extension to the default behavior defined in
   * <cite>Chapter 5. Prohibited Output</cite> of the RFC 3454. Default behavior.
   *
   * @param codePoint The code point to evaluate.
   * @return Whether the code point is or not prohibited.
   */
  default boolean prohibitedAdditionalCharacters(int codePoint) {
    // By default no characters are prohibited beyond those the base behaviour already rejects.
    return false;
  }

}
