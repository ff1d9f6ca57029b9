package com.pelsavel.net;

import java.nio.channels.ClosedChannelException;

/**
 * The event loop of NioSocketConnection: register(channel, ops, handler) a channel, close(task)
 * schedules a task on the loop, and submit(task) runs it on the loop, at once when called from
 * there.
 */
public interface NioReactor extends ChannelOps {
    void submit(Object[] args) throws ClosedChannelException;
}
