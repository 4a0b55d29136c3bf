/*
 * Robolectric tests of the phone-to-TV link, each run against local sockets and a local HTTP
 * server. They cover several paths: connecting by typed ip:port or by PIN resolved through the
 * cloud endpoint, obeying a command packet sent by the TV, and disconnecting. They also check that
 * KageProtocol frames packets and rejects malformed ones, that UDP discovery replies are parsed
 * with fallbacks and merged per IP, and that a QR code in a camera frame starts a connection.
 * Tests set TvDiscoveryClient.INSTANCE settings, which are shared across the JVM, before launching
 * the activity.
 */
package com.calvovex.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovex.mobile.net.DiscoveredTv;
import com.calvovex.mobile.net.TvDiscoveryClient;
import com.calvovex.shared.AnimeEffect;
import com.calvovex.shared.KageProtocol;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TvLinkTest {
    private static ServerSocket tvSocket() throws Exception {
        // Port 0 picks a free ephemeral port on loopback. The backlog of 5 lets several connect
        // attempts queue during one test.
        ServerSocket tv = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // This bounds each accept() to 10 s, so a phone that never connects fails the test instead
        // of hanging it.
        tv.setSoTimeout(10000);
        return tv;
    }

    private static Socket accept(ServerSocket tv) throws Exception {
        Socket s = tv.accept();
        // Reads on the accepted socket are bounded to 5 s, so a missing packet or EOF surfaces as
        // a timeout.
        s.setSoTimeout(5000);
        return s;
    }

    private static boolean toastHas(String text) {
        // String.valueOf turns a null latest toast into the text "null", so the check can keep
        // polling instead of throwing before any toast appears.
        return TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text), 8000);
    }

    @Test
    public void typedIpOrPinConnectsObeysTheTvAndDisconnects() throws Exception {
        // Discovery broadcasts go to loopback, so no probe leaves this machine during the test.
        TvDiscoveryClient.INSTANCE.setBroadcastAddress("127.0.0.1");
        try (ServerSocket tv = tvSocket()) {
            HttpServer cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            cloud.createContext("/api/pair/resolve", ex -> {
                // Only the query code=2468 resolves, and it resolves to this test's TV socket. Any
                // other code, such as 9999 below, gets {"ok":false}.
                byte[] body = ("code=2468".equals(ex.getRequestURI().getQuery())
                    ? "{\"ok\":true,\"tvIp\":\"127.0.0.1\",\"tvPort\":" + tv.getLocalPort() + ",\"tvName\":\"TV\"}"
                    : "{\"ok\":false}").getBytes(UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            cloud.start();
            // The app's cloud calls are redirected to this ephemeral server.
            TvDiscoveryClient.INSTANCE.setCloudBaseUrl("http://127.0.0.1:" + cloud.getAddress().getPort());
            ActivityController<MainActivity> c = TestSupport.launch();
            MainActivity a = c.get();
            EditText field = a.findViewById(AppResources.id.edtPinOrIp);
            TextView status = a.findViewById(AppResources.id.txtConnStatus);
            ViewGroup effects = a.findViewById(AppResources.id.effectContainer);

            // First path: an explicit ip:port, which connects directly to the socket without the
            // cloud.
            field.setText("127.0.0.1:" + tv.getLocalPort());
            TestSupport.click(a, AppResources.id.btnConnectCode);
            Socket s = accept(tv);
            assertTrue(TestSupport.waitFor(() -> status.getText().toString().startsWith("متصل بالتلفاز 127.0.0.1"), 5000));
            byte[] cmd = "{\"cmd\":\"effect\",\"value\":\"chidori\"}".getBytes(UTF_8);
            // Type 4 carries a JSON command from the TV. Selecting the chidori effect should mark
            // the effect child at CHIDORI's ordinal as selected.
            KageProtocol.INSTANCE.writePacket(new DataOutputStream(s.getOutputStream()), (byte) 4, cmd, cmd.length);
            assertTrue(TestSupport.waitFor(() -> effects.getChildAt(AnimeEffect.CHIDORI.ordinal()).isSelected(), 5000));
            // A second tap while connected disconnects.
            TestSupport.click(a, AppResources.id.btnConnectCode);
            assertTrue(status.getText().toString().startsWith("غير متصل"));
            // A read of -1 means the phone closed its side of the socket, not just its UI state.
            assertEquals(-1, s.getInputStream().read());

            // Second path: a bare PIN, which the app resolves through /api/pair/resolve to the
            // same socket.
            field.setText("2468");
            TestSupport.click(a, AppResources.id.btnConnectCode);
            Socket s2 = accept(tv);
            assertTrue(TestSupport.waitFor(() -> status.getText().toString().startsWith("متصل بالتلفاز"), 5000));
            // The new session carries what the phone sends (no sender left from the first takes it).
            MainActivity.sendAudioPcm(a, new byte[] {1, 2, 3});
            // Type 3 is what sendAudioPcm produced, and it arrived on the new socket s2.
            KageProtocol.Packet p = KageProtocol.INSTANCE.readPacket(new DataInputStream(s2.getInputStream()));
            assertEquals(3, p.getType());
            TestSupport.click(a, AppResources.id.btnConnectCode);

            // The cloud answers ok:false for this code, and the resulting toast is expected to
            // name the code.
            field.setText("9999");
            TestSupport.click(a, AppResources.id.btnConnectCode);
            assertTrue(toastHas("9999"));
            // Whitespace-only input counts as empty and brings up the toast that asks for a PIN.
            field.setText("  ");
            TestSupport.click(a, AppResources.id.btnConnectCode);
            assertTrue(toastHas("أدخل رمز PIN"));
            cloud.stop(0);
            c.pause().stop().destroy();
        }
    }

    @Test
    public void kageProtocolFramesAndRejects() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // The length argument 3 sends only the first three of the four bytes, so the payload read
        // back is {9, 8, 7}.
        KageProtocol.INSTANCE.writePacket(out, (byte) 2, new byte[] {9, 8, 7, 6}, 3);
        // A zero-length packet is legal and reads back with an empty payload.
        KageProtocol.INSTANCE.writePacket(out, (byte) 9, new byte[0], 0);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
        KageProtocol.Packet p = KageProtocol.INSTANCE.readPacket(in);
        assertEquals(2, p.getType());
        assertArrayEquals(new byte[] {9, 8, 7}, p.getPayload());
        assertEquals(0, KageProtocol.INSTANCE.readPacket(in).getPayload().length);

        // Each case has a 7-byte header (2 magic, 1 type, 4 length) and 2 payload bytes. A wrong
        // magic, a negative length, or a length over MAX_PACKET_BYTES each give null.
        assertNull(KageProtocol.INSTANCE.readPacket(stream(0x4B48, 4, 0)));
        assertNull(KageProtocol.INSTANCE.readPacket(stream(0x4B47, 4, -1)));
        assertNull(KageProtocol.INSTANCE.readPacket(stream(0x4B47, 4, KageProtocol.MAX_PACKET_BYTES + 1)));
        // A valid header that claims 10 bytes when only 2 follow runs out mid-payload, which gives
        // EOFException.
        assertThrows(EOFException.class, () -> KageProtocol.INSTANCE.readPacket(stream(0x4B47, 4, 10)));
        byte[] half = {0x4B, 0x47, 4, 0};
        // Four bytes are fewer than the 7-byte header, which also gives EOFException.
        assertThrows(EOFException.class, () -> KageProtocol.INSTANCE.readPacket(new DataInputStream(new ByteArrayInputStream(half))));
    }

    private static DataInputStream stream(int magic, int type, int length) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(magic);
        out.writeByte(type);
        out.writeInt(length);
        // Two trailing bytes are always written after the header, whatever length the header
        // claims.
        out.write(new byte[] {1, 2});
        return new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
    }

    @Test
    public void discoveryRepliesFallBackAndCollapse() throws Exception {
        TvDiscoveryClient.INSTANCE.setBroadcastAddress("127.0.0.1");
        // The responder binds the real discovery port on loopback, so the test fails if another
        // process already holds that port.
        try (DatagramSocket responder = new DatagramSocket(KageProtocol.DISCOVERY_PORT, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try {
                    DatagramPacket probe = new DatagramPacket(new byte[64], 64);
                    responder.receive(probe);
                    // Anything other than the exact discovery request is ignored and no replies
                    // are sent.
                    if (!new String(probe.getData(), 0, probe.getLength(), UTF_8).equals(KageProtocol.DISCOVERY_REQUEST)) return;
                    for (String r : new String[] {"CALVOVEX_TV_V1|10.0.0.5|9455", "CALVOVEX_TV_V1| |9460|1111|Blank",
                            "CALVOVEX_TV_V1|10.0.0.7|x|2222", "CALVOVEX_TV_V1|10.0.0.8|9455|3333|Old",
                            "CALVOVEX_TV_V1|10.0.0.8|9455|3333|New"}) {
                        byte[] d = r.getBytes(UTF_8);
                        responder.send(new DatagramPacket(d, d.length, probe.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            t.start();
            Map<String, DiscoveredTv> byIp = new HashMap<>();
            for (DiscoveredTv tv : TvDiscoveryClient.INSTANCE.discoverLocalTvs(800)) byIp.put(tv.getIp(), tv);
            // The join happens after discovery returns, so all replies had been sent before the
            // map is checked.
            t.join();
            assertEquals(3, byIp.size());
            assertEquals(new DiscoveredTv("127.0.0.1", 9460, "1111", "Blank"), byIp.get("127.0.0.1"));
            assertEquals(new DiscoveredTv("10.0.0.7", 9455, "2222", "Android TV"), byIp.get("10.0.0.7"));
            assertEquals("New", byIp.get("10.0.0.8").getDeviceName());
        }
    }

    @Test
    public void qrCodeInACameraFrameConnects() throws Exception {
        try (ServerSocket tv = tvSocket()) {
            ActivityController<MainActivity> c = TestSupport.launch();
            MainActivity a = c.get();
            TestSupport.click(a, AppResources.id.btnScanQr);
            // The QR payload is the same ip:port text the user could type into the field.
            BitMatrix m = new QRCodeWriter().encode("127.0.0.1:" + tv.getLocalPort(), BarcodeFormat.QR_CODE, 160, 160);
            int[] argb = new int[160 * 160];
            // Index i maps to x = i % 160 and y = i / 160; for example i = 161 is pixel (1, 1).
            // Set modules become opaque black, the rest opaque white.
            for (int i = 0; i < argb.length; i++) argb[i] = m.get(i % 160, i / 160) ? 0xFF000000 : 0xFFFFFFFF;
            AtomicBoolean closed = new AtomicBoolean();
            new MainActivityCallback(a, 0).analyze(TestSupport.rgbaFrame(160, 160, argb, 0L, closed));
            // The analyzer must close the frame; otherwise CameraX would stop delivering new
            // frames.
            assertTrue(closed.get());
            Socket s = accept(tv);
            TextView status = a.findViewById(AppResources.id.txtConnStatus);
            assertTrue(TestSupport.waitFor(() -> status.getText().toString().startsWith("متصل بالتلفاز 127.0.0.1"), 5000));
            s.close();
            c.pause().stop().destroy();
        }
    }
}
