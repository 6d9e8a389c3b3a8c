/*
 * Phases a Leveler moves through: measuring, settling, then locked.
 */
package com.evdelix.audiopro

enum class LevelerPhase { MEASURE, SETTLE, LOCKED }
