package com.elnorex.phonelocation;

import org.robolectric.annotation.GraphicsMode;

/** Starts this app from its manifest and pictures its first screen (see launch.AppLaunch). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends launch.AppLaunch {
}
