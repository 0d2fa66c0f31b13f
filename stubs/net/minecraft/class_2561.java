// Stand-in for the game's chat text (intermediary name class_2561), plain text only.
package net.minecraft;

public class class_2561 {
    private final String string;

    private class_2561(String string) {
        this.string = string;
    }

    /** A text of the plain string. */
    public static class_2561 method_30163(String string) {
        return new class_2561(string);
    }

    public String getString() {
        return string;
    }
}
