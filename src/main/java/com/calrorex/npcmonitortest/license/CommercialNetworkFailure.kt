/*
 * Exception for network failures that carries no message or cause.
 */
package com.calrorex.npcmonitortest.license

class CommercialNetworkFailure : Exception()
