package com.elviro.vpn.common;

import event.ServerEvent;

/**
 * VPN event message.
 * 
 * 
 */
public class EventMessage extends ServerEvent {

    /**
     * Constructor
     */
    public EventMessage() {
        super();
        type = 1;
    }

    /**
     * Constructor
     * @param subEvent
     */
    public EventMessage(int subEvent) {
        this(subEvent, 1, "", null);
    }

    /**
     * Constructor
     * @param subType
     * @param detailType
     * @param detail
     * @param eventSource
     */
    public EventMessage(int subType, int detailType, String detail,
            Object eventSource) {
        this();
        this.subtype = subType;
        this.detailType = detailType;
        this.detail = detail;
        this.source = eventSource;
    }

    /**
     *  post the event to event dispatcher
     * @param subEvent
     */
    public static void postEvent(int subEvent) {
        EventDispatcher.getInstance().dispatchEvent(new EventMessage(subEvent));
    }

    /**
     *  post the event to event dispatcher
     * @param subType
     * @param detailType
     * @param detail
     * @param source
     */
    public static void postEventWithArgs(int subType, int detailType,
            String detail, Object source) {
        EventDispatcher.getInstance().dispatchEvent(
                new EventMessage(subType, detailType, detail, source));
    }

}
