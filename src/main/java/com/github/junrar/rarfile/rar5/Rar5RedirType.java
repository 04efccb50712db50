/*
 * Maps RAR5 file redirection codes 0 to 5 to link kinds, where NONE is code 0.
 */
package com.github.junrar.rarfile.rar5;

public enum Rar5RedirType {
    NONE(0L),
    UNIX_SYMLINK(1L),
    WIN_SYMLINK(2L),
    JUNCTION(3L),
    HARDLINK(4L),
    FILE_COPY(5L);

    private final long value;

    Rar5RedirType(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /**
     * Codes above 5 or below 0 return null, which differs from NONE.
     */
    public static Rar5RedirType findType(long value) {
        for (Rar5RedirType type : Rar5RedirType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
