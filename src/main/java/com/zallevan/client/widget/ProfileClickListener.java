/*
 * One listener serves all four profile views of the popup. It updates the layout's shared
 * selectedProfileView, its profileView label and its profileIndex, then passes that index to
 * CloudAppClient.setProfile.
 */
package com.zallevan.client.widget;

import android.view.View;
import android.widget.TextView;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.zennorio.R;

/**
 * Selects a stream profile in the popup (0 auto, 1 speed, 2 normal, 3 high) and closes it.
 */
class ProfileClickListener implements View.OnClickListener {
    final HorizontalControlLayout layout;

    ProfileClickListener(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        // Keeps one option selected. The previous view is cleared unless it is the view tapped, so
        // tapping speed twice leaves it selected.
        if (layout.selectedProfileView != null && view != layout.selectedProfileView) {
            layout.selectedProfileView.setSelected(false);
        }
        layout.selectedProfileView = view;
        view.setSelected(true);
        layout.profileView.setText(((TextView) view).getText().toString());
        // A view whose id matches none of the four leaves profileIndex unchanged, so the previous
        // index is sent again.
        int id = view.getId();
        if (id == R.id.profile_auto) {
            layout.profileIndex = 0;
        } else if (id == R.id.profile_speed) {
            layout.profileIndex = 1;
        } else if (id == R.id.profile_normal) {
            layout.profileIndex = 2;
        } else if (id == R.id.profile_high) {
            layout.profileIndex = 3;
        }
        CloudAppClient.setProfile(layout.profileIndex);
        // The popup may be null or already closed, so it is dismissed only while it is showing.
        if (layout.profilePopup != null && layout.profilePopup.isShowing()) {
            layout.profilePopup.dismiss();
        }
    }
}
