package com.dorvania.yicamera.base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.fragment.AlertCentreTest;
import com.dorvania.yicamera.fragment.AlertFragment;
import com.dorvania.yicamera.fragment.MessageFragment;
import com.dorvania.yicamera.service.BackgroundServicesTest;
import com.dorvania.yicamera.util.LocalUrlCodec;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import standin.backend.StandInServer;

/** Job #104: pictures loaded by Glide through the module the manifest registers, plain or encrypted, as alert rows show them. */
public class GlideLoadingTest extends ScreenTest {

    @Test
    public void aPlainAndAnEncryptedAlertPictureAreShownInImageViews() throws Exception {
        byte[] png = picture(80, 30);
        String plain = BackgroundServicesTest.upload("alerts/plain-10401.png", png);
        String encrypted = BackgroundServicesTest.upload("alerts/sealed-10401.bin", sealed(png, "alertkey10401abc"));

        Activity screen = open(LoginAreaSelectActivity.class);
        ImageView plainView = new ImageView(screen);
        ImageView sealedView = new ImageView(screen);
        screen.addContentView(plainView, new ViewGroup.LayoutParams(80, 60));
        screen.addContentView(sealedView, new ViewGroup.LayoutParams(80, 60));
        Glide.with(screen).load(plain).diskCacheStrategy(DiskCacheStrategy.NONE).into(plainView);
        Glide.with(screen).load(new GlideUrl(LocalUrlCodec.buildLocalUrl(encrypted, "alertkey10401abc")))
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(sealedView);

        awaitTrue(() -> plainView.getDrawable() != null && sealedView.getDrawable() != null);
        for (Drawable shown : new Drawable[]{plainView.getDrawable(), sealedView.getDrawable()}) {
            assertEquals(80, shown.getIntrinsicWidth());
            assertEquals(30, shown.getIntrinsicHeight());
        }
    }

    /** A camera's alert picture, sealed with its key, shows in the alert's row of the messages tab. */
    @Test
    public void anAlertsSealedPictureShowsInItsRow() throws Exception {
        // As on a phone, bytes that are no picture decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String userid = StandInServer.addUser("kate@example.com", "Secret#123");
        StandInServer.bindToUser(userid, "TNPUSAQ-010402-ABCDE", 10000);
        String picture = BackgroundServicesTest.upload("alerts/sealed-10402.bin", sealed(picture(80, 30), "alertkey10402abc"));
        StandInServer.addAlert("TNPUSAQ-010402-ABCDE", System.currentTimeMillis() - 60000, 0, 1, picture, picture + ".mp4", "alertkey10402abc");

        MainActivity home = signInThroughLoginScreen(USA, "kate@example.com", "Secret#123");
        home.findViewById(R.id.rbMessageTab).performClick();
        AlertFragment alerts = (AlertFragment) home.getSupportFragmentManager().findFragmentByTag("alert");
        RecyclerView list = AlertCentreTest.child(alerts, MessageFragment.class).getView().findViewById(R.id.cameraAlertList);
        AlertCentreTest.awaitRows(list, 1);
        ImageView thumbnail = AlertCentreTest.row(list, 1).findViewById(R.id.messageItemAlertImg);
        // The picture replaces the placeholder (64 x 36), cropped to the thumbnail's size.
        awaitTrue(() -> thumbnail.getDrawable() instanceof BitmapDrawable && thumbnail.getWidth() > 64
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == thumbnail.getWidth());
    }

    /** The picture as a camera uploads it: its length, then the picture AES-encrypted with the key. */
    private static byte[] sealed(byte[] png, String key) throws Exception {
        int padded = (png.length + 15) / 16 * 16;
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("ASCII"), "AES"));
        return ByteBuffer.allocate(4 + padded).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(png.length).put(aes.doFinal(Arrays.copyOf(png, padded))).array();
    }

    private static byte[] picture(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
