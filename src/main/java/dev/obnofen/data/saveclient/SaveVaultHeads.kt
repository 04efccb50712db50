package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveVaultId

public class SaveVaultHeads(val vaultId: SaveVaultId, val vaultRevision: Long, heads: List<SaveBranchHead>) {
    val heads: List<SaveBranchHead> = heads.immutableList()

    init {
        require(vaultRevision >= 0L)
        // One head per branch name.
        require(this.heads.map { it.branchName }.distinct().size == this.heads.size)
    }
}
