/*
 * Lets the user queue a range of an anime's episodes for download at a chosen quality. onCreate
 * reads the episode list as JSON and the anime from the intent, and closes the screen if either
 * fails. It then sets the default range to the whole list. The radio buttons switch between that
 * whole range and typed start and end numbers, and the spinner sets the quality. btnDownload
 * checks these choices, starts the download service if needed, hands it the range and options,
 * then closes.
 */
package com.dorteza.animex.android.episodes.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.models.AnimeModel;
import app.ads.interstitial.FullScreenAds;

import com.dorteza.animex.android.activities.BaseActivity;
import com.dorteza.animex.android.downloadmanager.DownloadManagerService;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

public class DownloadGroupOfEpisodesActivity extends BaseActivity
{
    /**
     * selectedQuality is a spinner label such as 720p, or null while the prompt entry is chosen.
     */
    private String animeTitle, animeId, selectedQuality;
    private List<Episode> episodes;

    /**
     * Inclusive range sent to the download service. onCreate or onSelectAllClicked set it from the
     * whole list; btnDownload sets it from the inputs.
     */
    private int startEpisode, endEpisode;

    private TextView headTextView;
    private CheckBox wifiOnlyCheckBox, createNewFolderCheckBox;
    private RadioButton selectAllRadioButton, customSelectRadioButton;
    private EditText startEpisodeInput, endEpisodeInput;
    private Spinner qualitiesSpinner;


    private void bindViews()
    {
        this.headTextView = findViewById(R.id.activity_download_group_of_episodes_options_headTextView);
        this.wifiOnlyCheckBox = findViewById(R.id.activity_download_group_of_episodes_options_wifiOnly_checkBox);
        this.createNewFolderCheckBox = findViewById(R.id.activity_download_group_of_episodes_options_createNewFolder_checkBox);

        this.selectAllRadioButton = findViewById(R.id.activity_download_group_of_episodes_options_selectAll_radioButton);
        this.customSelectRadioButton = findViewById(R.id.activity_download_group_of_episodes_options_customSelect_radioButton);

        this.startEpisodeInput = findViewById(R.id.activity_download_group_of_episodes_options_startEpisode);
        this.endEpisodeInput = findViewById(R.id.activity_download_group_of_episodes_options_endEpisode);

        this.qualitiesSpinner = findViewById(R.id.activity_download_group_of_episodes_options_qualitiesSpinner);
    }

    /**
     * Reads the leading number of an episode label: "12-13" gives 12 and " 7 " gives 7. Null,
     * empty or non-numeric text throws inside the try and gives 0, which btnDownload treats as
     * invalid.
     */
    public static int parseEpisodeNumber(String epNumber)
    {
        try
        {
            return epNumber.contains("-")?
                    Integer.parseInt(epNumber.split("-")[0].trim()) :
                    Integer.parseInt(epNumber.trim());
        } catch (Exception e)
        {
            return 0;
        }
    }

    private void onSelectAllClicked(View v)
    {
        // Only the first and last entries are read, and the smaller becomes the start. A list
        // running from 24 down to 13 therefore still gives 13 to 24.
        String epNum1 = this.episodes.get(0).number;
        String epNum2 = this.episodes.get(this.episodes.size() - 1).number;

        this.startEpisode = Math.min(parseEpisodeNumber(epNum1), parseEpisodeNumber(epNum2));
        this.endEpisode = Math.max(parseEpisodeNumber(epNum1), parseEpisodeNumber(epNum2));

        // The inputs are disabled because btnDownload uses their text only when custom select is
        // checked.
        this.startEpisodeInput.setEnabled(false);
        this.endEpisodeInput.setEnabled(false);
    }

    private void onCustomSelectClicked(View v)
    {
        this.startEpisodeInput.setEnabled(true);
        this.endEpisodeInput.setEnabled(true);
    }

