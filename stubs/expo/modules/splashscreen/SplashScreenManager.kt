// Stand-in for Expo's SplashScreenManager: records the activity that the splash screen is
// registered on; nothing is drawn.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  /**
   * Only stores the activity, while Expo's version installs the splash screen on it.
   */
  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
