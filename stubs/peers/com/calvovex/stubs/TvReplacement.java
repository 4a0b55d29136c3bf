/*
 * Stand-in for the Calvovex TV app, which is not here; written from the phone's callers only
 * (TvDiscoveryClient, KageStreamClient, KageProtocol). It answers LAN discovery on UDP 9456, takes
 * the phone's Kage stream on TCP 9455 (or the port given) and prints one line per packet, saves a
 * pushed TV-app update to a file, and sends each line typed to it to the phone as a remote command.
 * Run: stubs/peer.sh tv [PIN [NAME [PORT]]]
 */
package com.calvovex.stubs;

import com.calvovex.shared.KageProtocol;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public final class TvReplacement {
    private static volatile DataOutputStream phone;

    public static void main(String[] args) throws Exception {
        String pin = args.length > 0 ? args[0] : "4321";
        String name = args.length > 1 ? args[1] : "Calvovex TV";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : KageProtocol.STREAM_PORT;
        String ip = KageProtocol.INSTANCE.getLocalIpv4Address();
        ServerSocket server = new ServerSocket(port);
        DatagramSocket discovery = new DatagramSocket(KageProtocol.DISCOVERY_PORT);
        System.out.println("TV " + name + " pin " + pin + ", QR text: " + ip + ":" + port);
        Thread answer = new Thread(() -> {
            byte[] reply = (KageProtocol.DISCOVERY_REPLY_PREFIX + "|" + ip + "|" + port + "|" + pin + "|" + name).getBytes(StandardCharsets.UTF_8);
            byte[] buf = new byte[256];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    discovery.receive(p);
                    if (!KageProtocol.DISCOVERY_REQUEST.equals(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).trim())) continue;
                    discovery.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    System.out.println("discovery from " + p.getAddress().getHostAddress() + ", answered");
                } catch (Exception e) {
                    System.out.println("discovery: " + e);
                }
            }
        });
        answer.setDaemon(true);
        answer.start();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> receive(s)).start();
                } catch (Exception e) {
                    System.out.println("accept: " + e);
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty()) continue;
            DataOutputStream out = phone;
            if (out == null) {
                System.out.println("no phone connected");
                continue;
            }
            byte[] json = new JSONObject().put("cmd", words[0]).put("value", words.length > 1 ? words[1] : "").toString().getBytes(StandardCharsets.UTF_8);
            try {
                synchronized (out) {
                    KageProtocol.INSTANCE.writePacket(out, KageProtocol.TYPE_CONTROL_JSON, json, json.length);
                }
                System.out.println("sent control " + new String(json, StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.out.println("send failed: " + e);
            }
        }
    }

    private static void receive(Socket s) {
        String from = s.getInetAddress().getHostAddress();
        System.out.println("phone connected from " + from);
        File apk = null;
        FileOutputStream apkOut = null;
        int chunks = 0;
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(s.getOutputStream());
            phone = out;
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                KageProtocol.Packet p = KageProtocol.INSTANCE.readPacket(in);
                if (p == null) {
                    System.out.println("bad packet header, closing");
                    break;
                }
                byte[] b = p.getPayload();
                ByteBuffer bb = ByteBuffer.wrap(b);
                switch (p.getType()) {
                    case KageProtocol.TYPE_VIDEO_CONFIG:
                        System.out.println("video config " + bb.getInt() + "x" + bb.getInt() + ", csd " + bb.getInt() + " bytes");
                        break;
                    case KageProtocol.TYPE_VIDEO_FRAME:
                        long pts = bb.getLong();
                        boolean key = (bb.getInt() & 1) != 0;
                        System.out.println("video frame pts " + pts + " us, " + (b.length - 12) + " bytes" + (key ? ", key" : ""));
                        break;
                    case KageProtocol.TYPE_AUDIO_PCM:
                        System.out.println("audio pcm " + b.length + " bytes");
                        break;
                    case KageProtocol.TYPE_CONTROL_JSON:
                        System.out.println("control " + new String(b, StandardCharsets.UTF_8));
                        break;
                    case KageProtocol.TYPE_OTA_START:
                        apk = File.createTempFile("calvovex-tv-update-", ".apk");
                        apkOut = new FileOutputStream(apk);
                        chunks = 0;
                        System.out.println("tv update start");
                        break;
                    case KageProtocol.TYPE_OTA_CHUNK:
                        if (apkOut != null) apkOut.write(b);
                        System.out.println("tv update chunk " + chunks++ + ", " + b.length + " bytes");
                        break;
                    case KageProtocol.TYPE_OTA_END:
                        if (apkOut != null) {
                            apkOut.close();
                            apkOut = null;
                            System.out.println("tv update end, saved " + apk + " (" + apk.length() + " bytes)");
                        } else {
                            System.out.println("tv update end without start");
                        }
                        break;
                    default:
                        System.out.println("packet type " + p.getType() + ", " + b.length + " bytes");
                }
            }
        } catch (Exception e) {
            System.out.println("phone link ended: " + e);
        } finally {
            if (phone == out) phone = null;
            try {
                if (apkOut != null) apkOut.close();
                s.close();
            } catch (Exception ignored) {
            }
        }
        System.out.println("phone " + from + " disconnected");
    }
}
