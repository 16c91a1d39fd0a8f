/*
 * Launches MainActivity under Robolectric and checks what it hands to the splash screen and to
 * Adyen, and how it builds its React delegate. It then drives the back button, a new intent and an
 * activity result through the activity. JUnit builds a new test instance for each test, so each
 * test gets a fresh activity from the controller field. AdyenCheckout is a process-wide object
 * whose lists only grow, so checks read the last entry rather than expecting a single one.
 */
package com.pribedor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.adyenreactnativesdk.AdyenCheckout
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * setup() runs create, start, post-create, resume and visible, so every test starts from a
   * resumed activity.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()

  @Test
  fun launchRegistersSplashAndAdyenAndWrapsTheMainDelegate() {
    assertSame(activity, SplashScreenManager.registeredActivity)
    assertSame(activity, AdyenCheckout.launcherActivity)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", wrapper.delegate.mainComponentName)
  }

  @Test
  fun backFinishesOnSAndLaterButMovesARootTaskBackOnR() {
    // This half relies on the runner's SDK being S or later, where back simply finishes the
    // activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)

    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is a static field, so the old value is put back in finally; otherwise later tests
    // could still see R.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val root = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      root.onBackPressed()
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)

      val nonRoot = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      // An activity counts as task root unless told otherwise, so only this one takes the
      // finishing path on R.
      shadowOf(nonRoot).setIsTaskRoot(false)
      nonRoot.onBackPressed()
      assertTrue(nonRoot.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun newIntentBecomesTheActivitysIntentAndReachesAdyen() {
    val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("adyencheckout://com.sydavex.photomanipulator?redirectResult=x"))
    controller.newIntent(redirect)
    // The same instance comes back, so the activity replaced its launch intent with the new one.
    assertSame(redirect, activity.intent)
    assertSame(redirect, AdyenCheckout.intents.last())
  }

  @Test
  fun activityResultReachesAdyen() {
    val data = Intent().putExtra("resultCode", "Authorised")
    activity.startActivityForResult(Intent(Intent.ACTION_VIEW), 7)
    // nextStartedActivity gives the intent recorded by startActivityForResult, and receiveResult
    // pairs it with request code 7 and calls onActivityResult.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, data)
    assertEquals(Triple(7, Activity.RESULT_OK, data), AdyenCheckout.activityResults.last())
  }
}
