/*
 * Groups an event's name, raw name, type, payload and optional error.
 */
package com.bellebex.backtrack.analytics

class AnalyticsEvent(
    name: String,
    rawName: String,
    type: EventType,
    payload: String,
    error: String?
)
