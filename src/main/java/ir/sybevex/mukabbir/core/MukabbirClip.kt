/*
 * A closed set of three clip identifiers, carrying no data.
 */
package ir.sybevex.mukabbir.core

enum class MukabbirClip { TAKBIR_IHRAM, TAKBIR, SAMI_ALLAH }
