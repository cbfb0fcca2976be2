package com.calrorex.npcmonitortest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class BuiltInProfileActionsRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, OverlayService::class.java, "showBuiltInProfileActions",
    "showBuiltInProfileActions(Lcom/calrorex/npcmonitortest/ProfileTemplateMenu\$Game;)V", 0
), Function1<ProfileTemplateMenu.Game, Unit> { override fun invoke(p1: ProfileTemplateMenu.Game) {
(receiver as OverlayService).showBuiltInProfileActions(p1)
} }
