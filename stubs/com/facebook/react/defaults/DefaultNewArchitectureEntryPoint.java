// Stand-in for React Native's DefaultNewArchitectureEntryPoint: no Fabric renderer is loaded here.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
  public static final boolean fabricEnabled = false;
}
