/*
 * Shows one anime's episodes, with an info card above them in any layout mode other than 2. It
 * reads the anime from the intent, closes if that fails, fills the card, then places the episode
 * list fragment with the same extras. When the model lacks a title, age rating, status, type or
 * poster, the info is requested from the server and the card is filled again from the reply. After
 * two tries the card is hidden. Back cancels any pending info request and closes the screen.
 */
package com.dorteza.animex.android.episodes.list;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;

import app.config.ApiConfig;
import app.models.AnimeModel;
import app.net.json.JsonRequest;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.dorteza.animex.android.activities.BaseActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.AppSettings;
import com.dorteza.animex.android.utils.DateTimeHelper;
import com.dorteza.animex.android.utils.ToastUtils;
import com.dorteza.animex.android.widgets.RoundedCornersTransform;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodesListActivity extends BaseActivity
{
    private AnimeModel animeInfo;
    private JsonRequest animeInfoRequest;
    /**
     * Counts calls to updateAnimeInfoViews; the third call hides the card instead of loading
     * again.
     */
    private int loadAttempts = 0;

    /**
     * Fills the card when all required fields are present, otherwise requests them. Traced with a
     * model that stays incomplete: call 1 requests, the reply triggers call 2, which requests
     * again, and call 3 hides the card. At most two requests are sent.
     */
    private void updateAnimeInfoViews()
    {
        this.loadAttempts++;

        CardView animeInfoCardView = findViewById(R.id.activity_episodes_list_animeInfoCard);
        View spaceLineView = findViewById(R.id.activity_episodes_list_spaceLine);

        if (this.loadAttempts > 2)
        {
            animeInfoCardView.setVisibility(View.GONE);
            spaceLineView.setVisibility(View.GONE);
            return;
        }

        // Rating and release year are not part of this check; they are shown whatever their value.
        boolean isInfoMissing = (animeInfo.getTitle() == null || animeInfo.getAgeRating() == null || animeInfo.getStatus() == null
                || animeInfo.getType() == null || animeInfo.getPoster() == null);

        TextView animeTitleTextView = findViewById(R.id.activity_episodes_list_animeTitle);
        TextView animeRatingTextView = findViewById(R.id.activity_episodes_list_animeRating);
        TextView animeScoreTextView = findViewById(R.id.activity_episodes_list_animeScore);
        TextView animeStatusTextView = findViewById(R.id.activity_episodes_list_animeStatus);
        TextView animeDateTextView = findViewById(R.id.activity_episodes_list_animeDate);
        TextView animeTypeTextView = findViewById(R.id.activity_episodes_list_animeType);

        ImageView animePoster = findViewById(R.id.activity_episodes_list_animePoster);

        if (!isInfoMissing)
        {
            if (animeInfo.getTitle() != null) animeTitleTextView.setText(animeInfo.getTitle());
            if (animeInfo.getAgeRating() != null)
            {
                animeRatingTextView.setText("التصنيف العمري: ");
                animeRatingTextView.append(animeInfo.getAgeRating());
            }

            // Ratings under 1 show N/A: 0 or 0.5 give N/A, while 7.8 shows as 7.8.
            animeScoreTextView.setText(animeInfo.getRating() < 1 ? "N/A" : String.valueOf(animeInfo.getRating()));

            if (animeInfo.getStatus() != null)
            {
                animeStatusTextView.setText("الحالة: ");
                animeStatusTextView.append(animeInfo.getStatus());
            }
            animeDateTextView.setText("تاريخ الصدور: ");animeDateTextView.append(String.valueOf(animeInfo.getReleaseYear()));
            if (animeInfo.getType() != null)
            {
                animeTypeTextView.setText("النوع: ");
                animeTypeTextView.append(DateTimeHelper.localizeType(getApplicationContext(), animeInfo.getType(),true));
            }

            if (animeInfo.getPoster() != null)
            {
                RequestCreator requestCreator =  Picasso.get().load(animeInfo.getPoster());

                requestCreator.fit();
                requestCreator.centerCrop();
                // The poster is fitted and centre-cropped to the view, then given rounded corners.
                requestCreator.transform(new RoundedCornersTransform(65, 0, RoundedCornersTransform.CornerMode.ALL));
                requestCreator.into(animePoster);
            }

            animeInfoCardView.setVisibility(View.VISIBLE);
            spaceLineView.setVisibility(View.VISIBLE);

        } else
        {
            // Requests <BASE_URL>/v3/anime/<slug>/info. On success the model is replaced and
            // this method runs again as the next attempt.
            this.animeInfoRequest = JsonRequest.newCachedRequest(this,
                    ApiConfig.BASE_URL + "/v3/anime/" + animeInfo.getSlug() + "/info",

                    new JsonRequest.JsonCallback()
                    {
                        @Override
                        public void onMessage(String message)
                        {
                            // On failure the card is left as it is and no further attempt is made.
                            Log.e("EpisodesListActivity", "" + message);

                            ToastUtils.error(getApplicationContext(), getString(R.string.failed_to_load_anime_data)).show();

                            if (message != null) ToastUtils.error(getApplicationContext(), message).show();
                        }

                        @Override
                        public void onSuccess(JSONObject responseData)
                        {
                            try
                            {
                                JSONObject data = responseData.getJSONObject("data");

                                // An empty data object ends the chain without another call,
                                // leaving the card as it was.
                                if (data.length() < 1)
                                {
                                    return;
                                }

                                // The reply replaces the whole model, and the next call checks it
                                // again.
                                animeInfo = new AnimeModel(data,false,null);
                                updateAnimeInfoViews();

                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                                ToastUtils.error(getApplicationContext(), getString(R.string.failed_to_load_anime_data)).show();
                            }
                        }
                    });


            this.animeInfoRequest.setShouldCache(true);
            this.animeInfoRequest.setSkipCache(true);

            this.animeInfoRequest.send();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Null when the card never needed a request, including in layout mode 2.
        if (this.animeInfoRequest != null)
        {
            this.animeInfoRequest.cancel();
        }

        // finish() is called instead of the default back handling, so the fragment transaction on
        // the back stack is not popped first.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_episodes_list);

        this.animeInfo = AnimeModel.fromIntent(getIntent());

        // Closes before the episodes fragment is added.
        if (null == this.animeInfo)
        {
            ToastUtils.normal(this, getString(R.string.error_happened)).show();
            finish();
            return;
        }

        setTitle(this.animeInfo.getTitle());

        boolean isListLayout = AppSettings.getLayoutMode(this) != 2;


        // fill the anime info card, loading the info first if it is incomplete
        if (isListLayout)
            updateAnimeInfoViews();


        EpisodesListFragment episodesListFragment = new EpisodesListFragment();
        // The fragment gets the activity's extras as its arguments, and BaseEpisodesFragment reads
        // them to build its own anime model.
        episodesListFragment.setArguments(getIntent().getExtras());

        FragmentTransaction fragmentTransaction =    getSupportFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.activity_episodes_list_episodesListFragmentContent, episodesListFragment);

        // The transaction goes on the back stack, which is why onBackPressed closes the activity
        // directly.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
