/*
 * Keeps a byte array of flag bits loaded from an InstallationStore and sets or clears single bits,
 * addressed by byte index and bit offset. updateFlag and updateBit change one bit and then write
 * the whole array back through the store. enableBit and disableBit change only memory until commit
 * runs.
 */
package com.zallador.talsec.security;

import java.nio.ByteBuffer;

public class BitField {
    public final byte[] bits;
    public final InstallationStore store;

    public BitField(InstallationStore store) {
        this.store = store;
        this.bits = store.loadFlagBytes();
    }

    public ByteBuffer toReadOnlyBuffer() {
        return ByteBuffer.wrap(this.bits).asReadOnlyBuffer();
    }

    public final void enableBit(int index, int bitIndex) {
        byte[] bytes = this.bits;
        // Bit offsets 0 to 7 pick a bit within the byte. For example, index 2 with bitIndex 3 ORs
        // the mask 0x08 into bits[2].
        bytes[index] = (byte) ((1 << bitIndex) | bytes[index]);
    }

    public final void disableBit(int index, int bitIndex) {
        byte[] bytes = this.bits;
        bytes[index] = (byte) (bytes[index] & (~(1 << bitIndex)));
    }

    public final void commit() {
        this.store.saveFlagBytes(this.bits);
    }

    public void updateFlag(FlagTable.BitPosition position, boolean active) {
        updateBit(position.index, position.bit, active);
    }

    public final void updateBit(int index, int bitIndex, boolean active) {
        if (active) {
            enableBit(index, bitIndex);
        } else {
            disableBit(index, bitIndex);
        }
        commit();
    }
}
