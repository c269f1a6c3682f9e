// Stand-in for the React Native main activity, the app's launcher.
package com.c4ch3d.hub

import android.app.Activity

class MainActivity : Activity()
