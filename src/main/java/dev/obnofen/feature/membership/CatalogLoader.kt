/*
 * Fetches the membership catalog with a single call to the model's port.
 */
package dev.obnofen.feature.membership

import dev.obnofen.core.domain.MembershipCatalog

internal class CatalogLoader(
    private val model: MembershipViewModel,
) {
    suspend fun run(): MembershipCatalog = model.port.catalog()
}
