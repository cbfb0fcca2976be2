/*
 * Runs an action elsewhere, returning false when the action cannot be accepted.
 */
package com.calrorex.npcmonitortest.manager

interface ManagerImageWork : AutoCloseable { fun execute(action: () -> Unit): Boolean }
