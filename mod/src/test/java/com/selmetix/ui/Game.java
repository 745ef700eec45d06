package com.selmetix.ui;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubhost.Runner;

/** A game of its own in the runner: plays script lines and keeps what the runner printed. */
final class Game {
    static final String SESS = "recv selmetix:vac s:sess s:SID x:00112233 x:44 x:55 l:now-1000 l:now+600000 i:0 s:JTI";
    /** join, hello, a session and a trusted build. */
    static final String[] TRUSTED = {"join", "tick", SESS, "wait 300"};

    final List<String> lines = new CopyOnWriteArrayList<>();
    private ClassLoader loader;

    Game play(String... script) throws Exception {
        loader = Runner.run(loader, new StringReader(String.join("\n", script)), lines::add);
        return this;
    }

    /** cfg: scan distance 64, storage, glow, freecam, exit, meteor, xray, challenge, fullbright. */
    static String cfg(boolean storage, boolean glow, boolean freecam, boolean exit, boolean meteor, boolean xray, String challenge) {
        return "recv selmetix:vac s:cfg i:64 b:" + storage + " b:" + glow + " b:" + freecam + " b:" + exit
                + " b:" + meteor + " b:" + xray + " s:" + challenge + " b:true";
    }

    Object call(String cls, String method, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    Object get(String cls, String field) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    List<String> sent(String prefix) {
        return lines.stream().filter(l -> l.startsWith("send " + prefix)).toList();
    }

    /** The hex tail of a send line. */
    static ByteBuffer tail(String line) {
        return ByteBuffer.wrap(HexFormat.of().parseHex(line.substring(line.lastIndexOf(' ') + 1)));
    }

    static String str(ByteBuffer b) {
        int len = 0;
        for (int shift = 0; ; shift += 7) {
            byte x = b.get();
            len |= (x & 0x7F) << shift;
            if (x >= 0) break;
        }
        byte[] bytes = new byte[len];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
