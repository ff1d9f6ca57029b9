package com.pelsavel.net;

import java.util.List;

/** Hands out its hosts (PageEntry) in turn, starting again after the last. */
public class RoundRobinList implements PageSource {
    private final List hosts;
    private int next;

    public RoundRobinList(List hosts) {
        this.hosts = hosts;
    }

    int count(Object[] args) {
        return hosts.size();
    }

    List getHosts(Object[] args) {
        return hosts;
    }

    @Override
    public synchronized PageEntry fetchPage(Object[] args) {
        if (hosts.isEmpty()) {
            return null;
        }
        PageEntry entry = (PageEntry) hosts.get(next);
        next = (next + 1) % hosts.size();
        return entry;
    }
}
