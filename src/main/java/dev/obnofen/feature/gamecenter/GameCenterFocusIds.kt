package dev.obnofen.feature.gamecenter

import dev.obnofen.core.model.GameId
import dev.obnofen.input.controller.FocusId

/**
 * Stable focus ids for Game Center. Free-form keys and ids are hashed into
 * fixed-length tokens so they cannot collide with the fixed ids.
 */
object GameCenterFocusIds {
    val DetailBack = FocusId("game-center/detail/back")
    val DetailVideo = FocusId("game-center/detail/video")
    val DetailPrimary = FocusId("game-center/detail/primary")
    val searchField = FocusId("game-center/search/field")

    /**
     * Free-form ids become 64-char hex tokens, so an id containing "/" cannot reach into another
     * id's path.
     */
    fun uploaded(id: GameId): FocusId = FocusId("game-center/cloud/${id.value.focusToken()}")

    /**
     * Indexes are not hashed: an Int renders as digits with an optional minus sign, which never
     * contains "/".
     */
    fun gallery(index: Int): FocusId =
        FocusId("game-center/detail/gallery/$index")

    fun navigation(key: String): FocusId =
        FocusId("game-center/navigation/${key.focusToken()}")

    fun item(catalogId: String): FocusId =
        FocusId("game-center/items/${catalogId.focusToken()}")

    fun profile(index: Int): FocusId =
        FocusId("game-center/detail/profile/$index")
}
