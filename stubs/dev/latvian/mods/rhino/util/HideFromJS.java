// Stand-in for Rhino's HideFromJS (host type): marks a member that scripts do not see.
package dev.latvian.mods.rhino.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HideFromJS {
}
