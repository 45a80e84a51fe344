/*
 * Lets the user share a camera, identified by the "uid" extra, with another account entered as a
 * phone number or email. The share button is enabled only while the trimmed input is non-empty.
 * Pressing it validates the input and looks the user up through DeviceShareManager; a match other
 * than the logged-in user is saved as a recent contact and shown in a confirm dialog, whose
 * confirm button sends the share. Up to three recent contacts are stored in preferences as a JSON
 * array of single-entry maps (user id to typed account). They are loaded in onCreate and flattened
 * into accountSuggestions, the list the drop-down adapter starts from and filters by prefix.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareSearchUserInfo;
import com.dorvania.yicamera.bean.deviceshare.InvitationLink;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.ValidationUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceShare2YiAccountActivity extends SimpleBarRootActivity {

    /**
     * Kept from getIntent in onCreate, where the uid and bind flag are read from it.
     */
    private Intent intent;

    /**
     * Read from the "DEVICE_SHARE_FROM_BIND" extra; after a successful share, true just finishes
     * and false opens the device share list.
     */
    boolean fromBind;
    String deviceUid;
    /**
     * Trimmed input captured by searchUser and read again by addRecentContact when the search
     * callback returns, so it holds the text of the latest search.
     */
    String searchAccount;

    AutoCompleteTextView accountInput;
    ImageView dragIcon;
    LinearLayout editLayout;
    TextView shareButton;
    ShareAccountAdapter accountAdapter;
    /**
     * Same list object the adapter is built over, refilled in place by initSuggestions; it always
     * holds at least one item, an empty string when there are no contacts.
     */
    ArrayList<String> accountSuggestions = new ArrayList<>();
    /**
     * Oldest first and capped at three; each map holds one entry of user id to the account text
     * that was searched.
     */
    List<Map<String, String>> recentContacts;

    /**
     * Flipped only by drag icon clicks to choose between showing and dismissing the drop-down.
     */
    private boolean dropDownShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_device_share_to_yi_account);
        setTitle(R.string.camera_share_device_through_yi_account);
        intent = getIntent();
        deviceUid = intent.getStringExtra("uid");
        fromBind = intent.getBooleanExtra("DEVICE_SHARE_FROM_BIND", false);
        // Returns null when nothing is stored; initSuggestions then replaces the field with an
        // empty list, which addRecentContact relies on, and it fills accountSuggestions before
        // initViews wraps it in the adapter.
        recentContacts = loadContacts("deviceShareRecentContacts");
        initSuggestions(recentContacts);

        initViews();
    }

    private void initViews() {
        shareButton = findView(R.id.btnShare);
        dragIcon = findView(R.id.ivDrag);
        editLayout = findView(R.id.llEdit);
        accountInput = findView(R.id.actvShareAccount);
        dragIcon.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // Starts disabled because the input starts empty; textWatcher enables it once text is
        // typed.
        shareButton.setEnabled(false);
        accountInput.addTextChangedListener(textWatcher);  //动态监听手机/邮箱输入框是否为空,为空时不可点击，反之可点击
        accountInput.setHorizontallyScrolling(true);
        accountInput.setOnClickListener(this);
        accountAdapter = new ShareAccountAdapter(this, accountSuggestions);
        accountInput.setAdapter(accountAdapter);

        // The parent's width is only known after layout, so the drop-down width is set on the
        // first layout pass and the listener then removes itself; below API 16 only the older
        // removeGlobalOnLayoutListener exists.
        editLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = editLayout.getWidth();  // 获取editLayout的实际宽度
                accountInput.setDropDownWidth(width); // 设置accountInput的候选内容下拉框的宽度为其父控件的宽度
                if (Build.VERSION.SDK_INT < 16) {
                    editLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    editLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ivDrag:
                dropDownShown = !dropDownShown;
                if (dropDownShown) {
                    accountInput.showDropDown();
                } else {
                    accountInput.dismissDropDown();
                }
                break;
            case R.id.actvShareAccount:
                AntsLog.d("DeviceShare2YiAccountActivity", "onclick actvShareAccount");
                break;
            case R.id.btnShare:
                searchUser();
                break;
            default:
                break;

        }
    }

    /**
     * Only afterTextChanged acts: whitespace-only input such as "  " trims to empty and keeps the
     * button disabled.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String account = accountInput.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                shareButton.setEnabled(false);
            } else {
                shareButton.setEnabled(true);
            }
        }
    };

    /**
     * Phone is checked before email, so input valid as both is sent as a phone; exactly one of
     * phone and email is non-null when the search runs, and any other input shows the email format
     * toast without a request.
     */
    private void searchUser() {
        searchAccount = accountInput.getText().toString().trim();
        AntsLog.d("DeviceShare2YiAccountActivity", "searchUserInfo account=" + searchAccount);
        String phone = null, email = null;
        if (ValidationUtils.isValidPhone(searchAccount)) {
            phone = searchAccount;
        } else if (ValidationUtils.isValidEmail(searchAccount)) {
            email = searchAccount;
        } else {
            getHelper().showToast(R.string.yi_user_error_email_format);
            return;
        }
        showLoading();
        DeviceShareManager.getInstance().searchUserInfo(null, phone, email, new CloudCallback<DeviceShareSearchUserInfo>() {
            @Override
            public void onSuccess(int code, DeviceShareSearchUserInfo deviceShareSearchUserInfo) {
                dismissLoading();
                // Finding the logged-in user's own id refuses the share and does not record the
                // contact.
                String localUserId = UserManager.getInstance().getUser().getUserId();
                AntsLog.d("DeviceShare2YiAccountActivity", "localUserId=" + localUserId);
                if (deviceShareSearchUserInfo.getUserId().equals(localUserId)) {
                    getHelper().showToast(R.string.camera_share_device_oneself_error);
                } else {
                    addRecentContact(deviceShareSearchUserInfo);
                    showSuccessDialog(deviceShareSearchUserInfo);
                }
            }

            @Override
            public void onError(int code, Bundle bundle) {
                dismissLoading();
                // Code 20200 gets the search-friend error toast; every other error code gets the
                // generic server failure toast.
                if (code == 20200) {
                    getHelper().showToast(R.string.camera_share_device_search_friend_error);
                } else {
                    getHelper().showToast(R.string.camera_get_data_fail_from_server);
                }
            }
        });
    }

    /**
     * Sends the share with deviceUid as the first argument, type 2 and the found user's id; the
     * loading indicator covers the request and is dismissed in the callback.
     */
    private void shareDevice(final DeviceShareSearchUserInfo userInfo, String shareAccount) {
        showLoading();
        DeviceShareManager.getInstance().sendDeviceShareMessage(shareAccount, null, null, 2, userInfo.getUserId(), new DeviceShareManager.ResultCallback<InvitationLink>() {
            @Override
            public void onResult(boolean success, int responseCode, InvitationLink invitationLink) {
                dismissLoading();
                if (success) {
                    getHelper().showToast(R.string.camera_share_device_success);
                    if (fromBind) {
                        finish();
                    } else {
                        openDeviceShareList();
                    }
                } else {
                    // Failure codes map to feedback: 41412 shows a message dialog, 41413 and 41402
                    // show their own toasts, and any other code shows the generic failure toast.
                    if (41412 == responseCode) {
                        showShareExistingError();
                    } else if (41413 == responseCode) {
                        getHelper().showToast(R.string.camera_share_device_msg_exist);
                    } else if (41402 == responseCode) {
                        getHelper().showToast(R.string.devshare_accept_max_count_exceed);
                    } else {
                        getHelper().showToast(R.string.camera_share_device_fail);
                    }
                }
            }
        });

    }

    /**
     * Forwards deviceUid under the same "uid" key and finishes this screen so back does not return
     * to it.
     */
    private void openDeviceShareList() {
        Intent intent = new Intent(this, DeviceShareActivity.class);
        intent.putExtra("uid", deviceUid);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the found user's id in the account field, the nickname and the avatar; confirm
     * dismisses the dialog and then starts shareDevice, close only dismisses.
     */
    private void showSuccessDialog(final DeviceShareSearchUserInfo userInfo) {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_device_share_yi_account_success, null);
        Button btnOk = (Button) contentView.findViewById(R.id.btnOk);
        ImageView ivClose = (ImageView) contentView.findViewById(R.id.ivClose);
        ImageView ivUserIcon = (ImageView) contentView.findViewById(R.id.ivUserIcon);
        TextView tvUserNickname = (TextView) contentView.findViewById(R.id.tvUserNickname);
        TextView tvAccount = (TextView) contentView.findViewById(R.id.tvAccount);
        tvAccount.setText(userInfo.getUserId());
        tvUserNickname.setText(userInfo.getNickname());
        loadAvatar(ivUserIcon, userInfo.getIconUrl());
        getHelper().showCustomDialog(contentView, btnOk, ivClose, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment dialog) {
                // 取消按钮
                dialog.dismiss();
            }

            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                // 确认按钮
                dialog.dismiss();
                shareDevice(userInfo, deviceUid);
            }
    });
    }

    private void showShareExistingError() {
        getHelper().showMessageDialog(R.string.camera_share_device_to_yi_account_share_existing, false, null);
    }

    /**
     * An empty or null url leaves the view unchanged; both listener methods return false, so Glide
     * still applies its own result and error handling, with the default user icon shown while
     * loading and no fade.
     */
    private void loadAvatar(ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url)) {
            Glide.with(this).load(url).asBitmap().listener(new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception e, String s, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            }).placeholder(R.drawable.ic_user_def).dontAnimate().into(imageView);
        }
    }

    public void saveContacts(String key, List<Map<String, String>> list) {
        if (list != null) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                Iterator it = list.get(i).entrySet().iterator();
                JSONObject obj = new JSONObject();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
                    try {
                        obj.put(entry.getKey(), entry.getValue());
                    } catch (JSONException ex) {
                        // Ignore...
                    }
                }
                jsonArray.put(obj);
            }
            PreferenceHelper.getInstance().putString(key, jsonArray.toString());
        } else {
            PreferenceHelper.getInstance().remove(key);
        }
    }

    /**
     * Returns null when the preference is missing or empty, otherwise a LinkedList of
     * insertion-ordered maps; a parse error stops reading but keeps the entries already added.
     */
    public List<Map<String, String>> loadContacts(String key) {
        List<Map<String, String>> list = new LinkedList<Map<String, String>>();
        String contents = PreferenceHelper.getInstance().getString(key);
        if (TextUtils.isEmpty(contents)) {
            list = null;
        } else {
            try {
                JSONArray jsonArray = new JSONArray(contents);
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject joItem = jsonArray.getJSONObject(i);
                    Map<String, String> map = new LinkedHashMap<String, String>();
                    JSONArray names = joItem.names();
                    if (names != null) {
                        for (int j = 0; j < names.length(); j++) {
                            String name = names.getString(j);
                            map.put(name, joItem.getString(name));
                        }
                    }
                    list.add(map);
                }
            } catch (JSONException ex) {
                // Ignore...
            }
        }
        return list;
    }

    /**
     * Skips saving when any stored value equals the searched text, so the check is by account
     * text, not user id. Otherwise it appends a new map, dropping index 0 first when three are
     * stored: [A, B, C] plus D becomes [B, C, D]. Then it persists the list, rebuilds the
     * suggestions and notifies the adapter.
     */
    private void addRecentContact(DeviceShareSearchUserInfo searchUserInfo) {
        boolean exist = false;
        for (int i = 0; i < recentContacts.size(); i++) {
            Iterator it = recentContacts.get(i).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
                if (searchAccount.equals(entry.getValue())) {
                    exist = true;
                }
            }
        }
        if (!exist) {
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put(searchUserInfo.getUserId(), searchAccount);
            if (recentContacts.size() >= 3) {
                recentContacts.remove(0);
            }
            recentContacts.add(map);
            saveContacts("deviceShareRecentContacts", recentContacts);
            initSuggestions(recentContacts);
            accountAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The parameter shadows the field: a null argument sets the field to a new empty list. Values
     * are added in contact order, and an empty result gets a single "" so the drop-down list is
     * never empty.
     */
    private void initSuggestions(List<Map<String, String>> recentContacts) {
        accountSuggestions.clear();
        if (recentContacts == null) {
            this.recentContacts = new LinkedList<Map<String, String>>();
        } else {
            for (int i = 0; i < recentContacts.size(); i++) {
                Iterator it = recentContacts.get(i).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
                    accountSuggestions.add(entry.getValue());
                }
            }
        }

        if (accountSuggestions.size() == 0) {
            accountSuggestions.add("");
        }
    }

    /**
     * Starts by reading the activity's suggestion list directly; the first filtering run snapshots
     * it into originalSuggestions, and each published result replaces suggestions, so from then on
     * rows come from filter results over that snapshot.
     */
    private static class ShareAccountAdapter extends BaseAdapter implements Filterable {
        private Context context;
        private ArrayList<String> originalSuggestions;
        private ArrayList<String> suggestions;
        private SuggestionFilter filter;

        ShareAccountAdapter(Context paramContext, ArrayList<String> paramString) {
            context = paramContext;
            suggestions = paramString;
        }

        @Override
        public int getCount() {
            // Guards against publishResults leaving suggestions null.
            return suggestions == null ? 0 : suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the ItemHolder stored in the view tag, so inflation and
         * lookups happen once per row view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder itemHolder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_device_share_yi_account, null);
                itemHolder = new ItemHolder();
                itemHolder.textView = (TextView) convertView.findViewById(R.id.text);
                itemHolder.lineView = convertView.findViewById(R.id.line);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }
            itemHolder.textView.setText(suggestions.get(position));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Created lazily and reused for every getFilter call.
            if (filter == null) {
                filter = new SuggestionFilter();
            }
            return filter;
        }

        private class SuggestionFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                if (originalSuggestions == null) {
                    originalSuggestions = new ArrayList<String>(suggestions);
                }
                if (prefix == null || prefix.length() == 0) {
                    ArrayList<String> list = originalSuggestions;
                    results.values = list;
                    results.count = list.size();
                } else {
                    String prefixString = prefix.toString().toLowerCase();
                    ArrayList<String> values = originalSuggestions;
                    final int count = values.size();
                    final ArrayList<String> newValues = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++) {
                        final String value = values.get(i);
                        if (!TextUtils.isEmpty(value) && value.startsWith(prefixString)) {
                            newValues.add(value);
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; zero matches invalidates the data set rather than just
                // notifying a change.
                suggestions = (ArrayList<String>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

        /**
         * Row views cached in each row's tag by getView.
         */
        static class ItemHolder {
            public View lineView;
            public TextView textView;
        }
    }
}
