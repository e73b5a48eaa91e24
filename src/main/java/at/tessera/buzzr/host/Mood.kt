package at.tessera.buzzr.host

/**
 * The faces the host comes in, one per situation.
 */
enum class Mood { SMIRK, LAUGH, IMPRESSED, BORED, ANNOUNCE, SULK, THINK, PUZZLED }
