/*
 * Hands out per-client resource-ID bases: each base is a client index shifted above the low idMask
 * bits.
 */
package com.caltania.xserver;

import androidx.collection.ArraySet;

import java.util.Iterator;

public class ResourceIDs {
    private final ArraySet<Integer> idBases = new ArraySet<>();
    public final int idMask;

    public ResourceIDs(int maxClients) {
        // For maxClients 256 this gives 9 bits, minus one for a power of two, leaving 21 bits, so
        // idMask is 0x1FFFFF.
        int bits = 32 - Integer.numberOfLeadingZeros(maxClients);
        if (Integer.bitCount(maxClients) == 1) bits -= 1;
        bits = 29 - bits;
        
        idMask = (1 << bits) - 1;

        for (int i = 1; i < maxClients; i++) idBases.add(i << bits);
    }

    public synchronized Integer get() {
        // Returns -1 once all bases are taken.
        if (idBases.isEmpty()) return -1;
        Iterator<Integer> it = idBases.iterator();
        int idBase = it.next();
        it.remove();
        return idBase;
    }

    public boolean isInInterval(int value, int idBase) {
        return (value | idMask) == (idBase | idMask);
    }

    public synchronized void free(Integer value) {
        idBases.add(value);
    }
}
