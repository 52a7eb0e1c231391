/*
 * Serializable request body that carries a list of events under the JSON key events.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class EventsRequest(
    val events: List<Event>,
) {
    /**
     * Lists each event's own toString, joined by comma and newline; trimMargin drops the blank
     * first and last lines and everything up to each line's leading pipe.
     */
    override fun toString(): String =
        """
        |EventsRequest:
        |  events: [
        |${events.joinToString(",\n", transform = { it.toString() })}
        |  ]
        """.trimMargin()
}
