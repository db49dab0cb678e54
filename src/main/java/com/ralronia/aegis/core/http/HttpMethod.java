/*
 * Lists five HTTP request methods; entries holds them as a Kotlin EnumEntries list.
 */
package com.ralronia.aegis.core.http;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HttpMethod {
  GET,
  POST,
  PUT,
  PATCH,
  DELETE;

  private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
