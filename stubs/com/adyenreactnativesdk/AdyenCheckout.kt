// Stand-in for Adyen's React Native checkout (a payment service, not rebuilt here): it records
// what the activity hands it and never reports a payment as made.
package com.adyenreactnativesdk

import android.app.Activity
import android.content.Intent

object AdyenCheckout {
  var launcherActivity: Activity? = null
    private set
  val intents = mutableListOf<Intent>()
  val activityResults = mutableListOf<Triple<Int, Int, Intent?>>()

  @JvmStatic
  fun setLauncherActivity(activity: Activity) {
    launcherActivity = activity
  }

  @JvmStatic
  fun handleIntent(intent: Intent) {
    intents.add(intent)
  }

  @JvmStatic
  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    activityResults.add(Triple(requestCode, resultCode, data))
  }
}
