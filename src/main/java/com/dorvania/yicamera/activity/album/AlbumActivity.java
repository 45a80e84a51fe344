/*
 * Hosts the album fragment full screen, passes it the back-button and video-first choices from the
 * intent, and sends Back to the fragment's edit mode while its delete bar is showing.
 */
package com.dorvania.yicamera.activity.album;

import android.os.Bundle;
import android.view.ViewGroup;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.fragment.AlbumFragment;

/**
 * The local album as a screen of its own: AlbumFragment with its back button, opened on the
 * videos when IS_VIDEO is true. The fragment adds its delete bar to albumLayout while editing, so
 * Back first leaves the edit mode.
 */
public class AlbumActivity extends BaseActivity {
    private AlbumFragment albumFragment;
    private ViewGroup albumLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        albumLayout = findView(R.id.albumLayout);
        albumFragment = new AlbumFragment();
        albumFragment.setBackVisible(true);
        // An intent without IS_VIDEO gives false, the same as not asking for videos first.
        albumFragment.setVideoFirst(getIntent().getBooleanExtra("IS_VIDEO", false));
        getSupportFragmentManager().beginTransaction().replace(R.id.albumFragmentContainer, albumFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment container is the only child unless the delete bar is shown.
        if (albumLayout.getChildCount() > 1) {
            // This Back press is used to leave edit mode, and the screen stays open.
            albumFragment.exitEditMode();
        } else {
            super.onBackPressed();
        }
    }
}
