/*
 * Signals a failed pairing step, carrying a readable reason message.
 */
package com.ixrolix.atvremote.companion

class PairingException(message: String) : Exception(message)
