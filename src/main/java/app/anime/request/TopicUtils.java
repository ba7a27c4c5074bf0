package app.anime.request;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push topics: one per anime title (slugify) plus fixed ones such as "news" and "dev_msg".
 */
public class TopicUtils {

    public static void subscribeToTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribeFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    /**
     * The same title always gives the same topic: each character a topic name may not hold
     * (outside [a-zA-Z0-9-_.~%]) becomes '_'.
     */
    public static String slugify(String title) {
        return title.replaceAll("[^a-zA-Z0-9\\-_.~%]", "_");
    }
}
