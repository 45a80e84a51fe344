/*
 * Builds a small PNG and uploads it twice, once as is and once as an encrypted packet. Glide then
 * loads both into ImageViews on an opened screen, and each must decode to the picture's 80 by 30
 * size. The packet is a little-endian length prefix followed by the AES/ECB ciphertext of the PNG,
 * zero-padded to whole 16-byte blocks. The sealed load hands the URL and key to
 * LocalUrlCodec.buildLocalUrl, and disk caching is off on both loads so each picture is fetched
 * from its upload.
 */
package com.dorvania.yicamera.base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.service.BackgroundServicesTest;
import com.dorvania.yicamera.util.LocalUrlCodec;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/** Pictures loaded by Glide through the module the manifest registers, plain or encrypted. */
public class GlideLoadingTest extends ScreenTest {

    @Test
    public void aPlainAndAnEncryptedAlertPictureAreShownInImageViews() throws Exception {
        byte[] png = picture(80, 30);
        String plain = BackgroundServicesTest.upload("alerts/plain-10401.png", png);
        // Rounds the PNG length up to a whole AES block. A 70-byte PNG gives (70 + 15) / 16 * 16 =
        // 80.
        int padded = (png.length + 15) / 16 * 16;
        // NoPadding leaves the padding to Arrays.copyOf below, which fills with zeros. The length
        // prefix records how many decrypted bytes belong to the picture.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("alertkey10401abc".getBytes("ASCII"), "AES"));
        // Four bytes of length plus the ciphertext. With the 70-byte example the packet is 84
        // bytes long and begins 46 00 00 00.
        byte[] packet = ByteBuffer.allocate(4 + padded).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(png.length).put(aes.doFinal(Arrays.copyOf(png, padded))).array();
        String encrypted = BackgroundServicesTest.upload("alerts/sealed-10401.bin", packet);

        // LoginAreaSelectActivity serves only as a host for the two ImageViews.
        Activity screen = open(LoginAreaSelectActivity.class);
        ImageView plainView = new ImageView(screen);
        ImageView sealedView = new ImageView(screen);
        screen.addContentView(plainView, new ViewGroup.LayoutParams(80, 60));
        screen.addContentView(sealedView, new ViewGroup.LayoutParams(80, 60));
        Glide.with(screen).load(plain).diskCacheStrategy(DiskCacheStrategy.NONE).into(plainView);
        Glide.with(screen).load(new GlideUrl(LocalUrlCodec.buildLocalUrl(encrypted, "alertkey10401abc")))
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(sealedView);

        // Both loads run asynchronously, so the test waits until both views hold a drawable.
        awaitTrue(() -> plainView.getDrawable() != null && sealedView.getDrawable() != null);
        for (Drawable shown : new Drawable[]{plainView.getDrawable(), sealedView.getDrawable()}) {
            assertEquals(80, shown.getIntrinsicWidth());
            assertEquals(30, shown.getIntrinsicHeight());
        }
    }

    private static byte[] picture(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Sets one red pixel so the image is not a single flat colour.
        image.setRGB(0, 0, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
