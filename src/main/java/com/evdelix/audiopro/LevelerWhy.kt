/*
 * Reasons a Leveler restart is recorded with, kept in Leveler.why.
 */
package com.evdelix.audiopro

enum class LevelerWhy { START, TRACK, SEEK, GAP, LOUDER }
