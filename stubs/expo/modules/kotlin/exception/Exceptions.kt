// Stand-in for Expo modules core's exceptions: the one that the modules throw.
package expo.modules.kotlin.exception

class Exceptions {
  class ReactContextLost : Exception("The react context has been lost")
}
