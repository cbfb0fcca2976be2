/*
 * Lists the three built-in profile templates with helpers for loading one and choosing a target
 * slot; each Game's templateId matches an id that ProfileScanTransfer.prepare accepts in
 * template_scans.
 */
package com.calrorex.npcmonitortest

object ProfileTemplateMenu {
    enum class Game(
        val label: String,
        val templateId: Int,
        val resourceName: String,
        val sha256: String,
    ) {
        TAI_KHOI(
            "Truyền Kỳ Tái Khởi",
            -101,
            "profile_template_tai_khoi_v1",
            "93f2b66d9ebd81790d70f7950c2e875e6d937c6895a0c85776b37c27f91f5d29",
        ),
        KY_UC(
            "Vẹn Nguyên Ký Ức",
            -102,
            "profile_template_ky_uc_v1",
            "93f2b66d9ebd81790d70f7950c2e875e6d937c6895a0c85776b37c27f91f5d29",
        ),
        TIEU_NGAO(
            "Võ Lâm Tiếu Ngạo",
            -103,
            "profile_template_tieu_ngao_v1",
            "93f2b66d9ebd81790d70f7950c2e875e6d937c6895a0c85776b37c27f91f5d29",
        ),
    }

    fun select(game: Game, load: (Game) -> Unit) = load(game)

    /**
     * A slot qualifies only within 1..3 and only when the caller's predicate reports it free;
     * occupied is never called for a slot outside that range.
     */
    fun canCopyTo(slot: Int, occupied: (Int) -> Boolean): Boolean =
        slot in 1..3 && !occupied(slot)
}
