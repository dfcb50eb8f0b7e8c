// Stand-in for Minecraft's KeyMapping (host type): keeps what it is given; binds no key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping {
    public final String name;
    public final KeyConflictContext keyConflictContext;
    public final KeyModifier keyModifier;
    public final InputConstants.Type inputType;
    public final int keyCode;
    public final String category;

    public KeyMapping(String name, KeyConflictContext keyConflictContext, KeyModifier keyModifier,
                      InputConstants.Type inputType, int keyCode, String category) {
        this.name = name;
        this.keyConflictContext = keyConflictContext;
        this.keyModifier = keyModifier;
        this.inputType = inputType;
        this.keyCode = keyCode;
        this.category = category;
    }

    @Override
    public String toString() {
        return name + " (" + inputType + " " + keyCode + ", " + keyModifier + ", " + keyConflictContext + ", " + category + ")";
    }
}
