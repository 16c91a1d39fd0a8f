// Stand-in for React Native's ReactActivityDelegate: holds the activity and the name of the JS
// component it would render.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public Activity getActivity() {
    return mActivity;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }
}
