package protocol;

/*
 * Stand-in for the payload type of a bundled library's message protocol (the library is not
 * served, and could not be told). app.payload's value classes implement it; no member is called.
 */
public interface Payload {
}
