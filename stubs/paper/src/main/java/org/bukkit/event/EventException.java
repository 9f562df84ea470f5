// Stand-in of the Paper API: org.bukkit.event.EventException, a handler that threw.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable throwable) {
        super(throwable);
    }

    public EventException(Throwable cause, String message) {
        super(message, cause);
    }
}
