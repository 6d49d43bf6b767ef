/*
 * Robolectric shadow for libGDX's AndroidGraphics that replaces only the GL capability check and
 * the teardown, so the Android backend can be built in JVM tests.
 */
package com.garralio.slots.fruit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no EGL and draws no frames: GL 2.0 counts as present, and there is no render thread to wait for. */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
	@Implementation
	protected boolean checkGL20() {
		return true;
	}

	@Implementation
	protected void destroy() {
	}
}
