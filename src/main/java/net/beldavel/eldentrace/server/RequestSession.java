/*
 * Keeps only the latest ticket, since begin replaces any earlier one. isCurrent compares by
 * identity and is true only for that ticket until cancel clears it.
 */
package net.beldavel.eldentrace.server;

import net.beldavel.eldentrace.core.TraceWire;

final class RequestSession {
    private Ticket current;

    Ticket begin(TraceWire.Request request) {
        current = new Ticket(request);
        return current;
    }

    boolean isCurrent(Ticket ticket) {
        return ticket != null && current == ticket;
    }

    void cancel() {
        current = null;
    }

    record Ticket(TraceWire.Request request) {}
}
