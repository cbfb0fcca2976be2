/*
 * The licence screen shown while no licence is accepted: a framed key field with the activate
 * button, a close action, and the key-reset form. The reset form sends the key and its recovery
 * code through ResetKeyApi with a request id from ResetRequestTickets; the ticket is kept while
 * the outcome is unknown, so a retry repeats the same request, and is completed otherwise. The
 * entered code is cleared and hidden whenever the form leaves composition (ResetFormDisposable).
 */
package com.calrorex.npcmonitortest.license

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrorex.npcmonitortest.R
import kotlinx.coroutines.launch

/**
 * Internal so other files in the package can share it; here it colours labels, secondary buttons,
 * error text and the text of disabled buttons.
 */
internal val Muted = Color(0xFFA8977C)
private val Gold = Color(0xFFFFD27A)
private val Cream = Color(0xFFFFE6C0)

/** Draws a named line glyph; "cross" is an X filling sizeDp square. */
@Composable
internal fun Glyph(name: String, color: Color, sizeDp: Int) {
    Canvas(Modifier.size(sizeDp.dp)) {
        // Only "cross" draws anything; any other name leaves an empty square of the same size.
        if (name == "cross") {
            // The stroke is one eighth of the smaller side, so a 24 dp square gets a 3 dp line.
            val stroke = size.minDimension / 8
            drawLine(color, Offset.Zero, Offset(size.width, size.height), stroke)
            drawLine(color, Offset(size.width, 0f), Offset(0f, size.height), stroke)
        }
    }
}

