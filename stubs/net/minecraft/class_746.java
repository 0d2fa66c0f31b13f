// Stand-in for the game's client player (intermediary name class_746): shows chat lines on standard output.
package net.minecraft;

public class class_746 {
    /** Shows a message in chat (or, with overlay, above the hotbar). */
    public void method_7353(class_2561 message, boolean overlay) {
        // Overlay is ignored here, unlike the game, which shows such messages above the hotbar.
        System.out.println(message.getString());
    }
}
