// Stand-in for React Native's ReactActivity: a FragmentActivity, as React Native's is through
// AppCompatActivity, that hands its lifecycle to its ReactActivityDelegate.
package com.facebook.react;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

public abstract class ReactActivity extends FragmentActivity {
  private ReactActivityDelegate delegate;

  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onPause() {
    delegate.onPause();
    super.onPause();
  }
}
