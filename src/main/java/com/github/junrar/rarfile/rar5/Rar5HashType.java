/*
 * Maps RAR5 hash type codes to constants; only code 0, BLAKE2, is defined.
 */
package com.github.junrar.rarfile.rar5;

public enum Rar5HashType {
    BLAKE2(0L);

    private final long value;

    Rar5HashType(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /**
     * Any code other than 0 returns null.
     */
    public static Rar5HashType findType(long value) {
        for (Rar5HashType type : Rar5HashType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
