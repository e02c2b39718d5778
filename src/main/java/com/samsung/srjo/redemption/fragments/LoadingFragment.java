/*
 * Shows a loading layout with optional text and background color, both passed through fragment
 * arguments. newInstance stores the text and the first of any given colors, or 0 when no color is
 * given; onCreateView reads them back, shows the text view only for non-empty text and paints the
 * background only for a non-zero color.
 */
package com.samsung.srjo.redemption.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;

public class LoadingFragment extends Fragment {

    public static final String TAG = "LoadingFragment";

    public static final String LOADING_TEXT_KEY = "loading_text_key";
    public static final String SHOW_TEXT_KEY = "show_text_key";
    public static final String COLOR_KEY = "color_key";

    public static LoadingFragment newInstance(String loadingtext, Integer... viewPagerColors) {

        LoadingFragment loadingFragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString(LOADING_TEXT_KEY, loadingtext);
        // Extra colors after the first are ignored, and with none 0 is stored, which onCreateView
        // reads as keep the layout's own background.
        args.putInt(COLOR_KEY, viewPagerColors.length > 0 ? viewPagerColors[0] : 0);
        loadingFragment.setArguments(args);
        return loadingFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_loading, container, false);

        // Arguments are expected from newInstance; a fragment built without them gets null here.
        if (!TextUtils.isEmpty(getArguments().getString(LOADING_TEXT_KEY, ""))) {

            TextView loadingText = (TextView) rootView.findViewById(R.id.loading_text);
            loadingText.setText(getArguments().getString(LOADING_TEXT_KEY, ""));
            loadingText.setVisibility(View.VISIBLE);
        }

        // Because 0 means no color, a fully transparent background can't be requested.
        if (getArguments().getInt(COLOR_KEY) != 0) {
            rootView.setBackgroundColor(getArguments().getInt(COLOR_KEY));
        }

        return rootView;
    }
}
