// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the New Architecture flag that
// the app's build would set.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  /**
   * Always true here; React Native's is set by load().
   */
  @JvmStatic
  val fabricEnabled: Boolean = true
}