@Composable
fun LicenseScreen(
    isLoading: Boolean,
    errorMessage: String?,
    onActivate: (String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Only the key uses rememberSaveable, so it survives activity recreation; every other state
    // below uses plain remember and starts again on the activation page with an empty code.
    var key by rememberSaveable { mutableStateOf("") }
    // null: activation, "reset": reset form, "result": reset outcome.
    val page = remember { mutableStateOf<String?>(null) }
    // The code and its visibility are held as MutableState objects rather than delegated vars, so
    // the same objects can be handed to ResetFormDisposable and cleared from there.
    val code = remember { mutableStateOf("") }
    val codeVisible = remember { mutableStateOf(false) }
    val requestId = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<ResetKeyResult?>(null) }
    // performLicenseReset gets this state, and the launched coroutine reads it after the call
    // returns to decide whether the ticket is completed.
    val pending = remember { mutableStateOf(false) }
    // Set to true before the launch and read by the RESET button, so a second tap cannot start
    // another request while one is running.
    val resetting = remember { mutableStateOf(false) }
    val tickets = remember { ResetRequestTickets.android(context) }
    // Built once per composition of this screen from the application context.
    val api = remember { ResetKeyApi(commercial = CommercialAndroidRuntime.create(context.applicationContext)) }
    // This scope belongs to LicenseScreen, not to the reset page: switching pages does not cancel
    // a running reset, but removing the whole screen does, and then tickets.complete is never
    // reached.
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.npc_license_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The frame is painted before verticalScroll, so it stays fixed while the fields scroll
        // inside the 24 dp inner padding.
        Column(
            modifier = Modifier
                .widthIn(max = 360.dp)
                .padding(16.dp)
                .paint(painterResource(R.drawable.ux01_v3_license_frame), contentScale = ContentScale.FillBounds)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (page.value) {
                null -> {
                    Title("KÍCH HOẠT BẢN QUYỀN")
                    // The key state is shared with the reset page, so a key typed here is already
                    // filled in there.
                    FramedField(key, { key = it }, "License Key")
                    errorMessage?.let { Text(it, color = Muted, fontSize = 14.sp, textAlign = TextAlign.Center) }
                    // A key that is only whitespace keeps the button disabled; a non-blank key is
                    // passed on untrimmed.
                    FrameButton("KÍCH HOẠT", enabled = !isLoading && key.isNotBlank()) { onActivate(key) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { page.value = "reset" }, enabled = !isLoading) { Text("RESET KEY", color = Gold) }
                        // Unlike RESET KEY, the close action stays enabled while activation is
                        // loading.
                        TextButton(onClick = onClose) { Text("THOÁT", color = Muted) }
                    }
                }
                "reset" -> {
                    // Keyed on Unit, so the effect starts once when the reset page enters
                    // composition and is not restarted by recomposition; moving to the result page
                    // also disposes it.
                    DisposableEffect(Unit) { ResetFormDisposable(code, codeVisible) }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Going back does not stop a request in flight, and performLicenseReset
                        // still receives page and may change it.
                        TextButton(onClick = { page.value = null }, content = ResetFormContent.backArrow)
                        Title("RESET KEY")
                    }
                    FramedField(key, { key = it }, "License Key")
                    FramedField(
                        code.value, { code.value = it }, "Mật mã khôi phục",
                        placeholder = ResetFormContent.codePlaceholder,
                        trailing = { IconButton(onClick = { code.value = "" }, content = ResetFormContent.clearCodeIcon) },
                        transformation = if (codeVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    )
                    TextButton(onClick = { codeVisible.value = !codeVisible.value }) {
                        Text(if (codeVisible.value) "ẨN MẬT MÃ" else "HIỆN MẬT MÃ", color = Muted)
                    }
                    // Only resetting gates this button; a blank key or code still sends a request.
                    FrameButton("RESET", enabled = !resetting.value) {
                        val ticket = tickets.currentOrCreate(key)
                        // A null ticket means no request id could be stored locally, so the API is
                        // never called and resetting stays false.
                        if (ticket == null) {
                            result.value = ResetKeyResult(false, "LOCAL_REQUEST_STORE_FAILED")
                            page.value = "result"
                            return@FrameButton
                        }
                        requestId.value = ticket
                        resetting.value = true
                        // The key and code are copied before the launch, so later edits, or the
                        // code being cleared when the form leaves composition, do not change what
                        // is sent or which ticket is completed.
                        val typedKey = key
                        val typedCode = code.value
                        scope.launch {
                            performLicenseReset(api, typedKey, typedCode, requestId, result, pending, resetting, page)
                            if (!pending.value) tickets.complete(typedKey)
                        }
                    }
                }
                else -> {
                    // A null outcome shows an empty message, because resetMessage and the error
                    // suffix are both skipped.
                    val outcome = result.value
                    Title("RESET KEY")
                    Text(
                        if (outcome?.ok == true) {
                            "Đã reset key. Còn ${outcome.remaining ?: 0} lượt reset." +
                                (outcome.nextAvailableAt?.let { "\nLượt tiếp theo: $it" } ?: "")
                        } else {
                            outcome?.let(::resetMessage).orEmpty() +
                                (outcome?.error?.let { "\n\nMã lỗi: $it" } ?: "")
                        },
                        color = Cream, fontSize = 15.sp, textAlign = TextAlign.Center,
                    )
                    // Shown only when the reset did not succeed; it reopens the form, and a ticket
                    // that was kept gives the retry the same request id.
                    if (outcome?.ok != true) FrameButton("THỬ LẠI", enabled = true) { page.value = "reset" }
                    TextButton(onClick = { page.value = null }) { Text("VỀ KÍCH HOẠT", color = Gold) }
                }
            }
        }
    }
}

@Composable
private fun Title(text: String) {
    Text(text, color = Gold, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}

@Composable
private fun FramedField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    transformation: VisualTransformation = VisualTransformation.None,
) {
    // Transparent containers and indicators let the field_frame image painted behind the field
    // show through.
    val clear = Color.Transparent
    TextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, color = Muted) },
        placeholder = placeholder,
        trailingIcon = trailing,
        visualTransformation = transformation,
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = clear, unfocusedContainerColor = clear, disabledContainerColor = clear,
            focusedTextColor = Cream, unfocusedTextColor = Cream,
            focusedIndicatorColor = clear, unfocusedIndicatorColor = clear,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .paint(painterResource(R.drawable.ux01_v3_field_frame), contentScale = ContentScale.FillBounds),
    )
}

/** A button drawn with the ux01_v3_button_* frames for its normal, pressed and disabled states. */
@Composable
private fun FrameButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The interaction source is remembered so the pressed state keeps following the same clickable
    // across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The disabled frame takes precedence over the pressed one, so a disabled button never shows
    // as pressed.
    val frame = when {
        !enabled -> R.drawable.ux01_v3_button_disabled
        pressed -> R.drawable.ux01_v3_button_pressed
        else -> R.drawable.ux01_v3_button_normal
    }
    // indication = null removes the default ripple, so swapping the frame image is the only
    // feedback on press.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .paint(painterResource(frame), contentScale = ContentScale.FillBounds)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) Gold else Muted, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
