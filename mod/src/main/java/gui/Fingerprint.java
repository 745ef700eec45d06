package gui;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A stable identifier of this machine and user, sent with the vac hello. */
@Environment(EnvType.CLIENT)
public final class Fingerprint {
    private static volatile String value;

    private Fingerprint() {}

    public static String value() {
        if (value == null) {
            String source = String.join("|", System.getProperty("os.name", ""), System.getProperty("os.arch", ""),
                    System.getProperty("user.name", ""), System.getProperty("user.home", ""),
                    String.valueOf(Runtime.getRuntime().availableProcessors()));
            try {
                value = HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                value = "";
            }
        }
        return value;
    }
}
