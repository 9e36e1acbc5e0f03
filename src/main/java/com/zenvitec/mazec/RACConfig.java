/*
 * Owns one native configuration handle, allocated as each instance is built, and forwards
 * language, filter and conversion settings to it.
 */
package com.zenvitec.mazec;

// for JNI
public class RACConfig {

	/**
	 * Created during field initialization, so every instance holds a handle from the moment it
	 * exists.
	 */
	private long mHandle = createJNI();

	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	public void dispose() {
		// Zeroing the handle makes dispose idempotent, so the finalizer calling it after an
		// explicit dispose never destroys twice; setters called afterwards pass 0 to native code.
		if (mHandle != 0) {
			destroyJNI(mHandle);
			mHandle = 0;
		}
	}

	public long getHandle() {
		return mHandle;
	}

	public void setLanguage(String language) {
		setLanguageJNI(mHandle, language);
	}

	public void setFilter(int filter) {
		setFilterJNI(mHandle, filter);
	}

	public void setConversionEnabled(boolean enabled) {
		setConversionEnabledJNI(mHandle, enabled);
	}

	public void setConversionLearningEnabled(boolean enabled) {
		setConversionLearningEnabledJNI(mHandle, enabled);
	}

	public static native long createJNI();
	protected static native void destroyJNI(long handle);
	protected static native void setLanguageJNI(long handle, String language);
	protected static native void setFilterJNI(long handle, int filter);
	protected static native void setConversionEnabledJNI(long handle, boolean enabled);
	protected static native void setConversionLearningEnabledJNI(long handle, boolean enabled);
}
