package app.anime.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apistub.ApiServer;
import app.callbacks.AnimeListener;
import app.models.AnimeModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.StubApi;

@RunWith(RobolectricTestRunner.class)
public class AnimeRequestsTest {
    private ApiServer server;
    private AnimeRequests requests;
    private final List<AnimeModel> loaded = new ArrayList<>();
    private final List<AnimeModel> filtered = new ArrayList<>();
    private boolean filterFailed;

    @Before
    public void setUp() {
        server = StubApi.start();
        requests = new AnimeRequests(RuntimeEnvironment.getApplication());
        requests.setListener(new AnimeListener() {
            @Override
            public void onAnimeLoaded(AnimeModel result) {
                loaded.add(result);
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        requests.setListCallback(new AnimeListener.AnimeListCallback() {
            @Override
            public void onFiltered(ArrayList<AnimeModel> results) {
                filtered.addAll(results);
            }

            @Override
            public void onFilterFailed() {
                filterFailed = true;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadsTheAnimeListThenItsNextPage() {
        requests.loadByType(101);
        StubApi.await(() -> loaded.size() == 20);

        requests.setTotalCount(loaded.size());
        requests.reload();
        StubApi.await(() -> loaded.size() == 40);

        Set<String> slugs = new HashSet<>();
        for (AnimeModel anime : loaded)
            slugs.add(anime.getSlug());
        assertEquals("no item twice", 40, slugs.size());
    }

    @Test
    public void filtersTheAnimeListByYears() {
        requests.setQuery("filter_by_years");
        requests.setCategory("2019-2020");
        requests.filterAnime();

        StubApi.await(() -> !filtered.isEmpty() || filterFailed);
        assertEquals(7, filtered.size());
        for (AnimeModel anime : filtered)
            assertTrue(anime.getReleaseYear() >= 2019 && anime.getReleaseYear() <= 2020);
    }
}
