/*
 * Builds an unmodifiable set from an array. It throws NullPointerException on a null element and
 * IllegalArgumentException on the first duplicate, and does not keep element order.
 */
package com.caltania.winns.runtime.session;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract /* synthetic */ class RuntimeSupportEvidence$$ExternalSyntheticBackport0 {
  public static /* synthetic */ Set setOf(Object[] array) {
    HashSet hashSet = new HashSet(array.length);
    for (Object obj : array) {
      Objects.requireNonNull(obj);
      if (!hashSet.add(obj)) {
        throw new IllegalArgumentException("duplicate element: " + obj);
      }
    }
    return Collections.unmodifiableSet(hashSet);
  }
}
