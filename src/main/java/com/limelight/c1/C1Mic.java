/*
 * Streams microphone audio to a host over UDP and checks that this path works. start replaces any
 * running stream with a single instance held in the static active field. That instance's
 * background thread reads 10 ms blocks of 48 kHz mono 16-bit PCM and sends each one as a packet:
 * the 4-byte audio magic, a 2-byte little-endian sequence number, then the samples. stop clears
 * the field and waits for the thread to end. selfTest and probe open their own sockets: probe
 * waits for a reply to a ping, and selfTest streams for 2.5 seconds and turns the host's replies
 * into the JSON that json builds.
 */
package com.limelight.c1;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * ส่งเสียงไมค์ 48kHz s16le mono ไปยัง host ทาง UDP port 50555
 * แพ็กเก็ต = "C1MA" + ลำดับ 2 ไบต์ + PCM 10ms
 */
public class C1Mic {

    private static final String TAG = "C1Mic";
    private static final int PORT = 50555;
    private static final int RATE = 48000;
    private static final int BLOCK_SAMPLES = 480;            // 10ms @ 48k
    /**
     * Two bytes per 16-bit mono sample, so one block is 960 bytes, and a packet is 966 bytes once
     * the 6-byte header is added.
     */
    private static final int BLOCK_BYTES = BLOCK_SAMPLES * 2;
    private static final byte[] MAGIC_AUDIO = {'C', '1', 'M', 'A'};

    /**
     * At most one streaming instance exists at a time; start and stop are synchronized on the
     * class and are the only places that change this field.
     */
    private static volatile C1Mic active;

    private final String host;
    /**
     * Volatile so that the capture thread sees shutdown's write and leaves its loops.
     */
    private volatile boolean running;
    private Thread thread;
    private AudioRecord recorder;

    private C1Mic(String host) {
        this.host = host;
    }

    public static boolean isRunning() {
        // The volatile field is read once into a local, so the null check and the running check
        // use the same instance.
        C1Mic m = active;
        return m != null && m.running;
    }

