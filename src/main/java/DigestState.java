/**
 * Holds MD5 running state: four chaining words set to the standard initial values, a 64-byte block
 * buffer and a bit count, with a constructor copying all three into fresh arrays.
 */
final class DigestState {

    public DigestState() {
        bitCount = 0L;
        state = new int[4];
        // MD5 initial chaining values
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }

    public DigestState(DigestState digeststate) {
        this();
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = digeststate.buffer[i];

        for (int j = 0; j < state.length; j++)
            state[j] = digeststate.state[j];

        bitCount = digeststate.bitCount;
    }

    byte buffer[] = new byte[64];
    int state[];
    long bitCount;

}
