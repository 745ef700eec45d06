// Stand-in for Minecraft's MinecraftClient (intermediary class_310), not the game's code.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import stubhost.Host;

public class class_310 {
    private static class_310 instance;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1060 textures = new class_1060();
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public class_1297 camera;
    public volatile boolean stopped;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Queues a task for the client thread; the host runs the queue at the start of each tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** setScreen: inits the new screen with the window size (854x480, GUI scale 1). */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, 854, 480);
        Host.print("screen " + (screen == null ? "none" : screen.method_25440().getString()));
    }

    public boolean method_1493() { return false; }
    public class_1297 method_1560() { return camera; }
    public class_1060 method_1531() { return textures; }

    /** setCameraEntity */
    public void method_1504(class_1297 entity) {
        camera = entity;
        Host.print("camera " + (entity == field_1724 ? "player" : entity.method_19538().toString()));
    }

    /** scheduleStop */
    public void method_1592() {
        stopped = true;
        Host.print("stop");
    }
}
