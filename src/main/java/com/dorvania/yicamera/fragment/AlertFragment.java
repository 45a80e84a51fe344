/*
 * Shows the alert lists as a tabbed pager: a message page always, plus a panoramic page and a
 * timelapse page only while DevicesManager reports devices of those kinds. Tabs and pages are kept
 * in step both ways: checking a radio moves the pager through getPageIndex, and a swipe checks the
 * matching radio through getRadioForPage. currentPage holds the tab index (0 message, 1 panoramic,
 * 2 timelapse), not the pager position, and it routes edit actions to that child. Children report
 * back through the AlertCallback methods. Edit mode swaps the title bar, adds a read/delete bar to
 * the activity's layout and locks paging until onRefreshRequested undoes it.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.adapter.FragmentArrayPagerAdapter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.view.ScrollableViewPager;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class AlertFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener, BaseMessageFragment.AlertCallback {
    private final static String TAG = "AlertFragment";

    private TextView titleText;
    private TextView allChooseText;
    private TextView readText;
    private TextView deleteText;
    private RadioButton messageRadio, panoramicRadio, timelapsedRadio;
    private ImageView editImage;
    private RadioGroup radioGroup;
    private View deleteView;
    private View showLayout;
    private View editLayout;
    private ViewGroup mainLayout;
    private ScrollableViewPager viewPager;
    private ImageView navigationImage;
    /**
     * True only while every item on the current page is selected; onCountChanged sets it and the
     * select-all click toggles it.
     */
    private boolean isAllChoose;
    private FragmentArrayPagerAdapter pagerAdapter;
    private MessageFragment messageFragment;
    private PanoramicFragment panoramicFragment;
    private TimelapsedFragment timelapsedFragment;
    /**
     * Tab index of the shown page, not the pager position; with panoramic hidden, the timelapse
     * tab is 2 while its page is 1.
     */
    private int currentPage;
    /**
     * Read once in onCreateView, so setNavigationVisible must be called before the view is built.
     */
    private boolean childFragmentShowNavigationIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_alert, null);


        // Children are rebuilt with each view and registered with this fragment as their callback;
        // they must exist before getFragments runs below, because it lists these fields.
        messageFragment = new MessageFragment();
        messageFragment.setCallback(this);
        panoramicFragment = new PanoramicFragment();
        panoramicFragment.setCallback(this);
        timelapsedFragment = new TimelapsedFragment();
        timelapsedFragment.setCallback(this);

        panoramicRadio = (RadioButton) parent.findViewById(R.id.alertPanoramic);
        messageRadio = (RadioButton) parent.findViewById(R.id.alertMessage);
        timelapsedRadio = (RadioButton) parent.findViewById(R.id.alertTimelapsed);
        pagerAdapter = new FragmentArrayPagerAdapter(getChildFragmentManager(), getFragments());

        updatePageTitleStyle();

        // Looked up in the host activity rather than in this fragment's view, so the read/delete
        // bar later sits at the bottom of the whole screen.
        mainLayout= (ViewGroup) activity.findViewById(R.id.mainRelative);
        updateTabVisibility();
        // Inflated once and left detached; onAlertLongPressed adds it to mainLayout and
        // onRefreshRequested removes it.
        deleteView = LayoutInflater.from(getActivity()).inflate(R.layout.message_delete, null);

        titleText = (TextView) parent.findViewById(R.id.alertTitle);
        allChooseText = (TextView) parent.findViewById(R.id.alertAllChoose);
        editImage = (ImageView) parent.findViewById(R.id.imageEdit);
        showLayout = parent.findViewById(R.id.titleLayoutShow);
        editLayout = parent.findViewById(R.id.titleLayoutEdit);
        deleteText = (TextView) deleteView.findViewById(R.id.alertDeleteText);
        readText = (TextView) deleteView.findViewById(R.id.alertReadText);

        radioGroup = (RadioGroup) parent.findViewById(R.id.alertRadioGroup);
        radioGroup.setOnCheckedChangeListener(this);

        viewPager = (ScrollableViewPager) parent.findViewById(R.id.alertViewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                AntsLog.d(TAG, " onPageSelected position: " + position);
                RadioButton rb = getRadioForPage(position);
                // Checks only when the tab differs; the check fires onCheckedChanged, which sets
                // the pager to the page it already shows and updates currentPage.
                if (radioGroup.getCheckedRadioButtonId() != rb.getId()) {
                    radioGroup.check(rb.getId());
                }
            }
        });

        // Applies a currentPage stored by setCurrentPage before the view existed; the check fires
        // onCheckedChanged, which moves the pager.
        showSelectedPage();
        // Both stay disabled until onCountChanged reports at least one selected item.
        readText.setEnabled(false);
        deleteText.setEnabled(false);
        editImage.setOnClickListener(this);
        readText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        // onTouch returns true, so touches on the bar are consumed instead of reaching views under
        // it in mainLayout.
        deleteView.setOnTouchListener(this);
        allChooseText.setOnClickListener(this);

        navigationImage = (ImageView) parent.findViewById(R.id.ivNavigation);
        navigationImage.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the icon's space in the title bar.
        navigationImage.setVisibility(childFragmentShowNavigationIcon ? View.VISIBLE : View.INVISIBLE);

        parent.findViewById(R.id.alertCancel).setOnClickListener(this);

        return parent;
    }

    // Pages of hidden tabs are left out of the pager, so a page maps to a tab by the page count
    private RadioButton getRadioForPage(int page) {
        RadioButton rb;
        Fragment[] fragments = getFragments();
        if (fragments.length == 3) {
            if (page == 2)
                rb = timelapsedRadio;
            else if (page == 1)
                rb = panoramicRadio;
            else
                rb = messageRadio;
        } else if (fragments.length == 2) {
            // Two pages are message plus whichever kind exists; with no panoramic device the pages
            // are [message, timelapsed], so page 1 maps to timelapsedRadio.
            if (page == 1)
                rb = DevicesManager.getInstance().hasPanoramaPhotoDevice() ? panoramicRadio : timelapsedRadio;
            else
                rb = messageRadio;
        } else {
            rb = messageRadio;
        }
        return rb;
    }

    private void showSelectedPage() {
        AntsLog.d(TAG, "selectPageToShow " + currentPage);

        // Switches on the tab index; the panoramic case also turns on that page's prompt.
        switch (currentPage) {
            case 1:
                radioGroup.check(R.id.alertPanoramic);
                panoramicFragment.setShowPrompt(true);
                break;
            case 2:
                radioGroup.check(R.id.alertTimelapsed);
                break;
            default:
                radioGroup.check(R.id.alertMessage);
                break;
        }
    }

    public void setCurrentPage(int page) {
        // Before onCreateView the radios are null, so the value is only stored for
        // showSelectedPage; afterwards only page 2 is checked at once, and only when timelapse
        // devices exist.
        this.currentPage = page;
        if (DevicesManager.getInstance().hasLapseVideoDevice()) {
            if (page == 2 && timelapsedRadio != null) {
                timelapsedRadio.setChecked(true);
            }
        }
    }

    public void setNavigationVisible(boolean visible) {
        this.childFragmentShowNavigationIcon = visible;
    }

    @Override
    public void onEmptyStateChanged(boolean isEmpty) {
        // Passes the child's flag straight to the select-all text's enabled state.
        allChooseText.setEnabled(isEmpty);
    }

    private Fragment[] getFragments() {
        // Order is message, panoramic, timelapse, and getRadioForPage and getPageIndex depend on
        // it; DevicesManager is asked on each call, so the result follows the current devices and
        // holds one to three pages.
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(messageFragment);
        if (DevicesManager.getInstance().hasPanoramaPhotoDevice()) {
            fragments.add(panoramicFragment);
        }
        if (DevicesManager.getInstance().hasLapseVideoDevice()) {
            fragments.add(timelapsedFragment);
        }
        Fragment[] pages = new Fragment[fragments.size()];
        fragments.toArray(pages);
        return pages;
    }

    /**
     * GONE takes a hidden tab out of the radio row so the remaining tabs close up.
     */
    private void updateTabVisibility() {
        if (DevicesManager.getInstance().hasPanoramaPhotoDevice()) {
            panoramicRadio.setVisibility(View.VISIBLE);
        } else {
            panoramicRadio.setVisibility(View.GONE);
        }
        if (DevicesManager.getInstance().hasLapseVideoDevice()) {
            timelapsedRadio.setVisibility(View.VISIBLE);
        } else {
            timelapsedRadio.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the pages after the device list may have changed, then re-checks a radio from
     * currentPage, falling back to the message tab when the stored page's device kind is gone; for
     * example, currentPage 2 with no timelapse devices checks messageRadio.
     */
    public void refreshPages() {
        updateTabVisibility();
        // The adapter's list is swapped before notifyDataSetChanged so the pager sees the new page
        // count.
        pagerAdapter.setFragments(getFragments());
        pagerAdapter.notifyDataSetChanged();
        if (DevicesManager.getInstance().hasPanoramaPhotoDevice() && currentPage == 1) {
            panoramicFragment.initData();
            if (panoramicRadio != null) {
                panoramicRadio.setChecked(true);
                panoramicFragment.setShowPrompt(true);
            }
        } else if (DevicesManager.getInstance().hasLapseVideoDevice() && currentPage == 2) {
            if (timelapsedRadio != null) {
                timelapsedRadio.setChecked(true);
            }
        } else {
            messageRadio.setChecked(true);
        }
        // A card's Messages button leaves its camera in ALERT_MESSAGE_DEVICE_DID, which the
        // message page reads in initData; its views are made only on the first showing.
        if (messageFragment.getView() != null && !TextUtils.isEmpty(PreferenceHelper.getInstance().getString("ALERT_MESSAGE_DEVICE_DID"))) {
            messageFragment.initData();
        }
        // Restyled last because the message tab is styled as a title once it is the only page.
        updatePageTitleStyle();
    }

    public boolean isEditing() {
        // False before onCreateView, when editLayout is still null.
        return editLayout != null && editLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onCountChanged(int selectCount, int itemCount) {
        // Clamped so a negative count reads as nothing selected.
        if (selectCount < 0) {
            selectCount = 0;
        }
        String text = getString(R.string.album_choose);
        if (selectCount > 0) {
            text = String.format(getString(R.string.alert_choosed_item), selectCount);
        }
        readText.setEnabled(selectCount > 0);
        deleteText.setEnabled(selectCount > 0);

        // All-selected needs at least one item, so onCountChanged(0, 0) from confirmDelete falls
        // to the else branch and shows the plain choose title. Example: 3 of 3 sets isAllChoose
        // and offers the no-choose label; then 2 of 3 clears it and restores the select-all label.
        if (selectCount > 0 && selectCount == itemCount) {
            titleText.setText(R.string.alert_choosed_all);
            allChooseText.setText(R.string.alert_no_choose);
            isAllChoose = true;
        } else {
            if (isAllChoose) {
                isAllChoose = false;
                allChooseText.setText(R.string.alert_all_choose);
            }
            titleText.setText(text);
        }
    }

    private void setEditButtonVisible(boolean visible) {
        // INVISIBLE keeps the icon's space, so the title bar does not shift as lists empty and
        // fill.
        if (visible) {
            editImage.setVisibility(View.VISIBLE);
        } else {
            editImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDataRefreshed() {
        AntsLog.d(TAG, " childFragmentShowEditButton " + currentPage);
        // Pager position 0 is always the message page; the other branches go by currentPage and
        // check that the page's device kind still exists.
        if (viewPager.getCurrentItem() == 0) {
            setEditButtonVisible(messageFragment.alertMessages.size() > 0);
        } else if (DevicesManager.getInstance().hasPanoramaPhotoDevice() && currentPage == 1) {
            setEditButtonVisible(panoramicFragment.alertMessages.size() > 0);
        } else if (DevicesManager.getInstance().hasLapseVideoDevice() && currentPage == 2) {
            setEditButtonVisible(timelapsedFragment.alertMessages.size() > 0);
        }
    }

    @Override
    public void onMenuOpened() {

    }

    @Override
    public void onAlertLongPressed() {
        // The edit icon is disabled while editing, since adding deleteView again while it already
        // has a parent would throw.
        editImage.setEnabled(false);
        allChooseText.setEnabled(true);
        showLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.VISIBLE);

        // Slides the edit bar to its rest position over 500 ms, fast at first and slowing toward
        // the end.
        editLayout.animate().setStartDelay(0).translationY(0)
                .setInterpolator(new DecelerateInterpolator(3)).setDuration(500).start();

        // Full width, wrapped height, pinned to the bottom of the activity's main layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainLayout.addView(deleteView, layoutParams);
        // Selection mode goes to the child for the current tab, the same dispatch used by the
        // read, delete and select-all actions.
        if (currentPage == 1) {
            panoramicFragment.setSelectionMode(true);
        } else if (currentPage == 2) {
            timelapsedFragment.setSelectionMode(true);
        } else {
            messageFragment.setSelectionMode(true);
        }
        // Paging is locked so the selection stays on one page until edit mode ends.
        viewPager.setScrollable(false);
    }

    @Override
    public void onRefreshRequested() {
        // Undoes onAlertLongPressed and clears all selection state, restoring the labels, the show
        // title bar and paging.
        isAllChoose = false;
        titleText.setText(R.string.album_choose);
        allChooseText.setText(R.string.alert_all_choose);
        editImage.setEnabled(true);
        allChooseText.setEnabled(false);
        readText.setEnabled(false);
        deleteText.setEnabled(false);
        showLayout.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.GONE);
        mainLayout.removeView(deleteView);
        if (currentPage == 1) {
            panoramicFragment.setSelectionMode(false);
        } else if (currentPage == 2) {
            timelapsedFragment.setSelectionMode(false);
        } else {
            messageFragment.setSelectionMode(false);
        }
        viewPager.setScrollable(true);
        onEmptyStateChanged(true);
    }

    /**
     * Called after onClick has toggled isAllChoose; read and delete are enabled only when
     * everything is selected, and the child for the current tab selects or clears all its items
     * through reloadData.
     */
    private void updateSelectAll() {
        if (isAllChoose) {
            allChooseText.setText(R.string.alert_no_choose);
            titleText.setText(R.string.alert_choosed_all);
        } else {
            allChooseText.setText(R.string.alert_all_choose);
            titleText.setText(R.string.alert_all_choose);
        }
        readText.setEnabled(isAllChoose);
        deleteText.setEnabled(isAllChoose);

        if (currentPage == 1) {
            panoramicFragment.reloadData(isAllChoose);
        } else if (currentPage == 2) {
            timelapsedFragment.reloadData(isAllChoose);
        } else {
            messageFragment.reloadData(isAllChoose);
        }
    }

    private void confirmDelete() {
        String prompt = getString(R.string.alert_delete_message);
        // The prompt goes by pager position: page 1 is panoramic when any panoramic device exists
        // and timelapse otherwise, matching getFragments; page 2 exists only with three pages and
        // is always timelapse.
        if (viewPager.getCurrentItem() == 1) {
            if (DevicesManager.getInstance().hasPanoramaPhotoDevice()) {
                prompt = getString(R.string.alert_delete_panoramic);
            } else if (DevicesManager.getInstance().hasLapseVideoDevice()) {
                prompt = getString(R.string.alert_delete_timelapsed);
            }
        } else if (viewPager.getCurrentItem() == 2) {
            prompt = getString(R.string.alert_delete_timelapsed);
        }
        getActivityHelper().showConfirmDialog(prompt, new SimpleDialogCallback() {

            @Override
            public void onCancel(SimpleDialogFragment fragment) {

            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                // The deletion itself goes by currentPage, the tab index.
                if (currentPage == 1) {
                    panoramicFragment.deleteSelected();
                } else if (currentPage == 2) {
                    timelapsedFragment.deleteSelected();
                } else {
                    messageFragment.deleteSelected();
                }
                // Resets the title and disables read/delete; edit mode stays on, unlike after
                // marking items read.
                onCountChanged(0, 0);
            }
        });
    }

    private void readSelectedItems() {
        if (currentPage == 1) {
            panoramicFragment.markSelectedRead();
        } else if (currentPage == 2) {
            timelapsedFragment.markSelectedRead();
        } else {
            messageFragment.markSelectedRead();
        }
        // Marking items read also leaves edit mode.
        onRefreshRequested();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.alertMessage:
                // The tab index is turned into a pager position first, since hidden tabs have no
                // page.
                viewPager.setCurrentItem(getPageIndex(0));
                if (messageFragment.alertMessages != null)
                    setEditButtonVisible(messageFragment.alertMessages.size() > 0);
                updateCurrentPage(0);
                break;
            case R.id.alertPanoramic:
                viewPager.setCurrentItem(getPageIndex(1));
                if (panoramicFragment != null) {
                    if (panoramicFragment.alertMessages != null)
                        setEditButtonVisible(panoramicFragment.alertMessages.size() > 0);
                    panoramicFragment.setShowPrompt(true);
                }
                // The panorama list event is sent on every check of this tab, including checks
                // made in code by showSelectedPage and refreshPages.
                StatisticHelper.sendShowPanoramaList(getActivity(), StatisticHelper.EntryPanoramaEvent.FROM_ALERT);
                updateCurrentPage(1);
                break;
            case R.id.alertTimelapsed:
                viewPager.setCurrentItem(getPageIndex(2));
                if (timelapsedFragment != null && timelapsedFragment.alertMessages != null)
                    setEditButtonVisible(timelapsedFragment.alertMessages.size() > 0);
                updateCurrentPage(2);
                break;
        }
        AntsLog.d(TAG, " onCheckedChanged  " + currentPage);
    }

    // Maps a tab index to its page in the pager, which holds only the visible tabs
    private int getPageIndex(int indexOfTabs) {
        // Example: with two pages, tab 1 or 2 maps to page 1 and tab 0 to page 0; with one page
        // every tab maps to page 0.
        int pageIndex = 0;
        Fragment[] fragments = getFragments();
        if (fragments.length == 3) {
            pageIndex = indexOfTabs == 2 ? 2 : (indexOfTabs == 1 ? 1 : 0);
        } else if (fragments.length == 2) {
            pageIndex = indexOfTabs == 0 ? 0 : 1;
        }
        return pageIndex;
    }

    private void updateCurrentPage(int page) {
        this.currentPage = page;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageEdit:
                onAlertLongPressed();
                break;
            case R.id.alertAllChoose:
                // Toggled here before updateSelectAll applies it to the labels and the child page.
                isAllChoose = !isAllChoose;
                updateSelectAll();
                break;
            case R.id.alertReadText:
                readSelectedItems();
                break;
            case R.id.alertDeleteText:
                confirmDelete();
                break;
            case R.id.alertCancel:
                onRefreshRequested();
                break;
            case R.id.ivNavigation:
                // Closes the host activity rather than popping this fragment.
                getActivity().finish();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    private void updatePageTitleStyle() {
        // Skipped while detached, when getContext returns null.
        if (getContext() != null) {
            // A lone message page gets title-bar text; with more tabs the tab uses a color state
            // list whose color follows the checked state.
            if (getFragments().length == 1 && getFragments()[0] instanceof MessageFragment) {
                messageRadio.setTextSize(18);
                messageRadio.setTextColor(ContextCompat.getColor(getContext(), R.color.activity_title_bar_text_color));
            } else {
                messageRadio.setTextSize(15);
                messageRadio.setTextColor(ContextCompat.getColorStateList(getContext(),R.color.main_tab_text_color));
            }
        }
    }
}
