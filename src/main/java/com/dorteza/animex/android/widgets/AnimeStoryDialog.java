/*
 * Shows one anime's details in a dialog: create() builds it and inflates its views, then
 * loadInfo() fetches the anime info by id and fills the title, synopsis, genre chips, studios and
 * age rating through the chainable setters. If the request fails, returns empty data or cannot be
 * parsed, a toast is shown and the dialog dismisses itself. Any dismissal cancels a request that
 * is still pending. Setters given null leave their views untouched.
 */
package com.dorteza.animex.android.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.config.ApiConfig;
import app.models.AnimeModel;
import app.net.json.JsonRequest;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.flexbox.FlexboxLayout;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ThemeUtils;
import com.dorteza.animex.android.utils.ToastUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import stream.custombutton.CustomButton;

/** This class shows up the anime's detailed stroryline in a dialog.
 */
public class AnimeStoryDialog extends Dialog
{
	/**
	 * Kept so the request callback can inflate genre rows, read strings and show toasts.
	 */
	private final Context context;
	/**
	 * Null until loadInfo() runs; kept in a field so the dismiss listener can cancel it.
	 */
	private JsonRequest request;
	private SpinKitView progressBar;
	private TextView titleView, storyView, studiosView, ageView;
	private CardView storyCard;
	private FlexboxLayout genresLayout;
	private LinearLayout footerContainer;

	/**
	 * Views are bound here, so setters work right after create() without waiting for show().
	 */
	private AnimeStoryDialog(Context context) {
		super(context, ThemeUtils.getAlertDialogTheme(context));
		this.context = context;

		initViews();
	}

	public static AnimeStoryDialog create(Context context) {
		return new AnimeStoryDialog(context);
	}
	
	private void initViews() {
		
		// Must come before the findViewById calls, which would otherwise return null.
		setContentView(R.layout.dialog_anime_story);
		progressBar = findViewById(R.id.dialog_anime_story_progressBar);
		titleView = findViewById(R.id.dialog_anime_story_title);
		storyView = findViewById(R.id.dialog_anime_story_textStory);
		genresLayout = findViewById(R.id.dialog_anime_story_genresFlexboxLayout);
		studiosView = findViewById(R.id.dialog_anime_story_studios);
		ageView = findViewById(R.id.dialog_anime_story_age);
		storyCard = findViewById(R.id.dialog_anime_story_cardTextStory);
		footerContainer = findViewById(R.id.dialog_anime_story_footerContainer);

		// Setup dialog
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// Configure listeners
		setOnDismissListener(this::cancelRequest);
	}
	
	/**
	 * Also runs after the dismiss() calls in the callback's error paths; does nothing when no
	 * request was started.
	 */
	private void cancelRequest(DialogInterface dialog) {
		if (request != null) {
			request.cancel();
		}
	}
	
	/**
	 * The row is inflated with no parent, so its layout params are set by hand: 5 px top and right
	 * margins, raw pixels, not dp.
	 */
	private View createGenreView(String value) {
		View view = LayoutInflater.from(context).inflate(R.layout.row_item_genres, null);
		CustomButton button = view.findViewById(R.id.row_item_genres_customButton);
		button.setText(value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 5, 5, 0);
        view.setLayoutParams(params);
		return view;
	}

	/**
	 * A given title shows at once and is later replaced by the server's title. For animeId "42"
	 * the URL is BASE_URL + "/v3/anime/42/info".
	 */
	public AnimeStoryDialog loadInfo(String initialTitle, String animeId) {


		// Set initial data if provided
		if (initialTitle != null)
			applyTitle(initialTitle);


		// Show progress bar
		progressBar.setVisibility(View.VISIBLE);

		// Start request
		final String targetUrl = ApiConfig.BASE_URL + "/v3/anime/" + animeId + "/info";

		this.request = JsonRequest.newCachedRequest(context, targetUrl, new JsonRequest.JsonCallback() {
			@Override
			public void onMessage(String message) {
				String errmsg;
				// A null message falls back to the generic read-failure text.
				if (message == null) {
					errmsg = context.getString(R.string.failed_in_reading_data);
				} else {
					errmsg = message;
				}

				ToastUtils.normal(context, errmsg).show();
				dismiss();
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					JSONObject data = response.getJSONObject("data");
					// A "data" object with no keys counts as no result.
					if (data.length() < 1) {
						ToastUtils.normal(context, context.getString(R.string.no_result)).show();
						dismiss();
						return;
					}

					progressBar.setVisibility(View.GONE);

					// Set the data (anime info)
					AnimeModel animeModel = new AnimeModel(data, false, null);

					applyTitle(animeModel.getTitle());
					setStory(animeModel.getSynopsis());
					setGenres(animeModel.getGenres());
					setStudios(animeModel.getStudios());
					setAge(animeModel.getAgeRating());

				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.normal(context, context.getString(R.string.failed_in_reading_data)).show();
					dismiss();
				}
			}
		});
		this.request.setShouldCache(true);
		this.request.setSkipCache(true);
		this.request.send();

		// Return the obj
		return this;
	}

	/**
	 * Footer is shown only for a non-empty rating; it is shared with studios, so either setter can
	 * reveal it.
	 */
	public AnimeStoryDialog setAge(String ageRating) {
		if (ageRating != null && !ageRating.isEmpty()) {
			ageView.setText(ageRating);
			footerContainer.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public AnimeStoryDialog setGenres(String[] genres) {
		if (genres != null) {
			// Sort genres and set the flex layout
			List<String> genreList = Arrays.asList(genres);

			// Ordering genres strings by character length
			Collections.sort(genreList, (s1, s2) -> s1.length() - s2.length());

			// Clearing first makes a repeat call replace the chips instead of appending to them.
			genresLayout.removeAllViews();

			// Shortest name first: lengths 6, 12 and 5 give "Drama", "Action", "Sci-Fi Drama".
			// Arrays.asList wraps the caller's array, so the sort reorders that array too.
			for (String genre : genreList) {
				genresLayout.addView(createGenreView(genre));
			}
		}
		return this;
	}

	public AnimeStoryDialog setStory(String story) {
		if (story != null) {
			storyView.setText(story);
			storyCard.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public AnimeStoryDialog setStudios(String[] studios) {
		if (studios != null) {
			// Creating string builder object for studios list
			StringBuilder studiosList = new StringBuilder();
			// Trims each name and joins with a bare comma, e.g. {" MAPPA ", "Bones"} gives
			// "MAPPA,Bones"; no comma follows the last name.
			for (int i = 0; i < studios.length; i++) {
				studiosList.append(studios[i].trim());
				if (i + 1 != studios.length) studiosList.append(",");
			}

			// An empty array leaves the old text in place, but the footer is still made visible.
			if (!studiosList.toString().isEmpty())
				studiosView.setText(studiosList.toString());

			footerContainer.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public AnimeStoryDialog applyTitle(String title) {
		if (title != null)
			titleView.setText(title);

		return this;
	}
	
}
