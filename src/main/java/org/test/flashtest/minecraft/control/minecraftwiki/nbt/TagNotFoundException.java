package org.test.flashtest.minecraft.control.minecraftwiki.nbt;

/**
 * <b>NBT Exception: the requested tag wasn't found</b>
 */
public class TagNotFoundException extends Exception {
}
