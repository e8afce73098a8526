/*
 * Holds a unit label and its condition labels for a display and checks them against the display's
 * length and character limits. It converts them to and from a fixed byte layout: a 24-byte unit
 * slot followed by 16-byte condition slots, each text ended by a zero byte. from and suggested
 * turn roster text into labels.
 */
package com.lanrevio.app;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public record BoardLabels(String unit, List<String> effects) {
    /**
     * A null unit becomes empty and whitespace is stripped. Effects are copied, so later changes
     * to the caller's list do not reach the record. There may be at most 32 conditions, and each
     * must be non-blank.
     */
    public BoardLabels {
        unit = unit == null ? "" : unit.strip();
        effects = List.copyOf(effects);
        check(unit, 23);
        if (effects.size() > 32) {
            throw new IllegalArgumentException("Choose up to 32 conditions");
        }
        for (String effect : effects) {
            check(effect, 15);
            if (effect.isBlank()) {
                throw new IllegalArgumentException("Empty condition");
            }
        }
    }

    private static void check(String text, int limit) {
        if (text.length() > limit || !text.matches("[ -~]*")) {
            throw new IllegalArgumentException("Display labels use simple letters/numbers: unit up to 23 characters, each condition up to 15.");
        }
    }

    /**
     * Writes the unit at byte 0 and up to three conditions at 24, 40 and 56 in a zeroed 72-byte
     * array. The 23- and 15-character limits leave at least one zero after each text to end it.
     */
    public byte[] bytes() {
        if (effects.size() > 3) {
            throw new IllegalArgumentException("Use full-condition transfer for more than three conditions");
        }
        byte[] result = new byte[72];
        put(result, 0, unit);
        for (int index = 0; index < effects.size(); index++) {
            put(result, 24 + index * 16, effects.get(index));
        }
        return result;
    }

    private static void put(byte[] result, int offset, String text) {
        byte[] value = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(value, 0, result, offset, value.length);
    }

    public static BoardLabels decode(byte[] value, int offset) {
        if (value.length < offset + 72) {
            throw new IllegalArgumentException("Incomplete display state");
        }
        List<String> effects = new ArrayList<>();
        // Having 88 or more bytes from the offset means a fourth condition slot at offset + 72.
        int conditions = value.length - offset >= 88 ? 4 : 3;
        for (int index = 0; index < conditions; index++) {
            String effect = read(value, offset + 24 + index * 16, 16);
            if (!effect.isEmpty()) {
                effects.add(effect);
            }
        }
        return new BoardLabels(read(value, offset, 24), effects);
    }

    private static String read(byte[] value, int offset, int length) {
        int stop = 0;
        // A slot with no zero byte throws, so its text may fill at most length - 1 bytes.
        while (stop < length && value[offset + stop] != 0) {
            stop++;
        }
        if (stop == length) {
            throw new IllegalArgumentException("Unterminated display label");
        }
        return new String(value, offset, stop, StandardCharsets.US_ASCII);
    }

    /**
     * NFKD splits accented letters into a base letter plus a mark, and the filter then drops the
     * mark along with any other non-printable-ASCII character, so É becomes E. The result is cut
     * to 23 characters.
     */
    public static String suggested(String name) {
        String result = Normalizer.normalize(name.replace('’', '\''), Normalizer.Form.NFKD)
                .replaceAll("[^ -~]", "");
        return result.substring(0, Math.min(23, result.length()));
    }

    public static BoardLabels from(String unit, String commaSeparated) {
        List<String> values = new ArrayList<>();
        for (String value : commaSeparated.split(",")) {
            if (!value.isBlank()) {
                values.add(value.strip());
            }
        }
        return new BoardLabels(unit, values);
    }
}
