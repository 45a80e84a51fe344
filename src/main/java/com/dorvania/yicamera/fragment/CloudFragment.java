/*
 * Lists the user's cloud devices fetched through CloudApi2 and opens a cloud page for the device
 * that is tapped. The list reloads on each resume while the fragment is visible. A loading flag
 * keeps only one fetch in flight, and a spinner shows only when nothing is listed yet. Outside the
 * China region, an extra panel links to subscription management and an introduction web page.
 * hideTitle works before or after the view exists, because the choice is kept in a field and
 * applied again in onViewCreated.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalSubscriptionManagerActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalWebActivity;
import com.dorvania.yicamera.activity.cloud.CloudMyActivity;
import com.dorvania.yicamera.adapter.DeviceChooseAdapter;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.SortableItem;
import com.dorvania.yicamera.config.RegionHelper;

import java.util.ArrayList;
import java.util.List;

public class CloudFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private View rootView;
    /**
     * Remembered so hideTitle also works when called before the view is inflated; onViewCreated
     * applies it.
     */
    private boolean titleHidden;
    /**
     * Shared with the adapter. The same list instance is cleared and refilled and the adapter
     * notified; the list is never replaced.
     */
    private List<SortableItem> devices;
    private DeviceChooseAdapter adapter;
    /**
     * True while a fetch is pending, so repeated resumes or refresh calls do not start overlapping
     * requests.
     */
    private boolean loading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cloud, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // devices and adapter are created here, so loadDevices depends on onViewCreated having run
        // first.
        devices = new ArrayList<>();
        adapter = new DeviceChooseAdapter(getActivity(), devices);
        ListView listView = (ListView) findViewById(R.id.deviceList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        if (!RegionHelper.isChina()) {
            findViewById(R.id.managerLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.myDeviceManager).setOnClickListener(this);
            findViewById(R.id.myCloudIntroduce).setOnClickListener(this);
        }
        if (titleHidden) {
            findViewById(R.id.titleLayout).setVisibility(View.GONE);
        }
    }

    public void hideTitle() {
        titleHidden = true;
        // If the view is not built yet, only the flag is set; either way the title ends up hidden.
        if (rootView != null) {
            View titleView = rootView.findViewById(R.id.titleLayout);
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips reloading while the fragment is hidden, so a hidden tab does not fetch.
        if (!isHidden()) {
            refresh();
        }
    }

    public void refresh() {
        loadDevices();
    }

    private void loadDevices() {
        if (loading) return;
        loading = true;
        // The blocking spinner appears only on a first or empty load. Later refreshes update the
        // shown list without it.
        if (devices == null || devices.isEmpty()) {
            ((BaseActivity) getActivity()).showLoading();
        }
        CloudApi2.fetchCloudDeviceList(new CloudApi2.ResultCallback<List<SortableItem>>() {
            @Override
            public void onResult(boolean success, int errorType, List<SortableItem> result) {
                // Cleared before the activity check so that a callback arriving after detach still
                // allows a later load.
                loading = false;
                // No activity means the fragment has left its host, so the views and the spinner
                // are left untouched.
                if (getActivity() != null) {
                    devices.clear();
                    // An empty result hides the list with INVISIBLE, which keeps its layout space,
                    // and shows the no-device text instead.
                    if (result.size() > 0) {
                        devices.addAll(result);
                        adapter.notifyDataSetChanged();
                        findViewById(R.id.deviceList).setVisibility(View.VISIBLE);
                        findViewById(R.id.cloudNoDeviceText).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.deviceList).setVisibility(View.INVISIBLE);
                        findViewById(R.id.cloudNoDeviceText).setVisibility(View.VISIBLE);
                    }
                    ((BaseActivity) getActivity()).dismissLoading();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SortableItem item = devices.get(position);
        Intent intent = new Intent(getActivity(), CloudMyActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a CloudMyActivity already on the back stack
        // instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The item's id and description are sent as the uid and model extras. From this screen the
        // pin-code flag is always true.
        intent.putExtra("uid", item.id);
        intent.putExtra("model", item.description);
        intent.putExtra("is_need_pin_code", true);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.myCloudIntroduce:
                StatisticHelper.sendCloudIntroduceClick((Context) getActivity());
                String cloudIntroduceUrl = "";
                // Picks the introduction page by region in order: China, then EU, then every other
                // region.
                if (RegionHelper.isChina()) {
                    cloudIntroduceUrl = "https://activity.camera.example/valueAddedServicePrivilegeInt.html";
                } else if (RegionHelper.isEu()) {
                    cloudIntroduceUrl = "https://activity.camera.example/CloudServiceIntroduction-eu.html";
                } else {
                    cloudIntroduceUrl = "https://activity.camera.example/CloudServiceIntroduction.html";
                }
                Intent intent = new Intent(getActivity(), CloudInternationalWebActivity.class);
                intent.putExtra("path", cloudIntroduceUrl);
                // The web activity receives the chosen page as the path extra along with a fixed
                // INTENT_FROM value.
                intent.putExtra("INTENT_FROM", 2);
                startActivity(intent);
                break;
            case R.id.myDeviceManager:
                StatisticHelper.sendSubscribeManagerClick((Context) getActivity());
                Intent managerIntent = new Intent(getActivity(), CloudInternationalSubscriptionManagerActivity.class);
                startActivity(managerIntent);
                break;
            default:
                break;
        }
    }
}
