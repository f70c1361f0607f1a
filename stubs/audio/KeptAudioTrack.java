/*
 * Stand-in for the sound output the DMX library streams to: on Robolectric, where an AudioTrack
 * drops what is written, it keeps every 16-bit sample and reads the packages back out of them.
 */
package audio;

import android.media.AudioTrack;

import com.jaldanex.dmx.Options;
import com.jaldanex.dmx.Port;
import com.jaldanex.dmx.messages.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

@Implements(AudioTrack.class)
public class KeptAudioTrack extends ShadowAudioTrack {
    public static final List<Short> SAMPLES = new ArrayList<>();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (SAMPLES) {
            for (int i = offset; i < offset + size; i++) {
                SAMPLES.add(data[i]);
            }
        }
        return size;
    }

    /** The bytes of the one package a message sends through a port. */
    public static List<Integer> sent(Message message) {
        SAMPLES.clear();
        Port port = new Port(Options.getInstance());
        port.start();
        port.send(message.getData());
        port.flush();
        port.stop();
        return packages().get(0);
    }

    /**
     * The packages in the left channel: each bit is four stereo frames, positive for 1, negative
     * for 0, all zero for a gap; a package is 22 zero bits and 2 one bits, then bytes of a zero
     * start bit, 8 bits least significant first and 2 one stop bits.
     */
    public static List<List<Integer>> packages() {
        List<Integer> bits = new ArrayList<>();
        synchronized (SAMPLES) {
            for (int i = 6; i < SAMPLES.size(); i += 8) {
                short left = SAMPLES.get(i);
                bits.add(left > 0 ? 1 : left < 0 ? 0 : -1);
            }
        }
        List<List<Integer>> packages = new ArrayList<>();
        int zeros = 0;
        for (int i = 0; i < bits.size(); i++) {
            zeros = bits.get(i) == 0 ? zeros + 1 : 0;
            if (zeros >= 22 && i + 2 < bits.size() && bits.get(i + 1) == 1 && bits.get(i + 2) == 1) {
                List<Integer> bytes = new ArrayList<>();
                int at = i + 3;
                while (at + 11 <= bits.size() && bits.get(at) == 0 && bits.get(at + 9) == 1 && bits.get(at + 10) == 1) {
                    int value = 0;
                    for (int b = 0; b < 8; b++) {
                        value |= bits.get(at + 1 + b) << b;
                    }
                    bytes.add(value);
                    at += 11;
                }
                packages.add(bytes);
                i = at - 1;
                zeros = 0;
            }
        }
        return packages;
    }
}
