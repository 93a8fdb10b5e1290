/*
 * Installs one shared handler as the default for uncaught exceptions on every thread. init stores
 * the Context and the handler it displaces, then registers the singleton. A crash appends its
 * trace to crash.log in the files folder, then goes on to the displaced handler.
 */
package com.galvorio.atomic.ereader.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Records an uncaught exception's trace in the app's files folder, then hands the exception to
 * the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String FILE_NAME = "crash.log";

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init keeps the handler replaced first, so the chain never reaches itself.
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		PrintWriter writer = null;
		try {
			// Append mode keeps earlier crashes' traces in the same file.
			writer = new PrintWriter(new FileWriter(new File(mContext.getFilesDir(), FILE_NAME), true));
			ex.printStackTrace(writer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuite(writer);
		}
		// Null when no handler was registered before init; the trace is then written and nothing
		// more is done.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
