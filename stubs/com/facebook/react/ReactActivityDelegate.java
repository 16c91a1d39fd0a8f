// Stand-in for React Native's ReactActivityDelegate: holds the name of the JS component that the
// activity would render.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    // This stub ignores the activity, which React Native's delegate keeps.
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }
}
