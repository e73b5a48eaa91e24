/*
 * Enumerates the states held in the check field that runSignUp updates.
 */
package at.tessera.sdk.start

enum class Check { EMPTY, CHECKING, FREE, TAKEN, INVALID, RESERVED, OFFLINE, LIMIT, UNKNOWN }
