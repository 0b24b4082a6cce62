/*
 * Empty interface whose only role is to extend Kotlin's KMappedMarker.
 */
package app.keys;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface KeyEntryMarker extends KMappedMarker {
}
