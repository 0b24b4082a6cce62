package com.zallador.talsec.security;

import java.nio.ByteBuffer;

// The persisted detection flags: one bit per position in the two bytes kept by InstallationStore.
public final class FlagTable {
    public final BitField bitField;

    public FlagTable(InstallationStore store) {
        this.bitField = new BitField(store);
    }

    public BitField getBitField() {
        return bitField;
    }

    public ByteBuffer toByteBuffer() {
        return bitField.toReadOnlyBuffer();
    }

    public enum BitPosition {
        ROOT(0, 0),
        ROOT_CHECK(0, 1),
        HOOK(0, 2),
        FLAG(0, 3),
        SECURITY_CHECK(0, 4),
        APPLICATION_LEVEL_CHECK(0, 5),
        COMPROMISED(0, 6),
        SIGNATURES(0, 7),
        DEVELOPER_OPTIONS(1, 0),
        CHECK_ENABLED(1, 1),
        ENABLED(1, 2);

        public final int index;
        public final int bit;

        BitPosition(int index, int bit) {
            this.index = index;
            this.bit = bit;
        }
    }
}
