package com.common.utils;

import android.content.Context;

/**
 * The default uncaught-exception handler: writes the memo and the stack trace to the error log,
 * then hands the crash to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;
	private String mMemo = "";

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void setMemo(String memo) {
		mMemo = memo;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Utils.writeMsg(mContext, "Crash:\t" + mMemo + "\n");
		Utils.writeMsg(mContext, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
