package com.selmetix.ui.vac;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Whether this is the build that was installed, unchanged: the hash of the mod's own code source. */
@Environment(EnvType.CLIENT)
public final class OfficialAuthority {
    private static volatile String localSha;
    private static volatile boolean trusted;

    private OfficialAuthority() {}

    /** Hashes the code source once; {@link #localSha()} returns it. */
    public static synchronized void ensureLocalShaPublic() {
        if (localSha == null) localSha = hashCodeSource();
    }

    public static String localSha() {
        String sha = localSha;
        return sha == null ? "" : sha;
    }

    /** Hashes the code source again on a daemon thread; trusted when it equals the local hash. */
    public static void verifyAsync(String gameVersion) {
        Thread t = new Thread(() -> {
            String now = hashCodeSource();
            trusted = !now.isEmpty() && now.equals(localSha());
        }, "guardianui-verify");
        t.setDaemon(true);
        t.start();
    }

    public static boolean isTrusted() {
        return trusted;
    }

    public static void reset() {
        trusted = false;
    }

    /** True while the mod still runs from a local file with the local hash; otherwise trust is dropped. */
    public static boolean reassertLocalOnly() {
        String now = hashCodeSource();
        if (!now.isEmpty() && now.equals(localSha())) return true;
        trusted = false;
        return false;
    }

    /** SHA-256 (hex) of the jar, or of a classes folder's files in sorted path order; "" when unreadable. */
    private static String hashCodeSource() {
        try {
            Path source = Path.of(OfficialAuthority.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            if (Files.isDirectory(source)) {
                List<Path> files;
                try (Stream<Path> walk = Files.walk(source)) {
                    files = walk.filter(Files::isRegularFile).sorted().toList();
                }
                for (Path f : files) md.update(Files.readAllBytes(f));
            } else {
                md.update(Files.readAllBytes(source));
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }
}