    public static boolean hasPermission(Context ctx) {
        return ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** เริ่มสตรีมไมค์ (เรียกหลังมีสิทธิ์ไมค์แล้วเท่านั้น) */
    public static synchronized void start(Context ctx, String host) {
        // Any current stream is stopped first, so calling start again, even with an empty host or
        // no permission, leaves nothing running.
        stop();
        if (host == null || host.isEmpty()) {
            return;
        }
        if (!hasPermission(ctx)) {
            Log.w(TAG, "ยังไม่ได้สิทธิ์ไมโครโฟน — ข้ามการส่งไมค์");
            return;
        }
        active = new C1Mic(host);
        active.run();
    }

    public static synchronized void stop() {
        C1Mic m = active;
        active = null;
        if (m != null) {
            m.shutdown();
        }
    }

    private void run() {
        running = true;
        thread = new Thread(this::loop, "c1-mic");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private void shutdown() {
        running = false;
        if (thread != null) {
            try {
                // Waits at most 1.5 s for the loop to notice running is false; the thread
                // reference is dropped either way.
                thread.join(1500);
            } catch (InterruptedException ignored) {
            }
            thread = null;
        }
    }

    /** ลูปจับไมค์ → UDP */
    private void loop() {
        DatagramSocket sock = null;
        try {
            InetAddress addr = InetAddress.getByName(host);
            sock = new DatagramSocket();
            // Requests the low-delay type-of-service bit for the outgoing packets.
            sock.setTrafficClass(0x10);

            int minBuf = AudioRecord.getMinBufferSize(
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The record buffer is at least eight blocks (7680 bytes, 80 ms); if getMinBufferSize
            // returns an error value (0 or less), 7680 is used. For example, a minimum of 3840
            // becomes 7680.
            int bufSize = Math.max(minBuf <= 0 ? BLOCK_BYTES * 8 : minBuf, BLOCK_BYTES * 8);
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "เปิดไมค์ไม่สำเร็จ (state=" + recorder.getState() + ")");
                return;
            }
            recorder.startRecording();

            byte[] pcm = new byte[BLOCK_BYTES];
            byte[] pkt = new byte[4 + 2 + BLOCK_BYTES];   // magic4 + seq2 + pcm
            System.arraycopy(MAGIC_AUDIO, 0, pkt, 0, 4);
            int seq = 0;
            long sent = 0;
            while (running) {
                int n = 0;
                // Fills exactly one block, since read may return fewer bytes than asked; a result
                // of 0 or less ends the attempt early.
                while (n < pcm.length && running) {
                    int r = recorder.read(pcm, n, pcm.length - n);
                    if (r <= 0) {
                        break;
                    }
                    n += r;
                }
                // A partial block is discarded rather than sent, so every packet carries exactly
                // 480 samples.
                if (n < pcm.length) continue;
                // Sequence in little-endian order: seq 300 gives bytes 44 and 1.
                pkt[4] = (byte) (seq & 0xff);
                pkt[5] = (byte) ((seq >> 8) & 0xff);
                System.arraycopy(pcm, 0, pkt, 6, BLOCK_BYTES);
                // The counter wraps from 65535 back to 0 to fit the 2-byte field.
                seq = (seq + 1) & 0xffff;
                try {
                    sock.send(new DatagramPacket(pkt, pkt.length, addr, PORT));
                    sent++;
                } catch (Exception e) {
                    // Checked after seq has been incremented, so while nothing has ever been sent
                    // a failure is logged only once every 200 blocks (about 2 s); after the first
                    // success, failures are not logged.
                    if (sent == 0 && (seq % 200) == 0) {
                        Log.w(TAG, "ส่งไมค์ไม่ผ่าน: " + e);
                    }
                }
            }
            Log.i(TAG, "หยุดส่งไมค์ (ส่งไปทั้งหมด " + sent + " แพ็กเก็ต)");
        } catch (Exception e) {
            Log.e(TAG, "ไมค์พัง: " + e, e);
        } finally {
            try {
                if (recorder != null) {
                    // release still runs even when stop throws.
                    try { recorder.stop(); } catch (Exception ignored) { }   // throws on a recorder that never initialized
                    recorder.release();
                }
            } catch (Exception ignored) {
            }
            recorder = null;
            if (sock != null) {
                sock.close();
            }
        }
    }

    // ---------------- self test ----------------

    /**
     * ทดสอบไมค์ราว 2.5 วินาที:
     *  - ยิงแพ็กเก็ตเสียง C1MA แล้วรอคำตอบ C1MR (ข้อมูลเครื่อง) / C1ML (ระดับเสียง)
     *  - คืนผลเป็น JSON {ok, message}
     */
    public static String selfTest(Context ctx, String host) {
        if (!hasPermission(ctx)) {
            return json(false, "ยังไม่ได้อนุญาตให้แอปใช้ไมค์");
        }
        if (host == null || host.isEmpty()) {
            return json(false, "ยังไม่มีเครื่อง — กดเช่าก่อน");
        }
        // Any live stream is stopped so that this test can open the microphone itself.
        if (isRunning()) {
            stop();
        }
        DatagramSocket sock = null;
        AudioRecord rec = null;
        try {
            InetAddress addr = InetAddress.getByName(host);
            sock = new DatagramSocket();
            // The short receive timeout keeps each loop pass from stalling the 10 ms capture pace
            // for long when the host is silent.
            sock.setSoTimeout(120);

            // ping บอก host ให้ตอบ C1MR + เปิดช่องอ่าน C1ML
            byte[] ping = {'C', '1', 'M', 'P'};
            // Sent once before capture starts; replies are read inside the loop below.
            sock.send(new DatagramPacket(ping, ping.length, addr, PORT));

            int minBuf = AudioRecord.getMinBufferSize(
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int bufSize = Math.max(minBuf <= 0 ? BLOCK_BYTES * 8 : minBuf, BLOCK_BYTES * 8);
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                return json(false, "เปิดไมค์ไม่ได้ — อาจมีแอปอื่นใช้ไมค์อยู่ ลองปิดแอปโทร/อัดเสียงก่อน");
            }
            rec.startRecording();

            byte[] pcm = new byte[BLOCK_BYTES];
            byte[] pkt = new byte[4 + 2 + BLOCK_BYTES];
            System.arraycopy(MAGIC_AUDIO, 0, pkt, 0, 4);
            byte[] rb = new byte[512];
            int seq = 0, peak = 0, mlCount = 0, sentCount = 0, level = 0;
            boolean hostAnswered = false;
            String reach = null;
            long until = System.currentTimeMillis() + 2500;
            while (System.currentTimeMillis() < until) {
                int n = 0;
                while (n < pcm.length) {
                    int r = rec.read(pcm, n, pcm.length - n);
                    if (r <= 0) break;
                    n += r;
                }
                if (n < pcm.length) continue;
                // Tracks the largest absolute sample in the test: the bytes form a little-endian
                // signed short, so 0x00,0x80 decode to -32768 and give a peak of 32768.
                for (int i = 0; i + 1 < pcm.length; i += 2) {
                    int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                    int a = Math.abs(s);
                    if (a > peak) peak = a;
                }
                pkt[4] = (byte) (seq & 0xff);
                pkt[5] = (byte) ((seq >> 8) & 0xff);
                System.arraycopy(pcm, 0, pkt, 6, BLOCK_BYTES);
                seq = (seq + 1) & 0xffff;
                try {
                    sock.send(new DatagramPacket(pkt, pkt.length, addr, PORT));
                    sentCount++;
                } catch (Exception ignored) {
                }

                try {
                    DatagramPacket rp = new DatagramPacket(rb, rb.length);
                    // At most one reply is read per block sent; a timeout only skips the read for
                    // that pass.
                    sock.receive(rp);
                    if (rp.getLength() >= 4
                            && rb[0] == 'C' && rb[1] == '1' && rb[2] == 'M') {
                        if (rb[3] == 'R') {
                            hostAnswered = true;
                            // An R reply's payload after the 4-byte magic is kept as UTF-8 text
                            // and later parsed as JSON.
                            reach = new String(rb, 4, rp.getLength() - 4, "UTF-8");
                        } else if (rb[3] == 'L' && rp.getLength() >= 8) {
                            hostAnswered = true;
                            mlCount++;
                            // An L reply carries a little-endian 32-bit value in bytes 4 to 7; the
                            // largest one is kept.
                            int v = (rb[4] & 0xff) | ((rb[5] & 0xff) << 8)
                                    | ((rb[6] & 0xff) << 16) | ((rb[7] & 0xff) << 24);
                            // ระดับเสียงจากเครื่องปลายทาง เก็บไว้แต่ยังไม่ได้ใช้
                            if (v > level) level = v;
                        }
                    }
                } catch (SocketTimeoutException ignored) {
                }
            }

            // 150 is the peak threshold that only chooses between the two success messages; a
            // quiet microphone still passes.
            boolean capturing = peak >= 150;
            // Failures are checked in order: nothing sent, then no reply of any kind, then no L
            // reply, then the cable field.
            if (sentCount == 0) {
                return json(false, "ส่งเสียงออกจากมือถือไม่ได้ — เช็คอินเทอร์เน็ต/VPN");
            }
            if (!hostAnswered) {
                return json(false, "เสียงส่งออกไปแล้วแต่เครื่องร้านไม่ตอบ — เครื่องอาจยังไม่พร้อม แจ้งพนักงานได้เลย");
            }
            if (mlCount == 0) {
                return json(false, "เครื่องร้านตอบแล้ว แต่เสียงจริงไปไม่ถึง — เน็ตอาจตัดแพ็กเก็ตใหญ่ทิ้ง แจ้งพนักงานพร้อมบอกชื่อเครื่อง");
            }
            // If the R payload does not parse as JSON, the exception is swallowed and the test
            // falls through to success.
            if (reach != null) {
                try {
                    String cable = new JSONObject(reach).optString("cable", "");
                    // Both a missing key (the empty default) and the literal text null count as no
                    // cable.
                    if (cable.isEmpty() || "null".equals(cable)) {
                        return json(false, "เสียงถึงเครื่องร้านแล้ว แต่เครื่องนี้ยังไม่มีท่อเสียง"
                                + " (VB-CABLE) — แจ้งพนักงานพร้อมบอกชื่อเครื่อง");
                    }
                } catch (Exception ignored) {
                }
            }
            return json(true, capturing
                    ? "ไมค์พร้อมใช้งาน — เสียงถึงเครื่องร้านแล้ว"
                    : "ไมค์เชื่อมกับเครื่องร้านได้แล้ว เข้าเกมได้เลย (ตอนทดสอบไม่ได้ยินเสียงพูด ถ้าอยากเช็คว่าไมค์ดังไหม ให้พูดค้างไว้ตอนกดทดสอบ)");
        } catch (Exception e) {
            return json(false, "ทดสอบไม่สำเร็จ — " + e.getClass().getSimpleName());
        } finally {
            try {
                if (rec != null) {
                    try { rec.stop(); } catch (Exception ignored) { }   // throws on a recorder that never initialized
                    rec.release();
                }
            } catch (Exception ignored) {
            }
            if (sock != null) sock.close();
        }
    }

    public static String json(boolean ok, String msg) {
        // Backslashes are escaped before quotes; the reverse order would double the backslash just
        // added, turning a"b into a\\"b instead of a\"b. Only these two characters are escaped.
        String s = msg.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"ok\":" + ok + ",\"message\":\"" + s + "\"}";
    }

    /** ping สั้นๆ ยืนยันว่า host ตอบ C1MR ไหม */
    public static boolean probe(String host) {
        DatagramSocket sock = null;
        try {
            InetAddress addr = InetAddress.getByName(host);
            sock = new DatagramSocket();
            sock.setSoTimeout(600);
            byte[] ping = {'C', '1', 'M', 'P'};
            byte[] rb = new byte[512];
            // Resends the ping after each 600 ms timeout until the 2.5 s deadline passes.
            long until = System.currentTimeMillis() + 2500;
            while (System.currentTimeMillis() < until) {
                sock.send(new DatagramPacket(ping, ping.length, addr, PORT));
                try {
                    DatagramPacket rp = new DatagramPacket(rb, rb.length);
                    sock.receive(rp);
                    // Only an R reply counts; any other packet is ignored, and the loop pings
                    // again right away.
                    if (rp.getLength() >= 4
                            && rb[0] == 'C' && rb[1] == '1' && rb[2] == 'M' && rb[3] == 'R') return true;
                } catch (SocketTimeoutException ignored) {
                }
            }
            return false;
        } catch (Exception e) {
            Log.w(TAG, "probe ไม่สำเร็จ", e);
            return false;
        } finally {
            if (sock != null) sock.close();
        }
    }
}
