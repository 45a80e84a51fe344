/*
 * Builds the album screen from two child fragments in a pager, photos at page 0 and videos at page
 * 1, kept in step with a row of radio tabs; every tab-dependent action picks its fragment from the
 * pager's current page. Entering edit mode attaches a separately inflated share/delete bar to the
 * host activity's layout, turns on selection in the current tab's fragment and locks swiping, so
 * the page cannot change until exitEditMode undoes all of it. updateSelection takes a selection
 * count and sets the title and the share and delete buttons from it. A confirmed delete and a
 * returning share both end by leaving edit mode. setBackVisible and setVideoFirst are read only in
 * onCreateView, so they must be called before the view is created.
 */
package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.adapter.FragmentArrayPagerAdapter;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.view.ScrollableViewPager;

import java.util.ArrayList;

/**
 * Album with photo and video tabs and an edit mode for sharing or deleting items.
 */
public class AlbumFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener {

    private PhotoFragment photoFragment;
    private VideoFragment videoFragment;
    private RadioGroup radioGroup;
    private ScrollableViewPager viewPager;
    /**
     * Host activity's layout that the delete bar is added to in edit mode; it is set only when the
     * host is MainActivity or AlbumActivity.
     */
    private ViewGroup container;
    private TextView titleText;
    private TextView shareButton;
    private TextView deleteButton;
    private View titleShowLayout;
    private View titleEditLayout;
    /**
     * Inflated apart from the fragment's own view and attached to the container only while edit
     * mode is on.
     */
    private View deleteBar;
    private ImageView backButton;
    private ImageView editButton;
    private TextView selectAllButton;
    /**
     * True when every item of the current tab is selected; it decides whether the select-all
     * button reads as select or deselect.
     */
    private boolean allSelected;
    private boolean backVisible;
    private boolean videoFirst;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, null);
        photoFragment = new PhotoFragment();
        videoFragment = new VideoFragment();
        // The order fixes the page indexes: photos are page 0 and videos page 1, and every
        // getCurrentItem() == 0 check relies on it.
        Fragment[] fragments = new Fragment[]{photoFragment, videoFragment};
        if (getActivity() instanceof MainActivity) {
            this.container = (ViewGroup) activity.findViewById(R.id.mainRelative);
        } else if (getActivity() instanceof AlbumActivity) {
            this.container = (ViewGroup) activity.findViewById(R.id.albumLayout);
        }
        deleteBar = LayoutInflater.from(getActivity()).inflate(R.layout.album_delete, null);
        titleText = (TextView) view.findViewById(R.id.albumTitle);
        selectAllButton = (TextView) view.findViewById(R.id.albumAllChoose);
        editButton = (ImageView) view.findViewById(R.id.imageEdit);
        backButton = (ImageView) view.findViewById(R.id.imageBack);
        titleShowLayout = view.findViewById(R.id.titleLayoutShow);
        titleEditLayout = view.findViewById(R.id.titleLayoutEdit);
        shareButton = (TextView) deleteBar.findViewById(R.id.albumShare);
        deleteButton = (TextView) deleteBar.findViewById(R.id.albumDelete);
        if (backVisible) {
            backButton.setVisibility(View.VISIBLE);
        }
        radioGroup = (RadioGroup) view.findViewById(R.id.albumRadioGroup);
        radioGroup.setOnCheckedChangeListener(this);
        viewPager = (ScrollableViewPager) view.findViewById(R.id.albumViewPager);
        viewPager.setAdapter(new FragmentArrayPagerAdapter(getChildFragmentManager(), fragments));
        // Swiping the pager checks the matching tab, which runs onCheckedChanged and so also
        // refreshes the edit button for the new page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
            }
        });
        RadioButton radioPhoto;
        if (videoFirst) {
            radioPhoto = (RadioButton) view.findViewById(R.id.albumVideo);
        } else {
            radioPhoto = (RadioButton) view.findViewById(R.id.albumPicture);
        }
        // Checking the starting tab runs onCheckedChanged, which moves the pager to that page and
        // shows the edit button only if the tab has items.
        radioPhoto.setChecked(true);
        shareButton.setEnabled(false);
        deleteButton.setEnabled(false);
        editButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Edit mode starts with nothing selected, so share and delete stay disabled until
        // updateSelection reports a count above zero.
        deleteBar.setOnTouchListener(this);
        selectAllButton.setOnClickListener(this);
        view.findViewById(R.id.albumCancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is deliberately not saved.
    }

    public void setBackVisible(boolean visible) {
        this.backVisible = visible;
    }

    public void setVideoFirst(boolean videoFirst) {
        this.videoFirst = videoFirst;
    }

    /**
     * A negative count is treated as 0. With 0 the title is the plain prompt and share and delete
     * are disabled. Otherwise the count is compared with the current tab's total: with 5 photos, a
     * count of 5 shows the all-chosen title and turns select-all into deselect, while a count of 3
     * shows the formatted count and, if all had been selected, resets the button text.
     */
    public void updateSelection(int selected) {
        if (selected < 0) {
            selected = 0;
        }
        String titleNum = getString(R.string.album_choose);
        int totalNum = 0;
        if (selected > 0) {
            if (viewPager.getCurrentItem() == 0) {
                totalNum = AlbumUtil.getInstance().photoSize;
                titleNum = String.format(getString(R.string.album_choose_photo_num), selected);
            } else {
                totalNum = AlbumUtil.getInstance().videoSize;
                titleNum = String.format(getString(R.string.album_choose_video_num), selected);
            }
        }
        shareButton.setEnabled(selected > 0);
        deleteButton.setEnabled(selected > 0);
        // The selected > 0 test keeps an empty tab (0 of 0) from counting as all selected.
        if (selected > 0 && selected == totalNum) {
            titleText.setText(R.string.alert_choosed_all);
            selectAllButton.setText(R.string.alert_no_choose);
            allSelected = true;
        } else {
            if (allSelected) {
                allSelected = false;
                selectAllButton.setText(R.string.alert_all_choose);
            }
            titleText.setText(titleNum);
        }
    }

    public void setEditVisible(boolean enable) {
        if (enable) {
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the edit button only when the current tab has at least one item; it is called on every
     * resume.
     */
    public void updateEditButton() {
        if (viewPager.getCurrentItem() == 0) {
            setEditVisible(AlbumUtil.getInstance().getPhotoSize() > 0);
        } else {
            setEditVisible(AlbumUtil.getInstance().getVideoSize() > 0);
        }
    }

    private void enterEditMode() {
        // Disabling edit prevents a second entry, which would add the delete bar to the container
        // again while it already has a parent and so throw.
        editButton.setEnabled(false);
        selectAllButton.setEnabled(true);
        titleShowLayout.setVisibility(View.GONE);
        titleEditLayout.setVisibility(View.VISIBLE);
        // Slides the edit title from its current vertical offset back to its rest position over
        // 500 ms.
        titleEditLayout.animate().setStartDelay(0).translationY(0F).setInterpolator(new DecelerateInterpolator(3.0F)).setDuration(500).start();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(deleteBar, params);
        if (viewPager.getCurrentItem() == 0) {
            photoFragment.setEditMode(true);
        } else {
            videoFragment.setEditMode(true);
        }
        // Locking swipes keeps the current page on the fragment that is in edit mode, so later
        // getCurrentItem() checks reach the same fragment.
        viewPager.setScrollable(false);
    }

    /**
     * Resets the select-all state, the title and all buttons, detaches the delete bar, clears the
     * current tab's selection and unlocks swiping. It runs on cancel, after a confirmed delete and
     * when the share activity returns.
     */
    public void exitEditMode() {
        allSelected = false;
        titleText.setText(R.string.album_choose);
        selectAllButton.setText(R.string.alert_all_choose);
        editButton.setEnabled(true);
        selectAllButton.setEnabled(false);
        shareButton.setEnabled(false);
        deleteButton.setEnabled(false);
        titleShowLayout.setVisibility(View.VISIBLE);
        titleEditLayout.setVisibility(View.GONE);
        container.removeView(deleteBar);
        if (viewPager.getCurrentItem() == 0) {
            photoFragment.setEditMode(false);
            photoFragment.resetSelectedCount();
        } else {
            videoFragment.setEditMode(false);
            videoFragment.resetSelection();
        }
        viewPager.setScrollable(true);
    }

    /**
     * Called after onClick has already flipped allSelected. Share and delete are enabled exactly
     * when everything is selected, and the new state is pushed to the current tab's fragment.
     */
    private void updateSelectAll() {
        if (allSelected) {
            selectAllButton.setText(R.string.alert_no_choose);
            titleText.setText(R.string.alert_choosed_all);
        } else {
            selectAllButton.setText(R.string.alert_all_choose);
            titleText.setText(R.string.album_choose);
        }
        shareButton.setEnabled(allSelected);
        deleteButton.setEnabled(allSelected);
        if (viewPager.getCurrentItem() == 0) {
            photoFragment.selectAll(allSelected);
        } else {
            videoFragment.selectAll(allSelected);
        }
    }

    private void confirmDelete() {
        String message = getString(R.string.album_delete_photo);
        if (viewPager.getCurrentItem() == 1) {
            message = getString(R.string.album_delete_video);
        }
        // Cancelling the dialog leaves edit mode and the selection as they are.
        getActivityHelper().showConfirmDialog(message, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment dialog) {

            }

            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                if (viewPager.getCurrentItem() == 0) {
                    photoFragment.deleteSelectedPhotos();
                } else {
                    videoFragment.deleteSelected();
                }
                getActivityHelper().showMessage(R.string.delete_success);
                exitEditMode();
                // Resets the title and buttons to the zero-selection state after the deleted items
                // are gone.
                updateSelection(0);
            }
        });
    }

    private void shareSelected() {
        ArrayList<Uri> uriList;
        String type;
        if (viewPager.getCurrentItem() == 0) {
            type = "image/*";
            uriList = photoFragment.getShareUris();
        } else {
            type = "video/*";
            uriList = videoFragment.getShareUris();
        }
        // An empty share list shows a tab-specific message and keeps edit mode on.
        if (uriList.size() > 0) {
            Intent intent = new Intent();
            // Sends every selected item's URI in one intent, typed with a wildcard image or video
            // MIME type for the current tab.
            intent.setAction("android.intent.action.SEND_MULTIPLE");
            intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uriList);
            intent.setType(type);
            // 3002 identifies the share request in onActivityResult
            startActivityForResult(intent, 3002);
        } else {
            int resId = R.string.album_delete_no_photo;
            if (viewPager.getCurrentItem() == 1) {
                resId = R.string.album_delete_no_video;
            }
            getActivityHelper().showMessage(resId);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.albumPicture:
                setEditVisible(AlbumUtil.getInstance().getPhotoSize() > 0);
                viewPager.setCurrentItem(0);
                break;
            case R.id.albumVideo:
                setEditVisible(AlbumUtil.getInstance().getVideoSize() > 0);
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEditButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Edit mode ends whatever the share activity returned, including a cancel.
        if (requestCode == 3002) {
            exitEditMode();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageBack:
                // Back closes the whole host activity, not just this fragment.
                getActivity().finish();
                break;
            case R.id.imageEdit:
                enterEditMode();
                break;
            case R.id.albumCancel:
                exitEditMode();
                break;
            case R.id.albumAllChoose:
                // The flag is flipped before updateSelectAll runs, because that method reads it.
                allSelected = !allSelected;
                updateSelectAll();
                break;
            case R.id.albumDelete:
                confirmDelete();
                break;
            case R.id.albumShare:
                shareSelected();
                break;
            default:
                break;
        }
    }

    /**
     * Consumes every touch on the delete bar so that touches do not fall through to the views
     * beneath it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
