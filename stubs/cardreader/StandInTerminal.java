/*
 * STAND-IN for the card-reader terminal that plugs into the headset jack. No such device can be
 * plugged in here, so this plain replacement plays it under Robolectric, for the tests and the
 * example. It talks to the library only through sound: it hears what the library plays on an
 * AudioTrack, and answers through the microphone (AudioRecord), in the formats of
 * ../shared/device-protocol.md. It uses none of the library's classes.
 */
package cardreader;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInTerminal implements ShadowAudioTrack.OnAudioDataWrittenListener,
        ShadowAudioRecord.AudioRecordSource {

    private static final int BIT_RATE = 4410;
    private static final int RECORD_RATE = 44100;
    /** Samples handed out by one read: 10 ms of audio. */
    private static final int READ_CHUNK = RECORD_RATE / 100;
    private static final short HIGH = 8000;
    private static final short LOW = -8000;
    private static final int MASTER_KEY = 1;
    private static final int PIN_KEY = 2;
    private static final int MAC_KEY = 3;

    private final String libVersion = "standin-1.0";
    private String serial;
    private final String version;
    private boolean active = true;
    private boolean muted;
    private int operationTimeout;
    /** Sale state as the device state reply gives it: 2 idle, 4 waiting for a card, 5 card read, 6 done. */
    private int operate = 2;
    private String orderId;
    private String amount;
    private String track2;
    private String pin;
    private String pinLength;
    private final short[] dataArea = new short[0x12C];
    private final short[] configArea = new short[0x7FFF];
    private int announcedLength;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    /** Keys by "type:index". */
    private final Map<String, byte[]> keys = new HashMap<>();
    /** The MAC key and CBC chaining value since the last MAC reset. */
    private byte[] macKey;
    private byte[] macChain;

    private short[] pending = new short[0];
    private int pendingPos;

    public StandInTerminal(String serial, String version) {
        this.serial = serial;
        this.version = version;
    }

    public void attach() {
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSource(this);
    }

    public void detach() {
        ShadowAudioTrack.removeAudioDataListener(this);
        ShadowAudioRecord.clearSource();
    }

    /** A muted terminal hears frames but answers none. */
    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public synchronized int getOperationTimeout() {
        return operationTimeout;
    }

    /** The cardholder swipes a card while the terminal waits for one. */
    public synchronized void swipe(String track2) {
        if (operate == 4) {
            this.track2 = track2;
            operate = 5;
        }
    }

    /** The cardholder enters the PIN once a card has been read. */
    public synchronized void enterPin(String digits) {
        if (track2 != null) {
            pin = digits;
            operate = 6;
        }
    }

    /** The image length that the last upgrade request announced. */
    public synchronized int getAnnouncedLength() {
        return announcedLength;
    }

    /** The upgrade image received since the last upgrade request. */
    public synchronized byte[] getImage() {
        return image.toByteArray();
    }

    /** True once every reply has been played into the microphone. */
    public synchronized boolean isQuiet() {
        return pendingPos >= pending.length;
    }

    // ---- what the terminal does with a request

    /** The reply payload to a request, from the terminal's state. */
    private short[] answer(int code, short[] in) {
        switch (code) {
            case 0x01:
                return reply(1);
            case 0x02:
                return reply(0, ascii(libVersion));
            case 0x06:
                return track2 == null ? reply(1) : reply(0, ascii(track2.split("=")[0]));
            case 0x07:
                serial = text(in, 0, in.length);
                return reply(0);
            case 0x08:
                return reply(0, ascii(serial));
            case 0x0A:
                return reply(operate == 6 ? 1 : 0, operate, 0, 0, 0);
            case 0x0B:
                return track2 == null ? reply(1) : reply(0, ascii(track2));
            case 0x0C:
                operate = 2;
                orderId = amount = track2 = pin = null;
                return reply(0);
            case 0x0E:
            case 0x31:
                if (!keys.containsKey(in[0] + ":" + in[1])) {
                    return reply(5);
                }
                keys.put(in[2] + ":" + in[3], bytes(in, 4, in.length));
                return reply(0);
            case 0x0F:
                return reply(0, in[0], in[1], keys.containsKey(in[0] + ":" + in[1]) ? 1 : 0);
            case 0x10:
                byte[] held = keys.get(in[0] + ":" + in[1]);
                return held == null ? reply(1) : reply(0, concat(new short[] {in[0], in[1]}, kvc(held)));
            case 0x11:
                keys.clear();
                return reply(0);
            case 0x12:
                byte[] master = bytes(in, 2, in.length - 4);
                if (!Arrays.equals(kvc(master), Arrays.copyOfRange(in, in.length - 4, in.length))) {
                    return reply(1);
                }
                keys.put(in[0] + ":" + in[1], master);
                return reply(0);
            case 0x14:
                return reply(0, ascii(version));
            case 0x15:
                return amount == null ? reply(1) : reply(0, ascii(amount));
            case 0x16:
                return orderId == null ? reply(1) : reply(0, ascii(orderId));
            case 0x17:
                operationTimeout = in[0];
                return reply(0);
            case 0x19:
                if (!active) {
                    return reply(0, 0x0F, 0, 0, 0, 0, 0);
                }
                int n = in[0];
                orderId = text(in, 1, 1 + n);
                amount = text(in, 2 + n, 2 + n + in[1 + n]);
                operate = 4;
                return reply(0, 1, 0, 0, 0, 0, 0);
            case 0x1A:
                track2 = pin = null;
                operate = operate == 5 ? 4 : operate;
                return reply(0);
            case 0x1D:
                return pin == null ? reply(1) : reply(0, values(pinBlock()));
            case 0x1E:
                return track2 == null ? reply(1) : reply(0, ascii(track2));
            case 0x1F:
                track2 = null;
                return reply(0);
            case 0x20:
                byte[] key = keys.get(MAC_KEY + ":" + in[0]);
                return key == null ? reply(14) : reply(0, ascii(hex(cbc(key, new byte[8], bytes(in, 1, in.length)))));
            case 0x22:
                return write(dataArea, in);
            case 0x23:
                return read(dataArea, in);
            case 0x24:
                keys.put(MASTER_KEY + ":" + in[0], bytes(in, 1, in.length));
                return reply(0);
            case 0x25:
                return write(configArea, in);
            case 0x26:
                return read(configArea, in);
            case 0x2D:
            case 0x2F:
                macKey = keys.get(MAC_KEY + ":" + in[0]);
                macChain = new byte[8];
                return reply(macKey == null ? 14 : 0);
            case 0x2E:
            case 0x30:
                if (macKey == null) {
                    return reply(14);
                }
                macChain = cbc(macKey, macChain, bytes(in, 0, in.length));
                return reply(0, values(macChain));
            case 0x78:
                pinLength = text(in, 0, in.length);
                return reply(0);
            case 0x79:
                return pinLength == null ? reply(1) : reply(0, ascii(pinLength));
            case 0x7B:
                return reply(0, active ? 1 : 0);
            case 0x7E:
                image.write(bytes(in, 0, in.length), 0, in.length);
                return reply(0);
            case 0x7F:
                announcedLength = 0;
                for (short value : in) {
                    announcedLength = (announcedLength << 8) + value;
                }
                image.reset();
                return reply(0);
            default:
                return in;
        }
    }

    /** Stores [addrHi, addrLo, data...] and answers with the count written. */
    private static short[] write(short[] area, short[] in) {
        int address = (in[0] << 8) + in[1];
        int count = in.length - 2;
        if (address + count > area.length) {
            return reply(1);
        }
        System.arraycopy(in, 2, area, address, count);
        return reply(0, count >> 8, count & 0xff);
    }

    /** Answers [addrHi, addrLo, lenHi, lenLo] with the length and the bytes asked for. */
    private static short[] read(short[] area, short[] in) {
        int address = (in[0] << 8) + in[1];
        int count = (in[2] << 8) + in[3];
        if (address + count > area.length) {
            return reply(1);
        }
        return reply(0, concat(new short[] {in[2], in[3]}, Arrays.copyOfRange(area, address, address + count)));
    }

    private static short[] reply(int... values) {
        short[] out = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (short) values[i];
        }
        return out;
    }

    private static short[] reply(int status, short[] data) {
        return concat(new short[] {(short) status}, data);
    }

    private static short[] ascii(String text) {
        return values(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] bytes(short[] values, int from, int to) {
        byte[] out = new byte[to - from];
        for (int i = from; i < to; i++) {
            out[i - from] = (byte) values[i];
        }
        return out;
    }

    private static short[] values(byte[] bytes) {
        short[] out = new short[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (short) (bytes[i] & 0xff);
        }
        return out;
    }

    private static short[] concat(short[] a, short[] b) {
        short[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** Key check value: the first 4 bytes of eight zero bytes encrypted under the key. */
    private static short[] kvc(byte[] key) {
        return Arrays.copyOf(values(cbc(key, new byte[8], new byte[8])), 4);
    }

    /**
     * The stand-in's one MAC rule: 3DES-CBC (a single or double length key repeated to triple
     * length) from the given chaining value over the data padded with zeros to whole blocks; the
     * last block is the result.
     */
    private static byte[] cbc(byte[] key, byte[] chain, byte[] data) {
        byte[] triple = new byte[24];
        for (int i = 0; i < 24; i++) {
            triple[i] = key[key.length == 16 && i >= 16 ? i - 16 : i % key.length];
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(triple, "DESede"), new IvParameterSpec(chain));
            byte[] out = cipher.doFinal(Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8)));
            return Arrays.copyOfRange(out, out.length - 8, out.length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ISO 9564 format 0: the PIN block (0, length, digits, F padding) XOR the last 12 PAN digits
     * before the check digit; encrypted under the PIN key at index 1 when it is held.
     */
    private byte[] pinBlock() {
        String pan = track2.split("=")[0];
        String pinField = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF".substring(pin.length());
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16));
        }
        byte[] key = keys.get(PIN_KEY + ":1");
        return key == null ? block : cbc(key, new byte[8], block);
    }

    private static String text(short[] values, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append((char) values[i]);
        }
        return sb.toString();
    }

    // ---- hearing: phone to terminal

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
        short[] samples = new short[audioData.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((audioData[2 * i] & 0xff) | (audioData[2 * i + 1] << 8));
        }
        int perBit = format.getSampleRate() / BIT_RATE;
        List<Short> values = new ArrayList<>();
        int i = 0;
        while (i + 10 * perBit <= samples.length) {
            if (samples[i] >= 0) {
                i++;
                continue;
            }
            // a start bit begins here: read each bit in the middle of its samples
            int value = 0;
            for (int bit = 0; bit < 8; bit++) {
                if (samples[i + (bit + 1) * perBit + perBit / 2] > 0) {
                    value |= 1 << bit;
                }
            }
            values.add((short) value);
            i += 10 * perBit;
        }
        // the reply starts after the request has been heard in full
        int delay = samples.length * RECORD_RATE / format.getSampleRate();
        hearFrames(values, delay);
    }

    private synchronized void hearFrames(List<Short> values, int delay) {
        int at = 0;
        while (values.size() - at >= 6 && values.get(at) == 0xFE) {
            short[] head = slice(values, at, 4);
            if (!Arrays.equals(crc(head), slice(values, at + 4, 2))) {
                return;
            }
            int seq = head[1] & 0x0F;
            int length = ((head[1] & 0xF0) << 4) + head[3];
            short[] payload = new short[0];
            at += 6;
            if (length > 0) {
                if (values.size() - at < length + 2) {
                    return;
                }
                payload = slice(values, at, length);
                if (!Arrays.equals(crc(payload), slice(values, at + length, 2))) {
                    return;
                }
                at += length + 2;
            }
            short[] out = answer(head[2], payload);
            if (!muted) {
                play(modulate(frame(seq, head[2] | 0x80, out)), delay);
            }
        }
    }

    private static short[] slice(List<Short> values, int from, int count) {
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            out[i] = values.get(from + i);
        }
        return out;
    }

    /** CRC-16 with polynomial 0x1021 and start 0, high byte first. */
    private static short[] crc(short[] data) {
        int crc = 0;
        for (short value : data) {
            crc ^= (value & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return new short[] {(short) ((crc >> 8) & 0xff), (short) (crc & 0xff)};
    }

    private static short[] frame(int seq, int code, short[] payload) {
        short[] head = {0xFE, (short) (seq | ((payload.length >> 8) << 4)), (short) code,
                (short) (payload.length & 0xff)};
        short[] out = new short[6 + (payload.length > 0 ? payload.length + 2 : 0)];
        System.arraycopy(head, 0, out, 0, 4);
        System.arraycopy(crc(head), 0, out, 4, 2);
        if (payload.length > 0) {
            System.arraycopy(payload, 0, out, 6, payload.length);
            System.arraycopy(crc(payload), 0, out, 6 + payload.length, 2);
        }
        return out;
    }

    // ---- speaking: terminal to phone

    /**
     * Each run of equal bits begins with a mark of 8 equal samples and lasts 10 samples a bit;
     * the rest of the line is a carrier of 2 low and 2 high samples that the phone reads as no
     * change. Carrier before and after frames the bits.
     */
    private static short[] modulate(short[] frame) {
        List<Integer> runs = new ArrayList<>();
        int last = -1;
        for (short value : frame) {
            for (int bit = 0; bit < 10; bit++) {
                int level = bit == 0 ? 0 : bit == 9 ? 1 : (value >> (bit - 1)) & 1;
                if (level == last) {
                    runs.set(runs.size() - 1, runs.get(runs.size() - 1) + 1);
                } else {
                    runs.add(1);
                    last = level;
                }
            }
        }
        short[] out = new short[480 + 10 * frame.length * 10 + 320];
        int pos = carrier(out, 0, 480);
        for (int r = 0; r < runs.size(); r++) {
            Arrays.fill(out, pos, pos + 8, HIGH);
            pos += 8;
            pos = carrier(out, pos, r < runs.size() - 1 ? 10 * runs.get(r) - 8 : out.length - pos);
        }
        return out;
    }

    /** Carrier from pos on, ending low so that it never lengthens the next mark. */
    private static int carrier(short[] out, int pos, int count) {
        for (int j = 0; j < count; j++) {
            out[pos + j] = (j / 2) % 2 == 0 ? LOW : HIGH;
        }
        out[pos + count - 1] = LOW;
        out[pos + count - 2] = LOW;
        return pos + count;
    }

    private void play(short[] samples, int delay) {
        short[] next = new short[pending.length - pendingPos + delay + samples.length];
        System.arraycopy(pending, pendingPos, next, 0, pending.length - pendingPos);
        System.arraycopy(samples, 0, next, next.length - samples.length, samples.length);
        pending = next;
        pendingPos = 0;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        int count = Math.min(sizeInShorts, READ_CHUNK);
        synchronized (this) {
            int fromReply = Math.max(0, Math.min(count, pending.length - pendingPos));
            System.arraycopy(pending, pendingPos, audioData, offsetInShorts, fromReply);
            Arrays.fill(audioData, offsetInShorts + fromReply, offsetInShorts + count, (short) 0);
            pendingPos += fromReply;
        }
        try {
            Thread.sleep(count * 1000L / RECORD_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return count;
    }
}
