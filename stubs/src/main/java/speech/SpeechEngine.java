package speech;

/**
 * Plain stand-in for the speech engine (iFlytek is not served; no speech engine is rebuilt here).
 * Synthesis makes 16 kHz 16-bit mono PCM: one tone block per character, each block starting with
 * a marker (MAX, MIN sample) and the character itself as a sample. Recognition reads that marker
 * format back from PCM, so only speech that this stand-in synthesized is "understood".
 */
public class SpeechEngine {
    public static final int RATE = 16000;

    /**
     * The voice's name gives its own tone (none when null); speed, pitch and volume are 0..100 (50
     * when null); a character lasts 160 ms at speed 50.
     */
    public static byte[] synthesize(String text, String voice, Integer speed, Integer pitch, Integer volume) {
        int perChar = RATE * 8 / Math.max(5, speed == null ? 50 : speed);
        double freq = 200 + 4 * (pitch == null ? 50 : pitch) + (voice == null ? 0 : Math.floorMod(voice.hashCode(), 200));
        int amp = 80 * (volume == null ? 50 : volume);
        StringBuilder chars = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (!Character.isWhitespace(c)) {
                chars.append(c);
            }
        }
        byte[] pcm = new byte[chars.length() * perChar * 2];
        for (int i = 0; i < chars.length(); i++) {
            for (int j = 0; j < perChar; j++) {
                int s = j == 0 ? Short.MAX_VALUE : j == 1 ? Short.MIN_VALUE : j == 2 ? chars.charAt(i)
                        : (int) (amp * Math.sin(2 * Math.PI * freq * j / RATE));
                int at = (i * perChar + j) * 2;
                pcm[at] = (byte) s;
                pcm[at + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    public interface ResultListener {
        void onResult(boolean isLast, String text);
    }

    /**
     * One listening session: gives the text heard so far after each write that heard more, and the
     * last result once eosMs of audio pass after the speech, or bosMs pass with no speech at all.
     */
    public static class Recognizer {
        private final long bos, eos;
        private final ResultListener listener;
        private final StringBuilder text = new StringBuilder();
        private long n, lastChar;
        private int state, odd = -1;
        private boolean done;

        public Recognizer(int bosMs, int eosMs, ResultListener listener) {
            bos = bosMs * (long) RATE / 1000;
            eos = eosMs * (long) RATE / 1000;
            this.listener = listener;
        }

        public synchronized void write(byte[] data, int begin, int end) {
            int heard = text.length();
            for (int i = begin; i < end && !done; i++) {
                if (odd < 0) {
                    odd = data[i] & 0xff;
                    continue;
                }
                short s = (short) (odd | data[i] << 8);
                odd = -1;
                n++;
                if (state == 2) {
                    text.append((char) s);
                    lastChar = n;
                }
                state = state == 1 && s == Short.MIN_VALUE ? 2 : s == Short.MAX_VALUE ? 1 : 0;
                if (text.length() == 0 ? n > bos : n - lastChar > eos) {
                    done = true;
                    listener.onResult(true, text.toString());
                }
            }
            if (!done && text.length() > heard) {
                listener.onResult(false, text.toString());
            }
        }
    }
}
