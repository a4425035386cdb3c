package dev.elmetro.nexorateams.libs.org.postgresql.util;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generic interface to query an SQL object property informations
 * @param <K> object key, usually a generic {@link String}.
 * @param <V> object value, usually a generic {@link Object}, to be
 *            cast to the right type according to the query performed.
 */
public interface Gettable<K extends @NonNull Object, V extends @NonNull Object> {

  /**
   * Retrieve the value (V) associated to a specific key
   * (or property name).
   * @param key attribute key (name).
   * @return an object storing a given property (or attribute) key.
   */
  @Nullable V get(K key);

}
