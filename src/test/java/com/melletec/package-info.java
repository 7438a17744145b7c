/** Every run draws real pixels, and all share one sandbox (the native merge library loads once). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.melletec;

import org.robolectric.annotation.GraphicsMode;
