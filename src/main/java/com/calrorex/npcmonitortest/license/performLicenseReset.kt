package com.calrorex.npcmonitortest.license

import androidx.compose.runtime.MutableState

// Runs the reset request, stores its result and switches the screen to the result page.
internal suspend fun performLicenseReset(api: ResetKeyApi, key: String, code: String, requestIdDelegate: MutableState<String>, resultDelegate: MutableState<ResetKeyResult?>, pendingDelegate: MutableState<Boolean>, resettingDelegate: MutableState<Boolean>, pageDelegate: MutableState<String?>) { val requestId = requestIdDelegate.value; val result = api.reset(key, code, requestId); resultDelegate.value = result; pendingDelegate.value = result.outcomeUnknown; resettingDelegate.value = false; pageDelegate.value = "result" }
