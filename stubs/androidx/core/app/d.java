//Stand-in for the obfuscated androidx.core.app.d that FFN_Service calls:
//its members hand on to androidx.core's NotificationCompat
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class d {

    //the notification builder
    public static class c {
        final NotificationCompat.Builder builder;

        public c(Context context) {
            builder = new NotificationCompat.Builder(context);
        }

        public Notification a() {
            return builder.build();
        }

        public void a(int color) {
            builder.setColor(color);
        }

        public void b(int defaults) {
            builder.setDefaults(defaults);
        }

        public void c(int number) {
            builder.setNumber(number);
        }

        public void d(int priority) {
            builder.setPriority(priority);
        }

        public void e(int icon) {
            builder.setSmallIcon(icon);
        }

        public void f(int visibility) {
            builder.setVisibility(visibility);
        }

        public void a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
        }

        public void b(boolean ongoing) {
            builder.setOngoing(ongoing);
        }

        public void c(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
        }

        public void a(String category) {
            builder.setCategory(category);
        }

        public void b(String channelId) {
            builder.setChannelId(channelId);
        }

        public void c(String group) {
            builder.setGroup(group);
        }

        public void d(String subText) {
            builder.setSubText(subText);
        }

        public void a(CharSequence info) {
            builder.setContentInfo(info);
        }

        public void b(CharSequence text) {
            builder.setContentText(text);
        }

        public void c(CharSequence title) {
            builder.setContentTitle(title);
        }

        public void a(Bitmap icon) {
            builder.setLargeIcon(icon);
        }

        public void a(Uri sound) {
            builder.setSound(sound);
        }

        public void a(long[] pattern) {
            builder.setVibrate(pattern);
        }

        public void a(PendingIntent intent) {
            builder.setContentIntent(intent);
        }

        public void a(NotificationCompat.Style style) {
            builder.setStyle(style);
        }

        public void a(int icon, String title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
        }
    }

    //the big text style
    public static class b_2 extends NotificationCompat.BigTextStyle {
        public void a(String text) {
            bigText(text);
        }
    }

    //the inbox style
    public static class d_2 extends NotificationCompat.InboxStyle {
        public void a(CharSequence line) {
            addLine(line);
        }

        public void b(String text) {
            setSummaryText(text);
        }

        public void c(String title) {
            setBigContentTitle(title);
        }
    }
}
