/*
 * Closed set of singleton event kinds, so a when over EventType can cover every case without an
 * else branch.
 */
package com.bellebex.backtrack.analytics

sealed class EventType {
    object WindowingEvent : EventType()

    object UserAction : EventType()

    object BackgroundEvent : EventType()

    object UserInitiatedEvent : EventType()

    object InternalError : EventType()

    object AutomationError : EventType()

    object DebugLog : EventType()

    object WarningLog : EventType()
}
