/*
 * Binds two switches to messaging topics: one for new episodes of favourite shows, and one for the
 * "news" topic. Each change is made in two places, with TopicUtils and in SubscriptionDatabase,
 * which records the topic names. The favourites list is read once at construction, so favourites
 * changed while this screen is open are not seen until it is rebuilt.
 */
package com.dorteza.animex.android.settings.sections;

import android.widget.CompoundButton;

import app.anime.request.TopicUtils;

import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.settings.SettingsActivity;
import com.dorteza.animex.android.utils.AppSettings;
import com.dorteza.animex.android.utils.FavoritesDatabase;
import com.dorteza.animex.android.utils.SubscriptionDatabase;

import java.util.ArrayList;

public class NotificationSection {
    /**
     * Local record of subscribed topic names; the news switch is seeded from it.
     */
    private final SubscriptionDatabase prefs;
    /**
     * Snapshot of favourites taken in the constructor; both branches of onNotificationsChanged
     * iterate it.
     */
    private final ArrayList<FavoritesDatabase.Favorite> subscribedAnimes;

    private NotificationSection(SettingsActivity activity) {


        final androidx.appcompat.widget.SwitchCompat receiveNotificationForNewEpisodesForFavoriteAnimes = activity.findViewById(R.id.activity_settings_receive_notifications_for_new_episodes_for_favorite_animes);
        final androidx.appcompat.widget.SwitchCompat receiveNotificationForNewsSwitch = activity.findViewById(R.id.activity_settings_receive_notifications_for_news);

        prefs = new SubscriptionDatabase(activity);
        final FavoritesDatabase favoritesDatabase = new FavoritesDatabase(activity);
        subscribedAnimes = favoritesDatabase.getFavorites();
        // This switch is seeded from the AppSettings flag, not from the recorded topics.
        receiveNotificationForNewEpisodesForFavoriteAnimes.setChecked(AppSettings.isRnfEnabled(activity));
        receiveNotificationForNewEpisodesForFavoriteAnimes.setOnCheckedChangeListener((compoundButton, checked) -> onNotificationsChanged(activity, compoundButton, checked));


        receiveNotificationForNewsSwitch.setChecked(prefs.isSubscribed("news"));
        receiveNotificationForNewsSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onNewsChanged(compoundButton, checked));
    }

    //当通知状况改变的时候
    private void onNotificationsChanged(SettingsActivity activity, CompoundButton compoundButton, boolean checked) {
        // When enabled, every recorded topic but the news switch's is dropped first, so topics for
        // removed favorites don't linger. Then one topic per current favorite is added.
        AppSettings.setRnfEnabled(activity, checked);

        if (checked) {
            ArrayList<String> topics = prefs.getTopics();
            for (String topic : topics) {
                if (topic.equals("news"))
                    continue;
                TopicUtils.unsubscribeFromTopic(topic);
                prefs.unsubscribe(topic);
            }

            // Each topic name is TopicUtils.slugify of the favourite's title, the same derivation
            // the disable branch uses, so both branches address the same topics.
            for (FavoritesDatabase.Favorite favorite : subscribedAnimes) {
                String topic = TopicUtils.slugify(favorite.getTitle());
                TopicUtils.subscribeToTopic(topic);
                prefs.subscribe(topic);
            }
        } else {
            // Disabling drops only the current favourites' topics; the news topic and any topic
            // recorded for a favourite that was since removed stay subscribed.
            for (FavoritesDatabase.Favorite favorite : subscribedAnimes) {
                String topic = TopicUtils.slugify(favorite.getTitle());
                TopicUtils.unsubscribeFromTopic(topic);
                prefs.unsubscribe(topic);
            }
        }
    }


    //当“消息”开关改变
    private void onNewsChanged(CompoundButton compoundButton, boolean checked) {
        // Uses the same "news" name that onNotificationsChanged skips, so the favourites switch
        // never removes this subscription.
        if (checked) {
            TopicUtils.subscribeToTopic("news");
            prefs.subscribe("news");
        } else {
            TopicUtils.unsubscribeFromTopic("news");
            prefs.unsubscribe("news");
        }
    }

    //创建
    public static NotificationSection create(SettingsActivity activity) {
        return new NotificationSection(activity);
    }
}
