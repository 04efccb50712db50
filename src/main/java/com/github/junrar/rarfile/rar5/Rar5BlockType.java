/*
 * Maps RAR5 header block type codes 0 to 5 to constants, with a linear lookup from a raw code.
 */
package com.github.junrar.rarfile.rar5;

public enum Rar5BlockType {
    MARK(0),
    MAIN(1),
    FILE(2),
    SERVICE(3),
    CRYPT(4),
    ENDARC(5);

    private final int value;

    Rar5BlockType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Takes a long so a raw archive value can be passed directly. Unknown codes return null, which
     * callers must handle.
     */
    public static Rar5BlockType findType(long value) {
        for (Rar5BlockType type : Rar5BlockType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
