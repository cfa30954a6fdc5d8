package com.pelvetia.acetech.calculator

/**
 * The speed unit of a calculator group: metres or feet per second.
 */
enum class Mode { M, FT }
