package com.dorsavel.sdks.tracking

/**
 * A delivery address in parts. Blank parts are left out of the one-line target it becomes.
 */
data class AddressType(
    val streetNumber: String,
    val street: String,
    val unit: String,
    val city: String,
    val state: String,
    val postalCode: String,
) {
    /** The non-blank parts joined into one line, e.g. "123 Main St City State 12345". */
    internal fun toTarget(): String =
        listOf(streetNumber, street, unit, city, state, postalCode)
            .filter { it.isNotBlank() }
            .joinToString(" ") { it.trim() }
}
