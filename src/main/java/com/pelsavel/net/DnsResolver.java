/*
 * Resolves host names in the background and reports the result through a Callback. lookup forwards
 * to lookupSysInetSocketAddress, which submits a task to a fixed pool of 20 threads and returns at
 * once. The task calls InetAddress.getAllByName, rejects an empty result, sorts the addresses with
 * addressComparator, and passes either the sorted array or the caught exception to the callback.
 * Each outcome is the first slot of a two-element array whose second slot is null. getInstance
 * lazily creates a single shared resolver.
 */
package com.pelsavel.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DnsResolver {
    private static DnsResolver instance;
    private static final String unknownHostMessage;
    /**
     * At most 20 lookups run at once; further submissions wait in the pool's queue until a thread
     * is free.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(20);
    private AddressFamilyComparator addressComparator = new AddressFamilyComparator(this, null);

    // Decodes the obfuscated message string.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key = 125;
            switch (i % 7) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 37;
                    break;
                case 4:
                    key = 33;
                    break;
                default:
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        unknownHostMessage = new String(chars).intern();
    }

    /**
     * args is ignored; the first call creates the instance and every later call returns that same
     * object.
     */
    public static DnsResolver getInstance(Object[] args) {
        if (instance == null) {
            instance = new DnsResolver();
        }

        return instance;
    }

    private InetAddress[] resolveAllByName(Object[] args) throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName((String) args[0]);
        // getAllByName usually throws on failure, and this check still ensures the sort never
        // receives an empty or null array.
        if (addresses == null || addresses.length == 0) {
            throw new UnknownHostException(unknownHostMessage);
        }

        // The array is sorted in place, so callers get the comparator's order rather than the
        // order the resolver returned.
        Arrays.sort(addresses, addressComparator);
        return addresses;
    }

    public void lookupSysInetSocketAddress(Object[] args) {
        final String host = (String) args[0];
        final Callback callback = (Callback) args[1];
        // The submitted Future is discarded, so the callback is the only way the outcome reaches
        // the caller.
        executor.submit(new Runnable() {
            public void run() {
                try {
                    InetAddress[] addresses = resolveAllByName(new Object[]{host});
                    callback.onSuccess(new Object[]{addresses, null});
                } catch (Exception e) {
                    callback.onFailure(new Object[]{e, null});
                }

            }
        });
    }

    /**
     * Behaves exactly like lookupSysInetSocketAddress; it returns before resolution finishes.
     */
    public void lookup(Object[] args) {
        String host = (String) args[0];
        Callback callback = (Callback) args[1];
        lookupSysInetSocketAddress(new Object[]{host, callback});
    }
}
