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
            "fa99868fa67b93d713145f5927c3bbc8295bacaa150b05345b0b761ce2cf38aa",
        ),
        KY_UC(
            "Vẹn Nguyên Ký Ức",
            -102,
            "profile_template_ky_uc_v1",
            "b1ea8621960bb0ba23fbdb6c50aa3d509845dab5cc8b84f1f352d2abc1983d0f",
        ),
        TIEU_NGAO(
            "Võ Lâm Tiếu Ngạo",
            -103,
            "profile_template_tieu_ngao_v1",
            "a9e84c3adc38db8d4bc642fd0076bb3c9632ef27bf3046f0a7895814bf2c7d7f",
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
