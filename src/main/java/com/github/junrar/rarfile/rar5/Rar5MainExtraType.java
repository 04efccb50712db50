/*
 * Maps RAR5 main-header extra record codes 1 and 2 to LOCATOR and METADATA.
 */
package com.github.junrar.rarfile.rar5;

public enum Rar5MainExtraType {
    LOCATOR(0x01L),
    METADATA(0x02L);

    private final long value;

    Rar5MainExtraType(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /**
     * Returns null for unknown codes, including 0.
     */
    public static Rar5MainExtraType findType(long value) {
        for (Rar5MainExtraType type : Rar5MainExtraType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
