package eu.dalmeto.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import eu.dalmeto.findmygirl.R;

import java.util.Random;

/**
 * Informiert den Nutzer ...
 *
 */

public class Notifications {
    public void showNotification(Context context, CharSequence title,
                                 CharSequence message, Class<?> activityClass,
                                 Bundle data, boolean sound, boolean vibrate)
    {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("" + title)
                .setContentText("" + message);

        if (sound)
            notification.setSound(getSoundUri());
        if (vibrate)
            vibrate(context);

        Intent resultIntent = new Intent(context, activityClass);
        if (data != null)
            resultIntent.putExtras(data);

        // A random id keeps each notification separate instead of replacing the previous one;
        // equal ids can still collide. It is also the request code, so each notification keeps
        // its own PendingIntent and a tap opens the activity with that notification's extras.
        Random rnd = new Random();
        int req = rnd.nextInt();
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                req,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setContentIntent(resultPendingIntent);
        notification.setAutoCancel(true);

        final NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(req, notification.build());


    }

    public Uri getSoundUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    public void vibrate(Context context) {
        final Vibrator vibrator = (Vibrator)
                context.getSystemService(Context.VIBRATOR_SERVICE);
        // No initial delay, then two 100 ms pulses 100 ms apart; -1 plays the pattern once.
        long pattern[] = {0, 100, 100, 100};
        vibrator.vibrate(pattern, -1);
    }
}
