/*
 * Stand-in for the intercom cloud SDK's call event (com.telvozo.cloud.intercom.entity.EventInfo),
 * which no registry serves: only the fields the plug-in reads.
 */
package com.telvozo.cloud.intercom.entity;

import java.io.Serializable;

/** The door unit that calls: its name, and the house and community it belongs to. */
public class EventInfo implements Serializable {
    public String deviceName;
    public String neighStructure;
    public String neighNo;
}
