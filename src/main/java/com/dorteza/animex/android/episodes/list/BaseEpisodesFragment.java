/*
 * Shared base for episode-list screens that reads the anime from the fragment arguments, builds
 * the options menu and routes menu choices to list actions. Adding to the completed,
 * currently-watching or on-hold lists needs a signed-in session and goes through the request
 * object built in onCreate. Favorites are stored through FavoritesManager and need no sign-in.
 * Subclasses supply searching, sorting and whether search is enabled, and the menu calls them as
 * the user types or picks sort. onCreate must run before the menu is built, because the menu reads
 * the anime model it sets.
 */
package com.dorteza.animex.android.episodes.list;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.config.ApiConfig;
import app.callbacks.ItemCallback;
import app.models.AnimeModel;
import app.models.OperationResult;
import app.anime.request.AnimeRequests;
import app.anime.request.AuthSession;

import com.dorteza.animex.android.activities.LoginActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.FavoritesManager;
import com.dorteza.animex.android.utils.ThemeUtils;
import com.dorteza.animex.android.utils.ToastUtils;

public abstract class BaseEpisodesFragment extends Fragment
{
    /**
     * Set once in onCreate from the arguments; stays null if parsing throws.
     */
    private AnimeModel animeInfo;
    /**
     * Created in onCreate from the host activity and used by the three list inserts.
     */
    protected AnimeRequests listRepository;
    private AuthSession userSession = new AuthSession();
    /**
     * Order applied on the next sort click. Starting false means the first click sorts ascending.
     */
    protected boolean sortNewFirst = false;

    protected AuthSession getUserSession()
    {
        return this.userSession;
    }

    protected AnimeModel getAnimeInfo()
    {
        return this.animeInfo;
    }

    protected abstract void onSearchQuery(String query);
    protected abstract void sortEpisodes(boolean newFirst);
    protected abstract boolean isSearchEnabled();

    /**
     * Adds the anime, by slug, to the user's completed list. A signed-out user gets a toast and
     * the login screen instead, and no request is sent.
     */
    protected void addToCompleted()
    {
        if (!getUserSession().isSignedIn())
        {
            ToastUtils.errorWithDuration(getActivity(), getString(R.string.you_have_to_login_first), Toast.LENGTH_LONG).show();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }

        listRepository.insertCompleted(getUserSession().getUid(), animeInfo.getSlug(), new ItemCallback()
        {
            @Override
            public void onItem(OperationResult result)
            {
                // The toast depends on the result. With no message it shows a generic insert
                // error; with a message and success it shows a warning-style toast of that
                // message; otherwise it shows a plain toast of the message.
                Toast reultToast = result.getMessage() == null ? ToastUtils.normal(getActivity(), getString(R.string.error_happened_in_insert_data)) :
                        (result.isSuccess() ? ToastUtils.warning(getActivity(), result.getMessage()) : ToastUtils.normal(getActivity(),result.getMessage()));

                reultToast.show();
            }
        });
    }

    /**
     * Same flow as addToCompleted, but sends the currently-watching insert.
     */
    protected void addToCurrentlyWatching()
    {
        if (!getUserSession().isSignedIn())
        {
            ToastUtils.errorWithDuration(getActivity(), getString(R.string.you_have_to_login_first), Toast.LENGTH_LONG).show();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }

        listRepository.insertCurrentlyWatching(getUserSession().getUid(), animeInfo.getSlug(), new ItemCallback()
        {
            @Override
            public void onItem(OperationResult result)
            {
                Toast reultToast = result.getMessage() == null ? ToastUtils.normal(getActivity(), getString(R.string.error_happened_in_insert_data)) :
                        (result.isSuccess() ? ToastUtils.warning(getActivity(), result.getMessage()) : ToastUtils.normal(getActivity(),result.getMessage()));

                reultToast.show();
            }
        });
    }

    /**
     * Adds or removes the anime in the local favorites store. Unlike the list inserts, it needs no
     * signed-in session.
     */
    protected void setFavorite(boolean isFavorite)
    {
        if (isFavorite)
            FavoritesManager.getInstance(getContext()).add(animeInfo);
        else
            FavoritesManager.getInstance(getContext()).remove(animeInfo);
    }

