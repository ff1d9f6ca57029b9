/*
 * Checks DnsResolver's callback lookups, first on the loopback name and then on an unparsable
 * name. Each callback is bridged to a future that the test waits on for at most 10 seconds. A
 * third test checks that AddressFamilyComparator puts IPv4 addresses first.
 */
package com.pelsavel.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DnsResolverTest {

    /** A Callback that completes the future with the result, or with the failure. */
    private static Callback into(CompletableFuture<Object> answer) {
        // Both outcomes complete the future normally with the first argument, so a test tells them
        // apart by the value's type.
        return new Callback() {
            @Override
            public void onSuccess(Object[] args) {
                answer.complete(args[0]);
            }

            @Override
            public void onFailure(Object[] args) {
                answer.complete(args[0]);
            }
        };
    }

    @Test
    public void lookupOfLocalhostAnswersItsLoopbackAddresses() throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        DnsResolver.getInstance(new Object[0]).lookup(new Object[]{"localhost", into(answer)});
        // If the failure path answers, the cast throws and the test fails.
        InetAddress[] addresses = (InetAddress[]) answer.get(10, TimeUnit.SECONDS);
        assertTrue(addresses.length > 0);
        assertTrue(Arrays.stream(addresses).allMatch(InetAddress::isLoopbackAddress));
    }

    @Test
    public void aNameThatCannotBeResolvedFails() throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        // "[::1" has an unclosed bracket, so it is neither a valid host name nor a valid address.
        DnsResolver.getInstance(new Object[0]).lookupSysInetSocketAddress(new Object[]{"[::1", into(answer)});
        assertTrue(answer.get(10, TimeUnit.SECONDS) instanceof UnknownHostException);
    }

    @Test
    public void ipv4AddressesComeBeforeIpv6Ones() throws Exception {
        // These are literal addresses, so getByName needs no lookup.
        InetAddress v6 = InetAddress.getByName("::1");
        InetAddress v4a = InetAddress.getByName("127.0.0.1");
        InetAddress v4b = InetAddress.getByName("127.0.0.2");
        InetAddress[] addresses = {v6, v4a, v4b};
        // Arrays.sort on objects is stable, which is why v4a must stay before v4b.
        Arrays.sort(addresses, new AddressFamilyComparator(null, null));
        assertArrayEquals(new InetAddress[]{v4a, v4b, v6}, addresses);
    }
}
