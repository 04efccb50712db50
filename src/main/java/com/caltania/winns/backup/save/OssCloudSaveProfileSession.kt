/*
 * An opened cloud profile: verified binding, main branch head and remote snapshots, read by upload
 * and restore.
 */
package com.caltania.winns.backup.save

import dev.obnofen.data.saveclient.SaveBranchHead
import dev.obnofen.data.saveclient.SaveSnapshot

internal data class OssCloudSaveProfileSession(
    val binding: ServerVerifiedSaveProfileBinding,
    val mainHead: SaveBranchHead,
    val snapshots: List<SaveSnapshot>,
)
