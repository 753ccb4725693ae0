// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. One argument of an action; input values are sent, output values are filled in from the
// answer.
package org.cybergarage.upnp;

public class Argument {
    public static final String IN = "in";
    public static final String OUT = "out";

    private final String name;
    private final String direction;
    private String value;

    Argument(String name, String direction) {
        this.name = name;
        this.direction = direction;
    }

    public String getName() {
        return name;
    }

    public boolean isInDirection() {
        return IN.equalsIgnoreCase(direction);
    }

    public boolean isOutDirection() {
        return !isInDirection();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValue(int value) {
        this.value = Integer.toString(value);
    }

    /** The value as an integer, 0 when it is missing or not a number. */
    public int getIntegerValue() {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
