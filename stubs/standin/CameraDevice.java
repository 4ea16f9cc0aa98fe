/*
 * Stand-in for the Wi-Fi camera device (not the maker's firmware): a small TCP server on loopback.
 * Each connection starts with one UTF-8 text line. "LOGIN <password>" opens a control connection
 * (request/reply lines: GET/SET of version, format, size, fps; plus pushed "EVENT <n>" lines).
 * "STREAM <password>" opens a stream connection: frames of a 4-byte big-endian length + JPEG bytes.
 * Usage: java -cp target/classes standin.CameraDevice <port> [firmware version]
 */
package standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class CameraDevice {
    public static final String PASSWORD = "chird";
    static final String[] FORMATS = {"YUYV", "JPEG", "H264"};
    static final String[] SIZES = {"640x480", "1280x720", "1920x1080"};

    private final ServerSocket server;
    private final String version;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<Writer> controls = new CopyOnWriteArrayList<>();
    private int format = 2, width = 640, height = 480, fps = 15;

    public CameraDevice(int port, String version) throws IOException {
        this.version = version;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() { return server.getLocalPort(); }

    public void start() {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    sockets.add(s);
                    daemon(() -> handle(s));
                } catch (IOException e) {
                    return; // server socket closed
                }
            }
        });
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        for (Socket s : sockets) close(s);
    }

    /** Pushes "EVENT n" to every logged-in control connection. */
    public void sendParam(int n) {
        for (Writer w : controls) {
            try { send(w, "EVENT " + n); } catch (IOException e) { controls.remove(w); }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void close(Socket s) {
        sockets.remove(s);
        try { s.close(); } catch (IOException ignored) { }
    }

    private static void send(Writer w, String line) throws IOException {
        synchronized (w) { w.write(line + "\n"); w.flush(); }
    }

    private void handle(Socket s) {
        Writer w = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String first = in.readLine();
            if (first == null) return;
            if (first.equals("LOGIN " + PASSWORD)) {
                w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                send(w, "OK");
                controls.add(w);
                for (String line; (line = in.readLine()) != null; ) send(w, reply(line.trim()));
            } else if (first.split(" ")[0].equals("LOGIN")) {
                send(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), "ERR");
            } else if (first.equals("STREAM " + PASSWORD)) {
                stream(new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
            }
        } catch (IOException | InterruptedException e) {
            // client went away or device stopped: end quietly
        } finally {
            if (w != null) controls.remove(w);
            close(s);
        }
    }

    private synchronized String reply(String line) {
        String[] p = line.split(" ");
        if (p.length == 2 && p[0].equals("GET")) {
            switch (p[1]) {
                case "version": return "OK " + version;
                case "format": return "OK " + format;
                case "width": return "OK " + width;
                case "height": return "OK " + height;
                case "fps": return "OK " + fps;
                case "formats": return "OK " + String.join(",", FORMATS);
                case "sizes": return "OK " + String.join(",", SIZES);
                default: return "ERR";
            }
        }
        if (p.length != 3 || !p[0].equals("SET")) return "ERR";
        try {
            switch (p[1]) {
                case "format": {
                    int n = Integer.parseInt(p[2]);
                    if (n < 1 || n > FORMATS.length) return "ERR";
                    format = n;
                    return "OK";
                }
                case "size": {
                    if (!List.of(SIZES).contains(p[2])) return "ERR";
                    String[] wh = p[2].split("x");
                    width = Integer.parseInt(wh[0]);
                    height = Integer.parseInt(wh[1]);
                    return "OK";
                }
                case "fps": {
                    int n = Integer.parseInt(p[2]);
                    if (n < 1 || n > 30) return "ERR";
                    fps = n;
                    return "OK";
                }
                default: return "ERR";
            }
        } catch (NumberFormatException e) {
            return "ERR";
        }
    }

    // Frames are always JPEG whatever format is chosen: the SDK replacement decodes them to bitmaps.
    private void stream(DataOutputStream out) throws IOException, InterruptedException {
        for (int frame = 0; !server.isClosed(); frame++) {
            long t0 = System.currentTimeMillis();
            int w, h, rate;
            synchronized (this) { w = width; h = height; rate = fps; }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(picture(w, h, frame), "jpg", jpeg);
            out.writeInt(jpeg.size());
            jpeg.writeTo(out);
            out.flush();
            Thread.sleep(Math.max(0, 1000 / rate - (System.currentTimeMillis() - t0)));
        }
    }

    /** Not left-right symmetric: blue-to-orange gradient, white square bouncing up and down in the left third. */
    static BufferedImage picture(int w, int h, int frame) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 96), w, 0, new Color(255, 200, 0)));
        g.fillRect(0, 0, w, h);
        int side = h / 4, range = h - side, pos = (frame * 8) % (2 * range);
        g.setColor(Color.WHITE);
        g.fillRect(w / 12, pos < range ? pos : 2 * range - pos, side, side);
        g.dispose();
        return img;
    }

    public static void main(String[] args) throws IOException {
        CameraDevice device = new CameraDevice(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "3.20");
        device.start();
        System.out.println("camera device on 127.0.0.1:" + device.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try { device.sendParam(Integer.parseInt(line.trim())); } catch (NumberFormatException ignored) { }
        }
        device.stop();
        System.exit(0);
    }
}
