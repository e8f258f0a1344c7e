// Stand-in for React Native's ReadableMap: a JS object handed to native code.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  /** Null for an absent key. */
  String getString(String name);

  boolean getBoolean(String name);

  HashMap<String, Object> toHashMap();
}