    public void btnDownload(View v)
    {
        // Quality is checked first, in both selection modes.
        if (this.selectedQuality == null)
        {
            ToastUtils.error(this, getString(R.string.please_select_quality_to_download_episodes)).show();
            return;
        }

        // Read in both modes but used only when custom select is checked; otherwise the range
        // already stored is sent.
        String startEpisodeStr = this.startEpisodeInput.getText().toString().trim();
        String endEpisodeStr = this.endEpisodeInput.getText().toString().trim();

        if (this.customSelectRadioButton.isChecked())
        {
            // Only two empty fields stop here. A single empty field keeps its error and parses to
            // 0, which the range checks below reject. For example, an empty start with end 5 gives
            // start 0 and returns at the start check.
            int emptyFieldErrorsFound = 0;

            if (startEpisodeStr.isEmpty())
            {
                emptyFieldErrorsFound++;
                this.startEpisodeInput.setError(getString(R.string.error_field_required));
            }

            if (endEpisodeStr.isEmpty())
            {
                emptyFieldErrorsFound++;
                this.endEpisodeInput.setError(getString(R.string.error_field_required));
            }

            if (emptyFieldErrorsFound == 2)
            {
                ToastUtils.error(this, getString(R.string.please_enter_the_episodes_to_download)).show();
                return;
            }

            this.startEpisode = parseEpisodeNumber(startEpisodeStr);
            this.endEpisode = parseEpisodeNumber(endEpisodeStr);
            int lastEpisode = Math.max(parseEpisodeNumber(this.episodes.get(0).number),
                    parseEpisodeNumber(this.episodes.get(this.episodes.size() - 1).number));

            // Bounds are checked against the list's highest episode number. Start must be at least
            // 1, at most end, and at most that number. With episodes 13 to 24, 24 to 24 is accepted.
            if (this.startEpisode == 0 || this.startEpisode > this.endEpisode || this.startEpisode > lastEpisode)
            {
                this.startEpisodeInput.setError(getString(R.string.download_group_of_episodes_invalid_startAndEnd_numbers));
                return;
            } else
                this.startEpisodeInput.setError(null);

            if (this.endEpisode == 0 || this.endEpisode > lastEpisode)
            {
                this.endEpisodeInput.setError(getString(R.string.download_group_of_episodes_invalid_startAndEnd_numbers));
                return;
            } else
                this.endEpisodeInput.setError(null);
        }

        // Starts the service only when it is not already running, before the group is queued to
        // it.
        if (!DownloadManagerService.isServiceRunning(this))
            DownloadManagerService.startDownloadService(this);

        // Passes the inclusive range together with the folder and Wi-Fi-only choices from the
        // checkboxes.
        DownloadManagerService.downloadGroup(this, this.animeTitle, this.animeId,
                this.selectedQuality, this.startEpisode, this.endEpisode, this.createNewFolderCheckBox.isChecked(),
                this.wifiOnlyCheckBox.isChecked());

        // The full-screen ad appears only if one is already loaded; the screen closes either way.
        if (FullScreenAds.isReady())
            FullScreenAds.showAd();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download_group_of_episodes_options);

        bindViews();

        try
        {
            // Without the episode list there is nothing to select, so the screen closes.
            if (!getIntent().hasExtra("EPISODES_LIST_DATA"))
            {
                ToastUtils.normal(this, getString(R.string.error_happened)).show();
                finish();
                return;
            }

            Intent intent = getIntent();

            String episodesListData = intent.getStringExtra("EPISODES_LIST_DATA");
            // Gson builds the list from the JSON text. An empty list makes get(0) below throw, and
            // the catch turns that into a toast and a close.
            Type typeToken = new TypeToken<Collection<Episode>>() {}.getType();

            this.episodes = new Gson().fromJson(episodesListData, typeToken);

            AnimeModel animeInfo = AnimeModel.fromIntent(intent);
            this.animeId = animeInfo.getSlug();
            this.animeTitle = animeInfo.getTitle();

            String epNum1 = this.episodes.get(0).number;
            String epNum2 = this.episodes.get(this.episodes.size() - 1).number;

            // The default range is the whole list, so select all works without a click.
            this.startEpisode = Math.min(parseEpisodeNumber(epNum1), parseEpisodeNumber(epNum2));
            this.endEpisode = Math.max(parseEpisodeNumber(epNum1), parseEpisodeNumber(epNum2));

            this.selectAllRadioButton.setText(getString(R.string.select_all_with_episodes_count_params,
                    this.startEpisode, this.endEpisode));

        } catch (Exception e)
        {
            e.printStackTrace();
            ToastUtils.normal(this, getString(R.string.error_happened)).show();
            finish();
            return;
        }

        this.headTextView.setText(getString(R.string.download_anime_episodes, this.animeTitle));

        // Entry 0 is a prompt, not a quality. The listener maps it to null, so btnDownload refuses
        // it.
        final String qualities[] = new String[]{getString(R.string.select_quality), "360p", "480p", "720p", "1080p"};
        ArrayAdapter<String> qualitiesSpinner_arrayAdapter = new ArrayAdapter<String>(this, R.layout.row_item_spinner_drop_down, R.id.row_item_spinner_drop_down_textView, qualities);
        this.qualitiesSpinner.setAdapter(qualitiesSpinner_arrayAdapter);
        this.qualitiesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                selectedQuality = position == 0 ? null : qualities[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                selectedQuality = null;
            }
        });

        this.selectAllRadioButton.setOnClickListener(v -> onSelectAllClicked(v));
        this.customSelectRadioButton.setOnClickListener(v -> onCustomSelectClicked(v));
    }
}
