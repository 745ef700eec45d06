// The runner: does the host's part for the mod here. Not Fabric Loader or Mixin; a short stand-in for both.
package stubhost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Loads the game and the mod from the class path through a loader that applies the mixins config's
 * injections, then plays a script (a file argument, or standard input) through {@link Host}.
 */
public final class Runner {
    private static final String CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    public static void main(String[] args) throws Exception {
        try (Reader script = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]))
                : new InputStreamReader(System.in, StandardCharsets.UTF_8)) {
            run(null, script, System.out::println);
        }
    }

    /** Plays a script in a new game (game null) or goes on with one from an earlier call; returns the game's loader. */
    public static ClassLoader run(ClassLoader game, Reader script, Consumer<String> out) throws Exception {
        if (game == null) {
            List<URL> urls = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(Path.of(entry).toUri().toURL());
            }
            game = new GameLoader(urls.toArray(new URL[0]));
        }
        game.loadClass(Host.class.getName()).getMethod("play", Reader.class, Consumer.class).invoke(null, script, out);
        return game;
    }

    /** The strings of a JSON key's value (a string or an array of strings), first match in the text. */
    static List<String> strings(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\[[^\\]]*\\]|\"[^\"]*\")").matcher(json);
        List<String> out = new ArrayList<>();
        if (m.find()) {
            for (Matcher s = Pattern.compile("\"([^\"]*)\"").matcher(m.group(1)); s.find(); ) out.add(s.group(1));
        }
        return out;
    }

    static String resource(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing on the class path: " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static final class GameLoader extends URLClassLoader {
        /** Mixin classes by the internal name of the class they target. */
        private final Map<String, ClassNode> mixins = new HashMap<>();

        GameLoader(URL[] urls) throws IOException {
            super(urls, ClassLoader.getPlatformClassLoader());
            String config = resource(this, strings(resource(this, "fabric.mod.json"), "mixins").get(0));
            String pkg = strings(config, "package").get(0);
            for (String name : strings(config, "client")) {
                ClassNode mixin = node(pkg + "." + name);
                List<?> targets = (List<?>) value(annotation(mixin, "Lorg/spongepowered/asm/mixin/Mixin;"), "value");
                for (Object target : targets) mixins.put(((Type) target).getInternalName(), mixin);
            }
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            ClassNode mixin = mixins.get(name.replace('.', '/'));
            if (mixin == null) return super.findClass(name);
            try {
                ClassNode target = node(name);
                for (MethodNode handler : mixin.methods) {
                    AnnotationNode inject = annotation(handler, "Lorg/spongepowered/asm/mixin/injection/Inject;");
                    if (inject == null) continue;
                    AnnotationNode at = (AnnotationNode) ((List<?>) value(inject, "at")).get(0);
                    if (!"RETURN".equals(value(at, "value"))) throw new IllegalStateException("unsupported @At in " + mixin.name);
                    for (AbstractInsnNode insn : handler.instructions) {
                        if (insn instanceof FrameNode f && f.local != null) f.local.replaceAll(l -> mixin.name.equals(l) ? target.name : l);
                    }
                    handler.localVariables = null;
                    for (MethodNode m : target.methods) {
                        if (((List<?>) value(inject, "method")).contains(m.name)) injectAtReturn(target, m, handler);
                    }
                    target.methods.add(handler);
                }
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                target.accept(writer);
                byte[] bytes = writer.toByteArray();
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        /** Before each object return: handler(args..., new CallbackInfoReturnable(name, false, value)). */
        private static void injectAtReturn(ClassNode target, MethodNode m, MethodNode handler) {
            for (AbstractInsnNode insn : m.instructions.toArray()) {
                if (insn.getOpcode() != Opcodes.ARETURN) continue;
                int value = m.maxLocals;
                InsnList call = new InsnList();
                call.add(new InsnNode(Opcodes.DUP));
                call.add(new VarInsnNode(Opcodes.ASTORE, value));
                call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                int slot = 1;
                for (Type arg : Type.getArgumentTypes(m.desc)) {
                    call.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                    slot += arg.getSize();
                }
                call.add(new TypeInsnNode(Opcodes.NEW, CIR));
                call.add(new InsnNode(Opcodes.DUP));
                call.add(new LdcInsnNode(m.name));
                call.add(new InsnNode(Opcodes.ICONST_0));
                call.add(new VarInsnNode(Opcodes.ALOAD, value));
                call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, CIR, "<init>", "(Ljava/lang/String;ZLjava/lang/Object;)V"));
                call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, target.name, handler.name, handler.desc));
                m.instructions.insertBefore(insn, call);
            }
        }

        private ClassNode node(String className) throws IOException {
            try (InputStream in = getResourceAsStream(className.replace('.', '/') + ".class")) {
                if (in == null) throw new IOException("missing class " + className);
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, 0);
                return node;
            }
        }

        private static AnnotationNode annotation(Object owner, String desc) {
            List<AnnotationNode> all = new ArrayList<>();
            if (owner instanceof ClassNode c) {
                if (c.visibleAnnotations != null) all.addAll(c.visibleAnnotations);
                if (c.invisibleAnnotations != null) all.addAll(c.invisibleAnnotations);
            } else if (owner instanceof MethodNode m) {
                if (m.visibleAnnotations != null) all.addAll(m.visibleAnnotations);
                if (m.invisibleAnnotations != null) all.addAll(m.invisibleAnnotations);
            }
            return all.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
        }

        private static Object value(AnnotationNode a, String key) {
            for (int i = 0; a.values != null && i < a.values.size(); i += 2) {
                if (a.values.get(i).equals(key)) {
                    Object v = a.values.get(i + 1);
                    return v instanceof String[] e ? e[1] : v;
                }
            }
            return null;
        }
    }
}
