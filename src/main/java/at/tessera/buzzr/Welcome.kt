/*
 * Declares an enum with two constants, CHOOSE and TALKING, carrying no data.
 */
package at.tessera.buzzr

enum class Welcome { CHOOSE, TALKING }
