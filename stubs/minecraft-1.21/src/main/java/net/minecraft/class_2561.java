// Stand-in for Minecraft 1.21's Text (intermediary class_2561): plain text, no styles.
package net.minecraft;

public final class class_2561 {
    private final String text;

    private class_2561(String text) {
        this.text = text;
    }

    /** literal */
    public static class_2561 method_43470(String text) { return new class_2561(text); }
    /** empty */
    public static class_2561 method_43473() { return new class_2561(""); }
    /** getString */
    public String method_10851() { return text; }
}
