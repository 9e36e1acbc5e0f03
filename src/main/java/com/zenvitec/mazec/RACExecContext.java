package com.zenvitec.mazec;

// for JNI
/**
 * The context of one recognition or conversion request. Its native handle goes to the recognizer,
 * and a cancel reaches a recognition or conversion that is running.
 */
public class RACExecContext {

	static {
		new MazecRACLibJNI();
	}

	private long mHandle = createJNI();

	@Override
	protected void finalize() throws Throwable {
		if (mHandle != 0) {
			destroyJNI(mHandle);
			mHandle = 0;
		}
		super.finalize();
	}

	public long getHandle() {
		return mHandle;
	}

	public void cancel() {
		cancelJNI(mHandle);
	}

	public boolean isCanceled() {
		return isCanceledJNI(mHandle);
	}

	private static native long createJNI();
	private static native void destroyJNI(long handle);
	private static native void cancelJNI(long handle);
	private static native boolean isCanceledJNI(long handle);
}
