/*
 * Loads a game's built-in profile JSON from raw resources and returns it as UTF-8 text only when
 * its SHA-256 hex digest matches the expected one.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import java.security.MessageDigest

internal object BuiltInProfileTemplates {
  fun read(context: Context, game: ProfileTemplateMenu.Game): String {
    val resource = context.resources.getIdentifier(game.resourceName, "raw", context.packageName)
    require(resource != 0)
    val json = context.resources.openRawResource(resource).use { it.readBytes() }
    val actual =
        MessageDigest.getInstance("SHA-256").digest(json).joinToString("") {
          "%02x".format(it.toInt() and 0xff)
        }
    // The digest is lowercase hex, so it must match game.sha256 exactly; a mismatch throws
    // IllegalStateException.
    check(actual == game.sha256)
    return json.toString(Charsets.UTF_8)
  }
}
