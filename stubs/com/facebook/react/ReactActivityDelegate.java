// Stand-in for React Native's ReactActivityDelegate: takes the ReactNativeHost from the
// application and makes the activity the context's current activity while it is resumed. No JS
// component is loaded.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final ReactActivity activity;
  private ReactApplicationContext reactContext;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
  }

  void onCreate() {
    reactContext = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
  }

  void onResume() {
    reactContext.onHostResume(activity);
  }

  void onPause() {
    reactContext.onHostPause();
  }
}
