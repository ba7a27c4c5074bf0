package com.dorteza.animex.android.utils;

import android.content.Context;

import app.models.AnimeModel;
import app.anime.request.AnimeRequests;
import app.anime.request.AuthSession;
import app.anime.request.TopicUtils;

/**
 * Provides centralised management of <i>Favorites</i> entities, allowing for easier add/removal operations.
 */
public class FavoritesManager {

    /**
     * There is one instance per process. The first caller's context is kept, and later contexts
     * are ignored.
     */
    private static FavoritesManager instance;

    private AnimeRequests cloudStore;
    private final FavoritesDatabase favoritesDb;
    private final Context context;
    private final AuthSession cloudSession;
    private SubscriptionDatabase subscriptions;

    /**
     * Instantiates the object so as to provide access to the Favorites store.
     * @param context - Application {@link Context}.
     */
    private FavoritesManager(Context context) {
        this.context = context;
        favoritesDb = new FavoritesDatabase(context);
        cloudSession = new AuthSession();
    }

    /**
     * Returns or initialises an instance of {@link FavoritesManager}.
     * @param context - Application {@link Context}.
     * @return {@link FavoritesManager}.
     */
    public static FavoritesManager getInstance(Context context) {
        if (instance == null)
            instance = new FavoritesManager(context);
        return instance;
    }

    /**
     * Adds an anime to the <i>favorites</i> store.
     * @param anime - Anime to be added.
     */
    public void add(AnimeModel anime) {
        // The user is refreshed first so that the choice of store follows the current sign-in
        // state.
        cloudSession.refreshUser();

        // Signed-in users are written only to the remote store and signed-out users only to the
        // local database.
        if (cloudSession.isSignedIn()) {
            if (cloudStore == null)
                cloudStore = new AnimeRequests(context);
            cloudStore.insertFavorite(cloudSession.getUid(), anime.getSlug());
        } else {
            favoritesDb.addFavorite(anime.getSlug(), anime.getTitle());
        }

        // subscribe to anime's notifications
        if (anime.isAiring() && AppSettings.isRnfEnabled(context)) {
            // The topic is derived from the title, not the slug, so add and remove must see the
            // same title to reach the same topic.
            String animeTopic = TopicUtils.slugify(anime.getTitle());
            TopicUtils.subscribeToTopic(animeTopic);
            if (subscriptions == null)
                subscriptions = new SubscriptionDatabase(context);
            subscriptions.subscribe(animeTopic);
        }
    }

    /**
     * Removes an anime from the <i>favorites</i> store.
     * @param anime - Anime to be removed.
     */
    public void remove(AnimeModel anime) {
        cloudSession.refreshUser();

        if (cloudSession.isSignedIn()) {
            if (cloudStore == null)
                cloudStore = new AnimeRequests(context);
            cloudStore.deleteFavorite(cloudSession.getUid(), anime.getSlug());
        } else {
            favoritesDb.removeFavorite(anime.getSlug());
        }

        // unsubscribe from anime notifications
        if (anime.isAiring() && AppSettings.isRnfEnabled(context)) {
            String animeTopic = TopicUtils.slugify(anime.getTitle());
            TopicUtils.unsubscribeFromTopic(animeTopic);
            if (subscriptions == null)
                subscriptions = new SubscriptionDatabase(context);
            subscriptions.unsubscribe(animeTopic);
        }
    }

    /**
     * Checks whether a particular anime is saved to the local <i>favorites</i> store.
     * @param animeSlug - URL slug of the anime.
     * @return {@link Boolean}.
     */
    public boolean isFavorite(String animeSlug) {
        // Only the local database is checked, so favorites stored remotely for signed-in users are
        // not reflected here.
        return favoritesDb.isFavorite(animeSlug);
    }
}
