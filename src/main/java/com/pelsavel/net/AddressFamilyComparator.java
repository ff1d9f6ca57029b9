package com.pelsavel.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;

/** Puts IPv4 addresses before the others, keeping the order within each family. */
class AddressFamilyComparator implements Comparator {
    final DnsResolver resolver;

    AddressFamilyComparator(DnsResolver resolver, StatusOrdinalMap marker) {
        this.resolver = resolver;
    }

    @Override
    public int compare(Object a, Object b) {
        return Boolean.compare(!((InetAddress) a instanceof Inet4Address), !((InetAddress) b instanceof Inet4Address));
    }
}
