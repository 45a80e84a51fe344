/*
 * Lists the user's emergency contacts from the cloud and lets them be dialled, added, edited and
 * deleted, next to three fixed alarm numbers read from text views. The contacts field is the
 * adapter's only data source, so loadContacts replaces it and notifies the adapter, and a
 * successful add or edit triggers another load. Deletion goes through a swipe menu and a
 * confirmation dialog, then removes the contact locally. All dialling opens the system dialer with
 * the number filled in rather than placing the call.
 */
package com.dorvania.yicamera.activity.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.CloudApi;
import com.dorvania.yicamera.bean.gson.ContactInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.ContactAddDialogFragment;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.view.DividerItemDecoration;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.yanzhenjie.recyclerview.swipe.f;
import com.yanzhenjie.recyclerview.swipe.h;
import com.yanzhenjie.recyclerview.swipe.i;
import com.yanzhenjie.recyclerview.swipe.j;

import java.util.ArrayList;
import java.util.List;

public class OneKeyAlarmActivity extends SimpleBarRootActivity {
    private SwipeMenuRecyclerView contactList;
    private BaseRecyclerAdapter contactAdapter;
    private TextView otherContactView;
    private TextView alarm110View;
    private TextView alarm119View;
    private TextView alarm120View;

    /**
     * Backing list for contactAdapter. loadContacts replaces the reference, and the adapter picks
     * that up because bindItem and getItemCount read this field each time.
     */
    private List<ContactInfo> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_key_alarm);
        setTitle(R.string.service_one_key_alarm);
        setBaseLineVisible(true);
        addImageMenuItem(R.id.add, R.drawable.ic_add_camera);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so contacts changed elsewhere show up on returning to this
        // screen.
        loadContacts();
    }

    private void loadContacts() {
        CloudApi.getContacts(new CloudCallback<List<ContactInfo>>() {
            @Override
            public void onSuccess(int statusCode, List<ContactInfo> byteArrayResponse) {
                // A null response, like onError, leaves the current list as it is.
                // otherContactView is only made visible here, once at least one contact has
                // arrived.
                if (byteArrayResponse != null) {
                    OneKeyAlarmActivity.this.contacts = byteArrayResponse;
                    contactAdapter.notifyDataSetChanged();

                    if (contacts.size() > 0) {
                        otherContactView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError(int statusCode, Bundle errorBundle) {

            }
        });
    }

    private void initViews() {
        contactList = (SwipeMenuRecyclerView) findView(R.id.rv_contacts);
        otherContactView = (TextView) findView(R.id.tv_other_contact);
        alarm110View = (TextView) findView(R.id.tv_alarm_110_phone);
        alarm119View = (TextView) findView(R.id.tv_alarm_119_phone);
        alarm120View = (TextView) findView(R.id.tv_alarm_120_phone);
        findView(R.id.iv_dial_110).setOnClickListener(this);
        findView(R.id.iv_dial_119).setOnClickListener(this);
        findView(R.id.iv_dial_120).setOnClickListener(this);

        contactAdapter = new BaseRecyclerAdapter(R.layout.item_contact) {
            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                final ContactInfo contact = contacts.get(position);
                ImageView iconView = holder.getImageView(R.id.iv_dial);

                // Contacts with empty information get the grey phone icon. Tapping it still runs
                // the listener below, which dials nothing when the trimmed number is empty.
                if (TextUtils.isEmpty(contact.information)) {
                    iconView.setImageResource(R.drawable.ic_dianhua_grey);
                } else {
                    iconView.setImageResource(R.drawable.ic_dianhua);
                }

                holder.getTextView(R.id.tv_name).setText(contact.name);

                final TextView phoneView = (TextView) holder.itemView.findViewById(R.id.tv_phone_number);
                phoneView.setText(contact.information);

                // Editing opens the dialog with this contact as its second argument, whereas
                // adding passes null there.
                holder.getImageView(R.id.iv_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditContactDialog(getString(R.string.service_contact_info_modify), contact);
                    }
                });

                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the number back from the bound text view rather than from the
                        // contact, trimmed, and skips dialling when nothing is left.
                        String phoneNumber = phoneView.getText().toString().trim();
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            dialNumber(phoneNumber);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return contacts != null ? contacts.size() : 0;
            }
        };

        LinearLayoutManager manager = new LinearLayoutManager(this);
        contactList.setLayoutManager(manager);
        contactList.addItemDecoration(new DividerItemDecoration(getResources().getColor(R.color.line_color)));

        // Each row gets one right-side swipe item, built from the delete label, white, two 66 dp
        // values and color_E42749.
        contactList.setSwipeMenuCreator(new h() {
            @Override
            public void a(f leftMenu, f rightMenu,
                             int position) {

                i deleteItem = new i(getApplicationContext());
                deleteItem.c(R.string.service_contact_delete);
                deleteItem.d(R.color.white);
                deleteItem.f(DensityUtil.dpToPx(66));
                deleteItem.g(DensityUtil.dpToPx(66));
                deleteItem.a(R.color.color_E42749);
                rightMenu.a(deleteItem);
            }
        });

        contactList.setSwipeMenuItemClickListener(new j() {
            @Override
            public void a(com.yanzhenjie.recyclerview.swipe.g menuBridge) {
                menuBridge.d();
                menuBridge.a();
                int index = menuBridge.c(); // list position of the swiped contact
                menuBridge.b();
                // The swipe index is used to look the contact up in the current list before asking
                // for confirmation.
                ContactInfo contact = contacts.get(index);
                confirmDeleteContact(contact);
            }
        });

        contactList.setAdapter(contactAdapter);
    }

    /**
     * Deletes on the server only after the user confirms. Success removes that same instance from
     * the local list and refreshes the adapter without refetching, while an error just shows a
     * toast.
     */
    private void confirmDeleteContact(final ContactInfo contact) {
        getHelper().showDialog(R.string.service_alarm_contact_delete_msg, R.string.cancel, R.string.ok, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialogFragment) {
                CloudApi.deleteContact(contact, new CloudCallback<Boolean>() {
                    @Override
                    public void onSuccess(int statusCode, Boolean byteArrayResponse) {
                        getHelper().showToast(R.string.service_contact_delete_success);
                        contacts.remove(contact);
                        contactAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int statusCode, Bundle errorBundle) {
                        getHelper().showToast(R.string.service_contact_delete_failed);
                    }
                });
            }

            @Override
            public void onCancel(SimpleDialogFragment dialogFragment) {

            }
        });
    }

    @Override
    public void onMenuItemClick(View menuItem) {
        int id = menuItem.getId();
        if (id == R.id.add) {
            // The add menu item opens the contact dialog with no preset contact.
            showAddContactDialog(getString(R.string.service_contact_info));
        }
    }

    private void showAddContactDialog(String title) {
        // Once the server returns true, a toast shows and the whole list is reloaded. A false
        // result shows nothing, and an error shows the add-failed toast.
        ContactAddDialogFragment.newInstance(title, null, new ContactAddDialogFragment.OnConfirmListener<ContactInfo>() {
            @Override
            public void onClick(View v, ContactInfo contactInfo) {
                CloudApi.addContact(contactInfo, new CloudCallback<Boolean>() {
                    @Override
                    public void onSuccess(int statusCode, Boolean byteArrayResponse) {
                        if (byteArrayResponse) {
                            getHelper().showToast(R.string.service_contact_add_success);
                            loadContacts();
                        }
                    }

                    @Override
                    public void onError(int statusCode, Bundle errorBundle) {
                        getHelper().showToast(R.string.service_contact_add_failed);
                    }
                });
            }
        }).showDialog(getSupportFragmentManager());
    }

    private void showEditContactDialog(String title, final ContactInfo contactInfo) {
        ContactAddDialogFragment.newInstance(title, contactInfo, new ContactAddDialogFragment.OnConfirmListener<ContactInfo>() {
            @Override
            public void onClick(View v, ContactInfo contactInfo) {
                CloudApi.updateContact(contactInfo, new CloudCallback<Boolean>() {
                    @Override
                    public void onSuccess(int statusCode, Boolean byteArrayResponse) {
                        if (byteArrayResponse) {
                            getHelper().showToast(R.string.service_contact_modify_success);
                            loadContacts();
                        }
                    }

                    @Override
                    public void onError(int statusCode, Bundle errorBundle) {
                        getHelper().showToast(R.string.service_contact_modify_failed);
                    }
                });
            }
        }).showDialog(getSupportFragmentManager());
    }

    @Override
    public void onClick(View v) {
        // The three fixed buttons dial whatever text their matching views hold, without trimming.
        switch (v.getId()) {
            case R.id.iv_dial_110:
                dialNumber(alarm110View.getText().toString());
                break;
            case R.id.iv_dial_119:
                dialNumber(alarm119View.getText().toString());
                break;
            case R.id.iv_dial_120:
                dialNumber(alarm120View.getText().toString());
                break;
        }
    }

    private void dialNumber(String number) {
        // The text is appended to "tel:", and ACTION_DIAL only fills in the dialer, so the user
        // still has to start the call.
        Uri dialNumberUri = Uri.parse("tel:" + number);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, dialNumberUri);
        startActivity(callIntent);
    }
}
