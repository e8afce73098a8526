package com.lanrevio.app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * The Bluetooth wire format to the counter. Every frame is little-endian and starts with the same
 * 12 bytes: version 2, the frame kind, a zero short, the int transaction and the int revision.
 * Single commands are 84 bytes; chunk frames are as long as their payload needs.
 * <pre>
 * kind 1  wounds      12 u16 wounds, 14 u16 maximum
 * kind 2  appearance  12 template, 13 background, 14 colour, 15 battery 0/1, 16 counter, 17 zero, 18 border colour
 * kind 3  labels      12..83 BoardLabels.bytes() (72)
 * kind 4  reference   12 op (4 start, 5 chunk, 6 commit), 13 u16 offset, 15 u16 total, 17 u32 CRC32, 21.. up to 69 bytes
 * kind 5  roster      12 op (3, 10 or 13 plus 4/5/6), 13 u32 offset, 17 u32 total, 21 u32 CRC32, 25.. up to 67 bytes
 * kind 10 snapshot request and kind 11 action are built by PuckConnection itself.
 * </pre>
 * A state frame (STATE read or notification) is 24 bytes, or 96 with labels: 0 version 2, 1 kind
 * 1, 2 u16 flags, 4 int transaction, 8 u32 revision, 12 u16 wounds, 14 u16 maximum, 16 battery
 * (above 100 unknown), 17 status, 18..23 appearance as in kind 2 from byte 12 without the zero
 * byte, 24..95 labels. Flags: bit 0 labels, 1 appearance, 2 full conditions, 3 enhanced, 4 roster
 * capable, 5 storage ready, 6 roster stored, 7 reference saved.
 */
public final class Protocol {
    public static final UUID SERVICE = UUID.fromString("b7301000-9b1c-4c36-9e59-2c9893e26810");
    public static final UUID COMMAND = UUID.fromString("b7301001-9b1c-4c36-9e59-2c9893e26810");
    public static final UUID STATE = UUID.fromString("b7301002-9b1c-4c36-9e59-2c9893e26810");
    public static final UUID SNAPSHOT = UUID.fromString("b7301003-9b1c-4c36-9e59-2c9893e26810");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public record State(int transaction, long revision, int wounds, int maximum, int battery, int status,
            BoardLabels labels, Appearance appearance, boolean fullConditions, boolean enhanced,
            boolean rosterCapable, boolean storageReady, boolean rosterStored, boolean referenceSaved) {}

    private Protocol() {}

    public static State decode(byte[] value) {
        if (value == null || value.length < 24) throw new IllegalArgumentException("Incomplete counter state. Reconnecting…");
        ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        if (in.get() != 2 || in.get() != 1) throw new IllegalArgumentException("Unsupported counter protocol. Update the app or the counter firmware.");
        int flags = in.getShort() & 0xffff, transaction = in.getInt(); long revision = Integer.toUnsignedLong(in.getInt());
        int wounds = in.getShort() & 0xffff, maximum = in.getShort() & 0xffff, battery = in.get() & 0xff, status = in.get() & 0xff;
        if (maximum < 1 || maximum > 999 || wounds > maximum) throw new IllegalArgumentException("Counter reported impossible wounds " + wounds + " / " + maximum + ".");
        boolean enhanced = (flags & 8) != 0;
        // Firmware without enhanced support has no separate border, so the border follows the text colour.
        Appearance appearance = (flags & 2) == 0 ? null : enhanced
                ? new Appearance(value[18], value[19], value[20], value[21] != 0, value[22] & 0xff, value[23])
                : new Appearance(value[18], value[19], value[20], value[21] != 0, value[22] & 0xff);
        BoardLabels labels = (flags & 1) == 0 ? null : BoardLabels.decode(value, 24);
        return new State(transaction, revision, wounds, maximum, battery, status, labels, appearance, (flags & 4) != 0, enhanced,
                (flags & 16) != 0, (flags & 32) != 0, (flags & 64) != 0, (flags & 128) != 0);
    }

    private static ByteBuffer frame(int size, int kind, int transaction, long revision) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).put((byte) kind).putShort((short) 0)
                .putInt(transaction).putInt((int) revision);
    }

    public static byte[] set(int transaction, long revision, int wounds, int maximum) {
        return frame(84, 1, transaction, revision).putShort((short) wounds).putShort((short) maximum).array();
    }

    public static byte[] appearance(int transaction, long revision, Appearance a) {
        return frame(84, 2, transaction, revision).put((byte) a.template()).put((byte) a.background()).put((byte) a.color())
                .put((byte) (a.battery() ? 1 : 0)).put((byte) a.counter()).put((byte) 0).put((byte) a.borderColor()).array();
    }

    public static byte[] labels(int transaction, long revision, BoardLabels labels) {
        return frame(84, 3, transaction, revision).put(labels.bytes()).array();
    }

    public static byte[] reference(int transaction, long revision, int op, int offset, byte[] chunk, int total, long crc) {
        return frame(21 + chunk.length, 4, transaction, revision).put((byte) op).putShort((short) offset).putShort((short) total)
                .putInt((int) crc).put(chunk).array();
    }

    public static byte[] roster(int transaction, long revision, int op, int offset, byte[] chunk, int total, long crc) {
        return frame(25 + chunk.length, 5, transaction, revision).put((byte) op).putInt(offset).putInt(total).putInt((int) crc)
                .put(chunk).array();
    }
}
