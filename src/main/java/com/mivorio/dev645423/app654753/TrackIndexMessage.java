package com.mivorio.dev645423.app654753;

/**
 * The request Audio180671 keeps in its pendingTask slot while the cache service is bound. The
 * screen only holds and drops it, so it carries nothing yet.
 */
final class TrackIndexMessage {
}
