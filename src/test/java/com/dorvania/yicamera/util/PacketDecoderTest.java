/*
 * Encrypts a known text with AES in ECB mode without padding and wraps it as a 4-byte
 * little-endian length followed by the cipher blocks. It then checks that PacketDecoder returns
 * the text with the filler after the stated length zeroed.
 */
package com.dorvania.yicamera.util;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** An encrypted alert packet (length, then AES blocks) decrypted by PacketDecoder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketDecoderTest {

    @Test
    public void decryptsThePacketAndZeroesThePadding() throws Exception {
        byte[] plain = "motion at the front door".getBytes("ASCII");
        byte[] padded = Arrays.copyOf(plain, 32);
        // The 24 text bytes are filled out to 32, which is two AES blocks, with a non-zero byte so
        // the zeroing is visible; the packet is 4 + 32 = 36 bytes.
        Arrays.fill(padded, plain.length, 32, (byte) 0x5a);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes("ASCII"), "AES"));
        byte[] packet = ByteBuffer.allocate(4 + 32).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(plain.length).put(cipher.doFinal(padded)).array();

        // keys longer than 16 characters are cut to their first 16
        byte[] out = PacketDecoder.decryptPacket(packet, "0123456789abcdefEXTRA");

        // The output keeps all 32 bytes: the 24 text bytes followed by eight zeros in place of the
        // filler.
        assertArrayEquals(Arrays.copyOf(plain, 32), out);
    }
}
