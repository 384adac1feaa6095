/*
 * Stand-in for the Android support library class android.support.v4.content.LocalBroadcastManager,
 * whose place it takes. Written from the project's calls: broadcasts sent with sendBroadcast stay in
 * the process and reach the receivers registered with a matching IntentFilter, on the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;

		Registration(final BroadcastReceiver receiver, final IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private static final Object lock = new Object();
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler handler;
	private final List<Registration> registrations = new ArrayList<Registration>();

	private LocalBroadcastManager(final Context context) {
		appContext = context;
		handler = new Handler(Looper.getMainLooper());
	}

	public static LocalBroadcastManager getInstance(final Context context) {
		synchronized (lock) {
			if (instance == null)
				instance = new LocalBroadcastManager(context.getApplicationContext());
			return instance;
		}
	}

	public void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	/**
	 * Removes every registration of receiver; broadcasts not yet delivered to it are dropped.
	 */
	public void unregisterReceiver(final BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--)
				if (registrations.get(i).receiver == receiver)
					registrations.remove(i);
		}
	}

	/**
	 * Posts intent to every receiver whose filter matches it; false when none does.
	 */
	public boolean sendBroadcast(final Intent intent) {
		final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		final List<Registration> matches = new ArrayList<Registration>();
		synchronized (registrations) {
			for (final Registration registration : registrations)
				if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0)
					matches.add(registration);
		}
		for (final Registration registration : matches)
			handler.post(new Runnable() {
				@Override
				public void run() {
					final boolean registered;
					synchronized (registrations) {
						registered = registrations.contains(registration);
					}
					if (registered)
						registration.receiver.onReceive(appContext, intent);
				}
			});
		return !matches.isEmpty();
	}
}
