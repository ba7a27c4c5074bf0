/*
 * Shows two radio buttons for the grid and linear layout modes, checked from the stored
 * AppSettings value, and saves a new mode when one of them becomes checked.
 */
package com.dorteza.animex.android.settings.sections;

import android.widget.RadioButton;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.settings.SettingsActivity;
import com.dorteza.animex.android.utils.AppSettings;

public class ViewTypeSection {

    private ViewTypeSection(SettingsActivity activity) {
        final RadioButton gridViewType = activity.findViewById(R.id.activity_settings_grid_type_view_item);
        final RadioButton linearViewType = activity.findViewById(R.id.activity_settings_linear_view_type_item);

        // 1 = grid, 2 = linear
        gridViewType.setChecked(AppSettings.getLayoutMode(activity) == 1);
        // A stored mode other than 1 or 2 leaves both buttons unchecked.
        linearViewType.setChecked(AppSettings.getLayoutMode(activity) == 2);

        // Only the button that becomes checked acts, and the other button's unchecked event is
        // ignored. A change also sets the static MainActivity.relaunchPending to true, and nothing
        // here resets it.
        gridViewType.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                AppSettings.setLayoutMode(activity, 1);
                MainActivity.relaunchPending = true;
            }
        });

        linearViewType.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                AppSettings.setLayoutMode(activity, 2);
                MainActivity.relaunchPending = true;
            }
        });

    }


    //创建
    public static ViewTypeSection create(SettingsActivity activity) {
        return new ViewTypeSection(activity);
    }
}
