// Stand-in for the game client (intermediary name class_310): its run directory and its player.
package net.minecraft;

import java.io.File;

public class class_310 {
    private static class_310 instance;

    /** The run directory. */
    public final File field_1697;
    /** The player, or null while no world is joined. */
    public class_746 field_1724;

    public class_310(File runDirectory) {
        this.field_1697 = runDirectory;
        instance = this;
    }

    /** The running client. */
    public static class_310 method_1551() {
        return instance;
    }
}
