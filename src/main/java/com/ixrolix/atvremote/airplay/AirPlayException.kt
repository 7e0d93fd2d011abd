/*
 * An exception type that carries only a message string, with no cause attached.
 */
package com.ixrolix.atvremote.airplay

class AirPlayException(message: String) : Exception(message)
