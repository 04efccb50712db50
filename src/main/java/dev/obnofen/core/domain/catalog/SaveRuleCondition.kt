package dev.obnofen.core.domain.catalog

/**
 * Describes the conditions under which a save rule applies: an optional guest OS, sets of allowed
 * stores, editions and architectures, and a map of raw fields. guestOs defaults to null and each
 * collection defaults to empty. Equality and hashing cover all five properties.
 */
class SaveRuleCondition(
    val guestOs: SaveGuestOs? = null,
    val stores: Set<SaveStore> = emptySet(),
    val editions: Set<String> = emptySet(),
    val architectures: Set<SaveGuestArchitecture> = emptySet(),
    val rawFields: Map<String, Any?> = emptyMap(),
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SaveRuleCondition) return false
        if (guestOs != other.guestOs) return false
        // Set equality ignores order, so the same stores given in a different order still compare
        // equal.
        if (stores != other.stores) return false
        if (editions != other.editions) return false
        if (architectures != other.architectures) return false
        // Map equality compares each value with that value's own equals, so Any? values without
        // value equality make otherwise identical conditions unequal.
        if (rawFields != other.rawFields) return false
        return true
    }

    override fun hashCode(): Int {
        var result = guestOs?.hashCode() ?: 0
        result = 31 * result + stores.hashCode()
        result = 31 * result + editions.hashCode()
        result = 31 * result + architectures.hashCode()
        result = 31 * result + rawFields.hashCode()
        return result
    }

    override fun toString(): String {
        return "SaveRuleCondition(guestOs=$guestOs, stores=$stores, editions=$editions, " +
            "architectures=$architectures, rawFields=$rawFields)"
    }
}
