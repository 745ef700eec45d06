// Stand-in for Minecraft's ChestBlockEntity (intermediary class_2595), not the game's code.
package net.minecraft;

public class class_2595 extends class_2586 implements class_1263 {
}
