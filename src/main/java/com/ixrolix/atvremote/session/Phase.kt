/*
 * Enumerates four session phases, from having no device through being offline.
 */
package com.ixrolix.atvremote.session

enum class Phase { NoDevice, Connecting, Connected, Offline }
