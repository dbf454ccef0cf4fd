/*
 * Keeps a file-private Int adder bound to Int::plus; sums past Int.MAX_VALUE wrap negative.
 */
package com.dorsavel.sdks.tracking.internal.network

private val bumpSessionGenerationPlus: (Int, Int) -> Int = Int::plus
