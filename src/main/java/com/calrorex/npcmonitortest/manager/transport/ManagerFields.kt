/*
 * Field readers for parsed manager replies: str and num read a String or a Long and throw when the
 * value is absent or of another type; fields throws when the reply holds a key outside the given
 * ones. str, timestamp and identifier are the extension forms of the checks in ManagerRemote.kt.
 */
package com.calrorex.npcmonitortest.manager.transport

fun Map<String, Any?>.str(key: String): String = str(this, key)

fun Map<String, Any?>.num(key: String): Long = this[key] as? Long ?: throw IllegalStateException("INVALID_FIELD")

fun Map<String, Any?>.fields(vararg keys: String) = require(this.keys.all { it in keys })

fun Any?.timestamp(): Long = timestamp(this)

fun String.identifier(): String = identifier(this)
