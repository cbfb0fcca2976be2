/*
 * Drives MainActivity's Compose screens as a user would, through their semantics: read the texts,
 * type into a field, press a button, read the popup's dialog window. Shared by the tests and the
 * start command.
 */
package com.calrorex.npcmonitortest

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

internal fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

internal fun <T : Any> waitFor(read: () -> T?): T {
    repeat(200) {
        settle()
        read()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("nothing shown")
}

internal fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

internal fun nodes(view: View, merged: Boolean = true): List<SemanticsNode> =
    composeRoot(view)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged)

internal fun texts(nodes: List<SemanticsNode>): List<String> =
    nodes.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) }

internal fun texts(activity: MainActivity): List<String> = texts(nodes(activity.window.decorView))

/** The showing popup's texts, or null while none shows. */
internal fun popupText(): String? =
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::composeRoot)
        ?.let { texts(nodes(it.view)).joinToString("\n") }

/** Presses the popup's button labelled [label], as a user closes it. */
internal fun closePopup(label: String = "ĐÃ HIỂU") {
    val popup = nodes(ShadowDialog.getLatestDialog().window!!.decorView)
    popup.first { it.config.contains(SemanticsActions.OnClick) && label in texts(listOf(it)) }
        .config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

/** Presses the clickable node labelled [label], or else the first whose label contains it. */
internal fun clickable(activity: MainActivity, label: String): SemanticsNode = waitFor {
    val buttons = nodes(activity.window.decorView).filter { it.config.contains(SemanticsActions.OnClick) }
    buttons.firstOrNull { label in texts(listOf(it)) } ?: buttons.firstOrNull { n -> texts(listOf(n)).any { label in it } }
}

internal fun click(activity: MainActivity, label: String) {
    val button = clickable(activity, label)
    button.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

internal fun type(activity: MainActivity, value: String, field: Int = 0) {
    val fields = nodes(activity.window.decorView).filter { it.config.contains(SemanticsActions.SetText) }
    fields[field].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    settle()
}
