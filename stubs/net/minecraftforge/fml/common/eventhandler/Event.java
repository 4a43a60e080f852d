// Stand-in for the host (Forge): the base class of events posted on an event bus.
package net.minecraftforge.fml.common.eventhandler;

public class Event {
}
