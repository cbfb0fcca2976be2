/*
 * The three possible outcomes of a manager access check.
 */
package com.calrorex.npcmonitortest.manager

enum class ManagerAccessResult { ACTIVE, EXPIRED, UNAVAILABLE }
