/*
 * Lets the user submit a MyAnimeList page address, checks it locally, then posts it as mal_url to
 * the order-anime endpoint and shows the server's message as a toast. onCreateView binds the
 * input, button and progress bar, and onSubmitClicked validates the input before calling
 * submitUrl. The progress bar's visibility also serves as the busy flag: it is made visible before
 * the request, hidden by the callbacks, and a click while it is visible is ignored.
 */
package com.dorteza.animex.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.ApiConfig;
import app.net.json.JsonRequest;

import com.android.volley.Request;
import com.github.ybq.android.spinkit.SpinKitView;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ThemeUtils;
import com.dorteza.animex.android.utils.ToastUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import stream.custombutton.CustomButton;

public class OrderAnimeFragment extends Fragment {

    private AutoCompleteTextView urlInput;
    private SpinKitView progressBar;

    private void submitUrl(String url) {
        JsonRequest request = JsonRequest.newRequest(getActivity(), Request.Method.POST, ApiConfig.BASE_URL + "/v4/order-anime", new JsonRequest.JsonCallback() {
            @Override
            public void onMessage(String error) {
                if (getActivity() != null) {
                    ToastUtils.normal(getActivity(), error).show();
                }
                // Hides the progress bar so the button accepts clicks again after an error.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(JSONObject response) {
                String message = response.optString("message");
                if (getActivity() != null) {
                    // A response without a success field counts as a failure and gets a normal
                    // toast.
                    boolean success = response.optBoolean("success", false);
                    if (success) {
                        ToastUtils.warning(getActivity(), message).show();
                        // The input is cleared only on success, so a rejected address stays in the
                        // field for editing.
                        urlInput.setText("");
                    } else {
                        ToastUtils.normal(getActivity(), message).show();
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
        request.putBodyParam("mal_url", url);
        request.send();
    }

    private void onSubmitClicked(View v) {
        // Ignores clicks while a request is pending, so one submission is not sent twice.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (TextUtils.isEmpty(urlInput.getText())) {
            urlInput.setError(getString(R.string.fill_in_the_field));
        } else {
            String url = urlInput.getText().toString().trim();
            try {
                String host = new URL(url).getHost();
                if (!host.equals("myanimelist.net")) {
                    urlInput.setError("يرجى إدخال رابط صحيح!");
                    return;
                } else if (url.equals("https://myanimelist.net")) {
                    urlInput.setError("يرجى إدخال رابط صحيح!");
                    return;
                }
            } catch (MalformedURLException e) {
                urlInput.setError("يرجى إدخال رابط صحيح!");
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            submitUrl(url);
        }
    }

    private void openMyAnimeList(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://myanimelist.net")));
        } catch (Exception e) {
            ToastUtils.normal(getActivity(), getString(R.string.it_is_look_like_you_dont_have_browser_to_open_this)).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ThemeUtils.getThemeStyle(getActivity());
        final View root = inflater.inflate(R.layout.activity_order_anime, container, false);
        getActivity().setTitle(getString(R.string.order_anime));
        urlInput = (AutoCompleteTextView) root.findViewById(R.id.activity_order_anime_animeUrl);
        CustomButton insertButton = (CustomButton) root.findViewById(R.id.activity_order_anime_btn_insert);
        progressBar = (SpinKitView) root.findViewById(R.id.activity_order_anime_progressBar);
        TextView openMyAnimeList = (TextView) root.findViewById(R.id.activity_order_anime_openMyanimelist);
        insertButton.setOnClickListener(this::onSubmitClicked);
        openMyAnimeList.setOnClickListener(this::openMyAnimeList);
        return root;
    }

}
