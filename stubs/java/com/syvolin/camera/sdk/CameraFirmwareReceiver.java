// Stand-in for the camera's firmware receiver, which UpdateFirmwareTcpService talks to over the
// camera's hotspot: JSON lines on port 3333 (device type, size and MD5 check, update status,
// reboot) and the raw image on port 4444. It listens on this machine (point the app at it with
// -Dyicamera.camera.host=127.0.0.1); its update status follows the bytes it really received. The
// image is opaque to it, so the version it reports after an update is the image's MD5 prefix.
package com.syvolin.camera.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraFirmwareReceiver {
    public static final int MSG_PORT = 3333;
    public static final int UPLOAD_PORT = 4444;

    private final int devType;
    private ServerSocket msgServer;
    private ServerSocket uploadServer;
    // the image announced by the size check, and what has arrived of it
    private long expectedSize = -1;
    private String expectedMd5;
    private long received;
    private String receivedMd5;
    /** Update steps after a good image: 2 checked, 3 written, 4 done. */
    private int step;

    /** devType: 0 for a y10, 1 for a y22, 2 for a y11 camera. */
    public CameraFirmwareReceiver(int devType) {
        this.devType = devType;
    }

    public void start() throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        msgServer = new ServerSocket(MSG_PORT, 4, local);
        uploadServer = new ServerSocket(UPLOAD_PORT, 4, local);
        accept(msgServer, true);
        accept(uploadServer, false);
    }

    public void close() throws IOException {
        msgServer.close();
        uploadServer.close();
    }

    private void accept(final ServerSocket server, final boolean messages) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try (Socket s = socket) {
                                    if (messages) {
                                        talk(s);
                                    } else {
                                        receive(s.getInputStream());
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "camera-firmware-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private void talk(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        for (String line; (line = in.readLine()) != null; ) {
            out.write((answer(line) + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private synchronized String answer(String request) {
        String method = field(request, "method");
        if ("dev_type_req".equals(method)) {
            return "{\"method\": \"dev_type_resp\", \"dev_type\": " + devType + "}";
        } else if ("file_size_check_req".equals(method)) {
            String size = field(request, "file_size");
            expectedMd5 = field(request, "file_md5");
            expectedSize = size == null ? -1 : Long.parseLong(size);
            received = 0;
            receivedMd5 = null;
            step = 0;
            boolean ok = expectedSize > 0 && expectedMd5 != null && expectedMd5.matches("[0-9a-fA-F]{32}");
            return "{\"method\": \"file_size_check_resp\", \"check_result\": " + (ok ? 1 : 0) + "}";
        } else if ("update_process_req".equals(method)) {
            return "{\"method\": \"update_process_resp\", \"update_process\": " + status() + ", \"version\": \""
                    + (step == 4 ? receivedMd5.substring(0, 8) : "") + "\"}";
        } else if ("reboot_req".equals(method)) {
            expectedSize = -1;
            step = 0;
            return "{\"method\": \"reboot_resp\"}";
        }
        return "{\"method\": \"unknown\"}";
    }

    /**
     * 0 waiting for an image, 1 receiving, then one step per query for a complete image with the
     * announced MD5: 2 checked, 3 written, 4 done; 5 when the image is not the one announced.
     */
    private int status() {
        if (expectedSize < 0) {
            return 0;
        }
        if (receivedMd5 == null) {
            return 1;
        }
        if (received != expectedSize || !receivedMd5.equalsIgnoreCase(expectedMd5)) {
            return 5;
        }
        step = Math.min(4, Math.max(2, step + 1));
        return step;
    }

    private void receive(InputStream in) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            md5.update(buffer, 0, n);
            synchronized (this) {
                received += n;
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format("%02x", b));
        }
        synchronized (this) {
            receivedMd5 = hex.toString();
        }
    }

    /** The value of a top-level "name": value pair of a one-line JSON object. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|-?\\d+)").matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }
}
