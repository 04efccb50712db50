/*
 * Maps RAR5 file-header extra record type codes 1 to 7 to constants.
 */
package com.github.junrar.rarfile.rar5;

public enum Rar5FileExtraType {
    CRYPT(0x01L),
    HASH(0x02L),
    HTIME(0x03L),
    VERSION(0x04L),
    REDIR(0x05L),
    UOWNER(0x06L),
    SUBDATA(0x07L);

    private final long value;

    Rar5FileExtraType(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /**
     * A linear scan over all constants that returns null for 0 or any code above 7.
     */
    public static Rar5FileExtraType findType(long value) {
        for (Rar5FileExtraType type : Rar5FileExtraType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
