/*
 * The one origin (scheme, host and port) that ManagerHttp sends every request to.
 */
package com.calrorex.npcmonitortest.manager.transport

class ManagerOrigin(val value: String)
