// Stand-in for Expo modules core's AppContext: what the host hands each module, here only the
// React context (the application's context; null once it is lost).
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
