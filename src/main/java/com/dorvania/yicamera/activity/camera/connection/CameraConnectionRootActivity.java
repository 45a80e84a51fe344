/*
 * Base for the camera connection screens: it applies the connection theme and back icon, keeps the
 * screen on, and puts a confirmation dialog in front of every exit. A single static SoundPool with
 * two preloaded voice prompts is shared by all subclasses. The first onCreate builds it,
 * subclasses play prompts through playSound, and it is torn down only when the user confirms an
 * exit dialog. Each resume checks Wi-Fi again and, if there is none, shows an alert whose confirm
 * also exits.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.WindowManager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.DensityUtil;

public class CameraConnectionRootActivity extends SimpleBarRootActivity {
    protected static SoundPool soundPool;
    private static SparseIntArray soundIds;
    /**
     * This is true between onResume and onPause, and showExitDialog does nothing while it is
     * false, so no dialog is raised while the page is not in the foreground.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to everything the base class
        // creates.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toolbar.setTitleTextColor(0xFF535353);
        if (soundPool == null) {
            // Make a sound pool up to limit 10 streams
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
            soundIds = new SparseIntArray();
            // Keys are raw resource ids and values are the SoundPool ids returned by load, so
            // playSound looks prompts up by their raw id.
            soundIds.append(R.raw.voice_bind_success, soundPool.load(this, R.raw.voice_bind_success, 1));
            soundIds.append(R.raw.voice_wait_scan_barcode, soundPool.load(this, R.raw.voice_wait_scan_barcode, 1));
        }
    }

    protected static void releaseSoundPool() {
        if (soundPool != null) {
            soundPool.release();
            soundIds.clear();
            soundIds = null;
            soundPool = null;
        }
    }

    protected static void playSound(int soundId) {
        if (soundIds == null || soundPool == null) {
            return;
        }
        // A raw id that was never loaded gives the SparseIntArray default of 0; the other
        // arguments play at full volume on both channels, priority 0, without looping and at
        // normal rate.
        soundPool.play(soundIds.get(soundId), 1, 1, 0, 0, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DensityUtil.setStatusBarDark(this, true);
        // Set before the Wi-Fi check, so that showExitDialog shows its alert.
        resumed = true;
        if (!getDialogHelper().isWifiConnected()) {
            showExitDialog(R.string.connect_to_wifi_msg, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onNavigationIconClick(View v) {
        showExitDialog(R.string.confirm_exit_camera_config, true);
    }

    @Override
    public void onBackPressed() {
        showExitDialog(R.string.confirm_exit_camera_config, true);
    }

    protected void showExitDialog(int msgResId, boolean showCancel) {
        if (!resumed) return;
        SimpleDialogCallback simpleDialogCallback = new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {

            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                // This releases the pool shared by every connection screen, so later playSound
                // calls are silent until another onCreate builds it again.
                releaseSoundPool();
                finish();
            }
        };
        if (showCancel) {
            getDialogHelper().showConfirm(msgResId, simpleDialogCallback);
        } else {
            getDialogHelper().showAlert(msgResId, 0, simpleDialogCallback);
        }
    }
}
