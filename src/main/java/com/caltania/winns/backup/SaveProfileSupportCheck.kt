package com.caltania.winns.backup

import com.caltania.winns.backup.save.AppPrivateSavePlanPolicy

private class SaveProfileSupportCheck(
    private val policy: AppPrivateSavePlanPolicy,
) : (Collection<*>) -> Boolean {
    /**
     * The policy judges the whole collection at once; elements are untyped here.
     */
    override fun invoke(profiles: Collection<*>): Boolean = policy.supports(profiles)
}
