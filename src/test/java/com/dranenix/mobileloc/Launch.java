package com.dranenix.mobileloc;

import org.robolectric.annotation.GraphicsMode;

/** Starts the main app from its manifest and pictures its first screen (see launch.AppLaunch). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends launch.AppLaunch {
}
