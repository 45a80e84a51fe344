/*
 * Adds an SOS contact, edits it, dials it and deletes it, checking the screen and the back end
 * after each step. Additions and edits both go through the same dialog fragment, which
 * fillContactDialog fills in and confirms. onServer fetches the back end's contact list and waits
 * for it. row and text look only at the first row, since only one contact exists at a time.
 */
package com.dorvania.yicamera.activity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi;
import com.dorvania.yicamera.bean.gson.ContactInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** SOS contacts kept on the back end and dialled. */
public class OneKeyAlarmTest extends ScreenTest {

    @Test
    public void aContactIsAddedEditedDialledAndDeleted() {
        signIn("13800004901");
        OneKeyAlarmActivity screen = open(OneKeyAlarmActivity.class);
        RecyclerView contacts = screen.findViewById(R.id.rv_contacts);

        screen.getMenuItem(R.id.add).performClick();
        fillContactDialog(screen, "Mum", "13900000001");
        // The new contact appears only after the back end answered, so the name is awaited before
        // the number is checked.
        awaitTrue(() -> "Mum".equals(text(contacts, R.id.tv_name)));
        assertEquals("13900000001", text(contacts, R.id.tv_phone_number));

        row(contacts).findViewById(R.id.iv_edit).performClick();
        fillContactDialog(screen, "Mum", "13900000002");
        awaitTrue(() -> "13900000002".equals(text(contacts, R.id.tv_phone_number)));
        // The edit keeps the name, and the back end must still hold it after the number changed.
        assertEquals("Mum", onServer().get(0).name);

        row(contacts).findViewById(R.id.iv_dial).performClick();
        // The dial button starts an ACTION_DIAL intent with a tel: URI of the number, so no call
        // is placed.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000002", dial.getDataString());

        ((ViewGroup) ((ViewGroup) row(contacts)).getChildAt(2)).getChildAt(0).performClick();
        // The delete control is reached as the first child of the row's third child. idle() lets
        // its confirm dialog appear before the right button confirms.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        awaitTrue(() -> contacts.getAdapter().getItemCount() == 0);
        assertTrue(onServer().isEmpty());
    }

    private static void fillContactDialog(OneKeyAlarmActivity screen, String name, String phone) {
        // idle() lets the dialog fragment attach before it is looked up by its tag.
        idle();
        View dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ContactAddDialogFragment")).getView();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.tv_phone_number)).setText(phone);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /**
     * Waits for the back end's current contacts through BackendTest.await.
     */
    private static List<ContactInfo> onServer() {
        AtomicReference<List<ContactInfo>> contacts = new AtomicReference<>();
        CloudApi.getContacts(new CloudCallback<List<ContactInfo>>() {
            @Override
            public void onSuccess(int code, List<ContactInfo> result) {
                contacts.set(result);
            }
        });
        return BackendTest.await(contacts);
    }

    /**
     * Lays the list out at an exact 480x2000 and returns the row at position 0, or null while none
     * is bound.
     */
    private static View row(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Returns null while no row exists; once a row exists, the view with this id is expected in
     * it.
     */
    private static String text(RecyclerView list, int id) {
        View row = row(list);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }
}
