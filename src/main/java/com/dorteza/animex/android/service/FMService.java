/*
 * Receives Firebase Cloud Messaging pushes, turns their data payload into a local notification,
 * and forwards refreshed registration tokens to the user service. onMessageReceived reads four
 * keys from the payload and saves the developer-message title and content through
 * DeveloperMessages. It then copies every payload entry into a Bundle and passes it to
 * showNotification. That Bundle becomes the extras of the SplashScreen launch intent, so a tapped
 * notification carries the whole payload. On Android 8 and later its channel_name entry, when
 * present, names the notification channel.
 */
package com.dorteza.animex.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.anime.request.AnimeRequests;
import app.anime.request.AuthSession;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorteza.animex.android.activities.SplashScreen;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.DeveloperMessages;

import java.util.Map;
import java.util.Random;

public class FMService extends FirebaseMessagingService {


    /**
     * Small icon resource used by every notification that showNotification posts.
     */
    private static int getNotificationIcon() {
        return R.drawable.notification_icon;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        // Check if message contains a data payload.
        // A message with an empty data map is ignored completely: no notification is shown and the
        // developer messages are not updated.
        if (remoteMessage.getData().size() > 0) {
            // A key missing from the payload yields null from Map.get, and that null is passed on
            // unchanged to DeveloperMessages.save or showNotification.
            final Map<String, String> data = remoteMessage.getData();


            //提取数据
            final String notification_title = data.get("notification_title");
            final String notification_message = data.get("notification_message");
            final String dev_msg_dialogTitle = data.get("dev_msg_dialogTitle");
            final String dev_msg_htmlEncodedContent = data.get("dev_msg_htmlEncodedContent");





            //更新开发者信息对话框。
            DeveloperMessages.save(this, dev_msg_dialogTitle, dev_msg_htmlEncodedContent);

            // Every payload entry is copied as a string extra, including the four read above, so
            // SplashScreen receives the full message.
            Bundle bundle = new Bundle();
            for (String key : data.keySet()) {
                bundle.putString(key, data.get(key));
            }

            showNotification(notification_title, notification_message, bundle);


        }
    }

    /**
     * Runs when Firebase issues a new registration token. The token is sent to the server only for
     * a signed-in user, keyed by that user's uid. When nobody is signed in, this method neither
     * sends nor keeps the token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("FMService", "onNewToken");
        AuthSession session = new AuthSession();
        if (session.isSignedIn())
            new AnimeRequests.UserService(this).updateTokenId(session.getUid(),token);
    }




    /**
     * Builds and posts one notification whose tap opens SplashScreen in a fresh task, with the
     * given extras attached.
     */
    public void showNotification(String title, String message, Bundle extras) {

        Intent intent = new Intent(this, SplashScreen.class);
        intent.putExtras(extras);
        // Made by this app alone, so SplashScreen opens the activity named by action_click only
        // for this notification.
        intent.putExtra("action_click_sender", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK drops any
        // existing task before SplashScreen starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the notification's id, so each notification keeps the extras of
        // its own message.
        int id = new Random().nextInt(100);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take this
        // intent's extras instead of keeping its old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channel id "235" is shared by every notification. On Android 8 and later that channel
        // has to exist before notify, which the block below ensures.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,"235");
        mBuilder.setSmallIcon(getNotificationIcon());
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
        mBuilder.setVibrate(null);
        // Auto-cancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setColor(getResources().getColor(R.color.notification_color));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
          // Example: a payload with channel_name "News" names channel 235 "News"; without that
          // key, the notification title is used as the channel name.
          String name =  extras.getString("channel_name",null) != null ?  extras.getString("channel_name") : title;
            NotificationChannel channel = new NotificationChannel("235",name, NotificationManager.IMPORTANCE_DEFAULT);
            if (mNotifyMgr != null)
            mNotifyMgr.createNotificationChannel(channel);
        }


        mNotifyMgr.notify(id, mBuilder.build());

    }
}
