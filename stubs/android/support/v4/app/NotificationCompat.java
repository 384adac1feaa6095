/*
 * Stand-in for the Android support library class android.support.v4.app.NotificationCompat, whose
 * place it takes. Written from the project's calls, under the names they use: Builder fields j
 * (priority), B (the notification being built: its icon and time) and d (content intent); a(), b()
 * and c() set the title, text and sub text; a() builds the notification with
 * android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

	public static class Builder {

		/**
		 * The priority, from Notification.PRIORITY_MIN (-2) to PRIORITY_MAX (2).
		 */
		public int j = Notification.PRIORITY_DEFAULT;

		/**
		 * The notification being built; its icon and when go into the result.
		 */
		public Notification B = new Notification();

		/**
		 * The intent sent when the notification is clicked.
		 */
		public PendingIntent d;

		private final Notification.Builder builder;

		public Builder(final Context context) {
			builder = new Notification.Builder(context);
			B.when = System.currentTimeMillis();
		}

		/**
		 * Sets the title.
		 */
		public Builder a(final CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/**
		 * Sets the text.
		 */
		public Builder b(final CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/**
		 * Sets the sub text.
		 */
		public Builder c(final CharSequence subText) {
			builder.setSubText(subText);
			return this;
		}

		public Builder addAction(final int icon, final CharSequence title, final PendingIntent intent) {
			builder.addAction(icon, title, intent);
			return this;
		}

		/**
		 * Builds the notification.
		 */
		public Notification a() {
			builder.setSmallIcon(B.icon)
					.setWhen(B.when)
					.setPriority(j)
					.setContentIntent(d);
			return builder.build();
		}
	}
}
