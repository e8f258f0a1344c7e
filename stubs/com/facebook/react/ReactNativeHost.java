// Stand-in for React Native's ReactNativeHost. It runs no JS: it makes one ReactApplicationContext
// for the application, creates the native modules of its packages and keeps them by name, as the
// bridge does.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
  private final Application application;
  private final Map<String, NativeModule> modules = new HashMap<>();
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
          modules.put(module.getName(), module);
        }
      }
    }
    return reactContext;
  }

  public NativeModule getNativeModule(String name) {
    getReactContext();
    return modules.get(name);
  }
}
