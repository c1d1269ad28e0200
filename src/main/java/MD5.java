final class MD5 {

    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

    static void update(DigestState state, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            state.buffer[(int) (state.bitCount >>> 3) & 63] = bytes[i];
            if (((state.bitCount += 8) & 511) != 0)
                continue;
            int[] s = state.state, x = new int[16];
            for (int j = 0; j < 64; j++)
                x[j / 4] |= (state.buffer[j] & 0xff) << j % 4 * 8;
            int a = s[0], b = s[1], c = s[2], d = s[3];
            for (int j = 0, r = 0; j < 64; r = ++j / 16) {
                int sum = a + x[(r == 0 ? j : r == 1 ? 5 * j + 1 : r == 2 ? 3 * j + 5 : 7 * j) % 16]
                        + (r == 0 ? b & c | ~b & d : r == 1 ? d & b | ~d & c : r == 2 ? b ^ c ^ d : c ^ (b | ~d))
                        + (int) (long) (Math.abs(Math.sin(j + 1)) * 4294967296.0);
                a = d;
                d = c;
                c = b;
                b += sum << SHIFTS[r * 4 + j % 4] | sum >>> 32 - SHIFTS[r * 4 + j % 4];
            }
            s[0] += a;
            s[1] += b;
            s[2] += c;
            s[3] += d;
        }
    }

    // Pads and finishes a copy, so that the running state may take more input.
    static byte[] digest(DigestState running) {
        DigestState state = new DigestState(running);
        byte[] bytes = new byte[72 - ((int) (state.bitCount >>> 3) + 8) % 64];
        bytes[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++)
            bytes[bytes.length - 8 + i] = (byte) (state.bitCount >>> 8 * i);
        update(state, bytes);
        bytes = new byte[16];
        for (int i = 0; i < 16; i++)
            bytes[i] = (byte) (state.state[i / 4] >>> i % 4 * 8);
        return bytes;
    }
}
