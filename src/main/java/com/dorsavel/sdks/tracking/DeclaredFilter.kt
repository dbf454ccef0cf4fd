package com.dorsavel.sdks.tracking

/**
 * Filter restricting the evaluation to permissions the host declared in its manifest.
 * A null [declared] set lets every permission through.
 */
internal class DeclaredFilter(private val declared: Set<String>?) : (String) -> Boolean {
    /**
     * Null filters nothing out; membership is an exact, case-sensitive string match.
     */
    override fun invoke(p: String): Boolean = declared == null || p in declared
}