    /**
     * Same flow as addToCompleted, but sends the on-hold insert.
     */
    protected void addToOnHold()
    {
        if (!getUserSession().isSignedIn())
        {
            ToastUtils.errorWithDuration(getActivity(), getString(R.string.you_have_to_login_first), Toast.LENGTH_LONG).show();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }

        listRepository.insertOnHold(getUserSession().getUid(), animeInfo.getSlug(), new ItemCallback()
        {
            @Override
            public void onItem(OperationResult result)
            {
                Toast reultToast = result.getMessage() == null ? ToastUtils.normal(getActivity(), getString(R.string.error_happened_in_insert_data)) :
                        (result.isSuccess() ? ToastUtils.warning(getActivity(), result.getMessage()) : ToastUtils.normal(getActivity(),result.getMessage()));

                reultToast.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is applied only while the fragment is attached to an activity.
        if (getActivity() != null)
            ThemeUtils.applyTheme(getActivity());

        setHasOptionsMenu(true);

        // A failure here is only logged, so animeInfo stays null and the fragment still starts.
        try
        {
            this.animeInfo = AnimeModel.fromBundle(getArguments());
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e("Error", "Failed passing data");
        }

        this.listRepository = new AnimeRequests(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_episodes_list, menu);

        // A null model gives a null type, which hides search and sort below.
        String animeType = animeInfo != null ? animeInfo.getType() : null;

        MenuItem searchMenuItem = menu.findItem(R.id.action_search_episodes_list);
        MenuItem sortListMenuItem = menu.findItem(R.id.action_sort_list);

        //hide search and sort options for movies and unknown types
        if (animeType == null || animeType.equals("Movie"))
        {
            searchMenuItem.setVisible(false);
            sortListMenuItem.setVisible(false);
        }

        MenuItem actionFavorite = menu.findItem(R.id.action_favorite);
        ToggleButton menuFavoriteToggleButtonTB = actionFavorite.getActionView().findViewById(R.id.menu_favorite_toggle_button_tb);
        // The toggle starts from the model's favorite flag. The listener is attached after
        // setChecked, so this initial state does not call setFavorite.
        menuFavoriteToggleButtonTB.setChecked(animeInfo.isFavorite());

        menuFavoriteToggleButtonTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        setFavorite(isChecked);
                    }
                });

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search_episodes_list).getActionView();
        searchView.setQueryHint(getString(R.string.enter_episode_number));
        // Input is numeric only, because queries are episode numbers passed straight to
        // onSearchQuery.
        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            // Both typing and submit forward the text, so subclasses filter on every keystroke.
            @Override
            public boolean onQueryTextChange(String newText)
            {
                onSearchQuery(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                onSearchQuery(query);
                return true;
            }
        });

        // Both items end up following isSearchEnabled(), which replaces the type-based visibility
        // set above.
        searchMenuItem.setVisible(this.isSearchEnabled());
        sortListMenuItem.setVisible(this.isSearchEnabled());

        MenuItem downloadMultipleEpisodes = menu.findItem(R.id.menu_episodes_list_downloadMultipleEpisodes);

        // Multi-episode download shows only when search is enabled and ads are on, and then only
        // if tracking is also on. Every other case hides it.
        if (this.isSearchEnabled() && ApiConfig.adsEnabled)
            downloadMultipleEpisodes.setVisible(ApiConfig.trackingEnabled);
        else
            downloadMultipleEpisodes.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Handled ids return true to consume the click; any other id goes to the superclass.
        switch (item.getItemId())
        {
            case R.id.menu_episodes_list_add_to_animes_completed:
                addToCompleted();
                return true;
            case R.id.menu_episodes_list_add_to_currently_watching:
                addToCurrentlyWatching();
                return true;
            case R.id.menu_episodes_list_add_to_on_hold:
                addToOnHold();
                return true;
            case R.id.action_sort_list:
                // Sorts with the current flag and then flips it, so successive clicks pass false,
                // true, false.
                sortEpisodes(sortNewFirst);
                sortNewFirst = !sortNewFirst; // switch to next order
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
