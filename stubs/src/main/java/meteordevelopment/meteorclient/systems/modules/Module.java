// Stand-in for one module of the other client.
package meteordevelopment.meteorclient.systems.modules;

public final class Module {
    public volatile boolean active;

    public boolean isActive() {
        return active;
    }
}
