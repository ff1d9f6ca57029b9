package com.pelsavel.net;

import java.util.ArrayList;

/** The header fields of an HTTP message, in the order they were added. */
public class HeaderParser {
    private final ArrayList names = new ArrayList();
    private final ArrayList values = new ArrayList();

    public void add(Object[] args) {
        names.add(args[0]);
        values.add(args[1]);
    }

    /** The first value of the named field, whatever its case, or null. */
    public String getHeader(Object[] args) {
        for (int i = 0; i < names.size(); i++) {
            if (((String) names.get(i)).equalsIgnoreCase((String) args[0])) {
                return (String) values.get(i);
            }
        }
        return null;
    }

    /** Splits "Name: value" into {name, value}, or returns null when the line has no name. */
    public static String[] splitHeader(Object[] args) {
        String line = (String) args[0];
        int colon = line.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        return new String[]{line.substring(0, colon).trim(), line.substring(colon + 1).trim()};
    }

    /** Each field as "Name: value" and CRLF. */
    @Override
    public String toString() {
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            block.append(names.get(i)).append(": ").append(values.get(i)).append("\r\n");
        }
        return block.toString();
    }
}
