// Stand-in for Expo's AppContext: what the host hands each module.
package expo.modules.kotlin

import com.facebook.react.bridge.ReactApplicationContext

class AppContext(val reactContext: ReactApplicationContext?)
