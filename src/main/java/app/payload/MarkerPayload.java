/*
 * Payload with no state or methods; instances differ only by type.
 */
package app.payload;

import protocol.Payload;

public final class MarkerPayload implements Payload {
}
