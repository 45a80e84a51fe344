/*
 * Shows share invitations and login records on the notification screen as two channels, and
 * follows each channel to its detail list. The test signs in the friend first only to learn its
 * user name. It then signs in the sharer, binds a camera and shares it with the friend, and signs
 * in as the friend again to view the result. row and text lay a RecyclerView out at a fixed size
 * and read a row's text. They return null while a position or view is not there yet, so awaitTrue
 * can poll them.
 */
package com.dorvania.yicamera.activity.message;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.camera.share.DeviceShareMessageActivity;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.deviceshare.InvitationLink;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** Share invitations and the account's logins on the notification screen. */
public class NotificationTest extends ScreenTest {

    @Test
    public void anInvitationAndTheLoginsShowAsTwoChannelsWithTheirDetailsByDay() throws Exception {
        String friend = signIn("13800004802").getUserName();
        signIn("13800004801");
        BackendTest.bindCamera("TNPUSAQ-004801-ABCDE");
        AtomicReference<InvitationLink> link = new AtomicReference<>();
        // The share is sent to the friend's user name; the callback stores the returned link,
        // which BackendTest.await then waits for.
        DeviceShareManager.getInstance().sendDeviceShareMessage("TNPUSAQ-004801-ABCDE", "en", "", 1, friend,
                (success, code, data) -> link.set(data));
        BackendTest.await(link);
        signIn("13800004802");

        NotificationActivity screen = open(NotificationActivity.class);
        RecyclerView channels = screen.findViewById(R.id.recyclerView);
        // Polls until the second channel has a title, so both channels are bound before they are
        // compared.
        awaitTrue(() -> text(channels, 1, R.id.tvTitle) != null);
        assertEquals(screen.getString(R.string.camera_share_device_message_accept, "13800004801"), text(channels, 0, R.id.tvSubTitle));
        assertEquals(screen.getString(R.string.camera_device_message_login_title), text(channels, 1, R.id.tvTitle));

        row(channels, 0).performClick();
        DeviceShareMessageActivity invitations = follow(screen, DeviceShareMessageActivity.class);
        RecyclerView invited = invitations.findViewById(R.id.recyclerView);
        assertEquals(screen.getString(R.string.album_today), text(invited, 0, R.id.tvDate));
        assertEquals("13800004801", text(invited, 1, R.id.tvUserNickName));

        row(channels, 1).performClick();
        DeviceLoginMessageActivity logins = follow(screen, DeviceLoginMessageActivity.class);
        RecyclerView days = logins.findViewById(R.id.recyclerView);
        // The login list loads on its own, so the first message row is awaited before the day
        // header and text are read.
        awaitTrue(() -> text(days, 1, R.id.tvMessage) != null);
        assertEquals(screen.getString(R.string.album_today), text(days, 0, R.id.tvDate));
        // The login detail row must show the same text as the channel's subtitle.
        assertEquals(text(channels, 1, R.id.tvSubTitle), text(days, 1, R.id.tvMessage));
    }

    /**
     * Measures and lays the list out at an exact 480x4000 so the RecyclerView binds the rows that
     * fit. findViewHolderForAdapterPosition gives null for a position that is not laid out, and
     * this then returns null too.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Returns null when the row or the view with this id is absent, rather than throwing, so
     * callers can wait for a value.
     */
    static String text(RecyclerView list, int position, int id) {
        View row = row(list, position);
        TextView view = row == null ? null : row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
