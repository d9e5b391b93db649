package com.zentevo.orb.space;

/**
 * A subscription to a variable of the namespace, as handed back by the channel.
 */
public interface ISubscriber
{
}
