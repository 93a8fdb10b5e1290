/*
 * Holds process-wide state in static fields: onCreate fills in the application context and the
 * "app" preferences, so both are null until the application has started. A shared pool runs
 * background work on low-priority named threads. With 10 core threads and a queue of 5, the 11th
 * to 15th concurrent tasks wait in the queue, later tasks add threads up to 128, and work beyond
 * that is rejected by the pool.
 */
package com.galvorio.atomic.ereader.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galvorio.atomic.ereader.view.down.TaskQueryView;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class App extends Application {

	protected static final String TAG = "App";

	public static Context context;
	public static SharedPreferences sharedPreferences;
	public static TaskQueryView taskQueryView;

	private static final AtomicInteger mCount = new AtomicInteger(1);
	// 创建一个线程池
	public static ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(
			10,// 核心线程大小
			128,// 线程池中最大线程数
			10L,// 线程池中非核心线程空闲的存活时间大小,这里是10秒。
			TimeUnit.SECONDS,// 计量时间单位，这里以秒为单位。
			new ArrayBlockingQueue<Runnable>(5),// 线程池对应的任务队列
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					// The handler field is read when a thread is created, not when the pool is
					// built, so it is already set even though it is declared after the pool.
					Thread t = new Thread(r);
					t.setPriority(Thread.MIN_PRIORITY);
					t.setName("APP-" + mCount.getAndIncrement());
					t.setUncaughtExceptionHandler(App.uncaughtExceptionHandler);
					return t;
				}
			});
	// 设置一个未捕获异常处理
	public static Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Log.i("App", thread.getName() + "：未捕获异常");
			ex.printStackTrace();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		sharedPreferences = getSharedPreferences("app",
				Context.MODE_APPEND);
	}
}
