// Stand-in for the Mixin runtime: a java agent that applies the mixins listed in ralsalin.mixins.json as their targets load.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class Mixins implements ClassFileTransformer {
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
    private final Map<String, List<ClassNode>> byTarget = new HashMap<>();
    private JsonObject refmap = new JsonObject();

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new Mixins());
    }

    private Mixins() {
        JsonObject config = json("ralsalin.mixins.json");
        if (config == null) return;
        if (config.has("refmap") && json(config.get("refmap").getAsString()) != null) refmap = json(config.get("refmap").getAsString());
        String pkg = config.get("package").getAsString().replace('.', '/');
        // All three lists are applied whatever the side, whereas Mixin loads the client list only
        // on a client and the server list only on a dedicated server.
        for (String list : new String[] {"mixins", "client", "server"}) {
            if (!config.has(list)) continue;
            for (JsonElement name : config.getAsJsonArray(list)) {
                ClassNode mixin = node(pkg + "/" + name.getAsString().replace('.', '/'));
                AnnotationNode ann = annotation(mixin.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
                for (Object target : values(ann, "value")) byTarget.computeIfAbsent(((Type) target).getInternalName(), k -> new ArrayList<>()).add(mixin);
                for (Object target : values(ann, "targets")) byTarget.computeIfAbsent(((String) target).replace('.', '/'), k -> new ArrayList<>()).add(mixin);
            }
        }
    }

    private static JsonObject json(String resource) {
        InputStream in = ClassLoader.getSystemResourceAsStream(resource);
        if (in == null) return null;
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ClassNode node(String internalName) {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(internalName + ".class")) {
            if (in == null) throw new IllegalStateException("Mixin class not found: " + internalName);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> cls, ProtectionDomain pd, byte[] bytes) {
        List<ClassNode> mixins = byTarget.get(className);
        if (mixins == null) return null;
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, 0);
            for (ClassNode mixin : mixins) apply(target, mixin);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
                @Override
                protected String getCommonSuperClass(String a, String b) {
                    List<String> chain = new ArrayList<>();
                    for (String c = a; c != null; c = superName(c)) chain.add(c);
                    for (String c = b; c != null; c = superName(c)) if (chain.contains(c)) return c;
                    return "java/lang/Object";
                }
            };
            target.accept(writer);
            return writer.toByteArray();
        } catch (RuntimeException e) {
            System.err.println("[mixin] Could not apply mixins to " + className + ": " + e);
            e.printStackTrace();
            // Per java.lang.instrument, the JVM ignores an exception thrown by a transformer and
            // loads the class unchanged, so a failed mixin does not stop the load as it does under
            // Mixin; the printed trace is the only sign.
            throw e;
        }
    }

    private static String superName(String internalName) {
        if (internalName.equals("java/lang/Object")) return null;
        try (InputStream in = ClassLoader.getSystemResourceAsStream(internalName + ".class")) {
            return in == null ? "java/lang/Object" : new ClassReader(in).getSuperName();
        } catch (IOException e) {
            return "java/lang/Object";
        }
    }

    private void apply(ClassNode target, ClassNode mixin) {
        String prefix = "mixin$" + mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + "$";
        for (FieldNode f : mixin.fields) {
            if (annotation(f.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;") == null
                    && annotation(f.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;") == null) {
                target.fields.add(new FieldNode(f.access, f.name, f.desc, f.signature, f.value));
            }
        }
        for (MethodNode m : mixin.methods) {
            // Constructors and static initializers are skipped, so mixin field initializers never
            // run here, whereas Mixin merges them into the target's initializers.
            if (m.name.startsWith("<") || (m.access & Opcodes.ACC_ABSTRACT) != 0) continue;
            // Every copied method gets the prefix, so a plain mixin method never overwrites a
            // same-named target method as it would under Mixin; method foo from mixin Bar becomes
            // mixin$Bar$foo.
            MethodNode copy = new MethodNode(m.access, prefix + m.name, m.desc, m.signature, null);
            m.accept(copy);
            copy.visibleAnnotations = null;
            copy.invisibleAnnotations = null;
            for (AbstractInsnNode insn : copy.instructions) {
                if (insn instanceof FieldInsnNode fi && fi.owner.equals(mixin.name)) fi.owner = target.name;
                // Calls to the mixin's own methods, @Shadow ones included, go to the prefixed
                // copies, whereas Mixin binds a @Shadow method to the target's member; an abstract
                // shadow is not copied at all.
                if (insn instanceof MethodInsnNode mi && mi.owner.equals(mixin.name)) { mi.owner = target.name; mi.name = prefix + mi.name; }
                if (insn instanceof TypeInsnNode ti && ti.desc.equals(mixin.name)) ti.desc = target.name;
            }
            target.methods.add(copy);
            AnnotationNode inject = annotation(m.visibleAnnotations, m.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
            AnnotationNode redirect = annotation(m.visibleAnnotations, m.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Redirect;");
            // Only @Inject and @Redirect are woven here; a method with another injector annotation
            // or @Overwrite is only copied, where Mixin would apply it.
            AnnotationNode ann = inject != null ? inject : redirect;
            if (ann == null) continue;
            int found = 0;
            for (Object ref : values(ann, "method")) {
                String mapped = mapped(mixin.name, (String) ref);
                int paren = mapped.indexOf('(');
                String name = paren < 0 ? mapped : mapped.substring(0, paren);
                String desc = paren < 0 ? null : mapped.substring(paren);
                for (MethodNode t : target.methods) {
                    if (!t.name.equals(name) || (desc != null && !t.desc.equals(desc))) continue;
                    found++;
                    AnnotationNode at = (AnnotationNode) values(ann, "at").get(0);
                    if (inject != null) inject(target, t, copy, (String) values(at, "value").get(0), Boolean.TRUE.equals(value(ann, "cancellable")));
                    else redirect(target, t, copy, mapped(mixin.name, (String) value(at, "target")));
                }
            }
            if (found == 0) throw new IllegalStateException("No target method " + values(ann, "method") + " in " + target.name + " for " + mixin.name + "." + m.name);
        }
    }

    private String mapped(String mixin, String ref) {
        JsonObject mappings = refmap.has("mappings") ? refmap.getAsJsonObject("mappings") : null;
        if (mappings != null && mappings.has(mixin) && mappings.getAsJsonObject(mixin).has(ref))
            return mappings.getAsJsonObject(mixin).get(ref).getAsString();
        return ref;
    }

    /** Calls the handler at HEAD, before every return (RETURN) or before the last return (TAIL). */
    private static void inject(ClassNode owner, MethodNode t, MethodNode handler, String at, boolean cancellable) {
        List<AbstractInsnNode> points = new ArrayList<>();
        if (at.equals("HEAD")) points.add(t.instructions.getFirst());
        for (AbstractInsnNode insn : t.instructions) {
            if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN && !at.equals("HEAD")) points.add(insn);
        }
        if (at.equals("TAIL")) points = points.subList(points.size() - 1, points.size());
        Type ret = Type.getReturnType(t.desc);
        boolean isStatic = (t.access & Opcodes.ACC_STATIC) != 0;
        String ci = ret.getSort() == Type.VOID ? CI : CIR;
        for (AbstractInsnNode point : points) {
            InsnList code = new InsnList();
            int ciLocal = t.maxLocals++;
            boolean withValue = !at.equals("HEAD") && ret.getSort() != Type.VOID;
            int valueLocal = -1;
            if (withValue) {
                valueLocal = t.maxLocals;
                t.maxLocals += ret.getSize();
                code.add(new VarInsnNode(ret.getOpcode(Opcodes.ISTORE), valueLocal));
            }
            code.add(new TypeInsnNode(Opcodes.NEW, ci));
            code.add(new InsnNode(Opcodes.DUP));
            code.add(new LdcInsnNode(t.name));
            code.add(new InsnNode(cancellable ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
            String ctor = "(Ljava/lang/String;Z)V";
            if (withValue) {
                code.add(new VarInsnNode(ret.getOpcode(Opcodes.ILOAD), valueLocal));
                ctor = "(Ljava/lang/String;Z" + (ret.getSort() >= Type.ARRAY ? "Ljava/lang/Object;" : ret.getDescriptor()) + ")V";
            }
            code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, ci, "<init>", ctor));
            code.add(new VarInsnNode(Opcodes.ASTORE, ciLocal));
            boolean handlerStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
            if (!handlerStatic) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            int slot = isStatic ? 0 : 1;
            // All of the target's arguments are always passed before the callback, whereas Mixin
            // also accepts a handler that takes only the callback.
            for (Type arg : Type.getArgumentTypes(t.desc)) {
                code.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                slot += arg.getSize();
            }
            code.add(new VarInsnNode(Opcodes.ALOAD, ciLocal));
            code.add(new MethodInsnNode(handlerStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner.name, handler.name, handler.desc));
            // Mixin uses the callback's value only when the callback was cancelled; here it is
            // read back after every such call, cancellable or not.
            if (withValue) {
                // The callback holds the value to return: the original one unless the handler set another.
                code.add(new VarInsnNode(Opcodes.ALOAD, ciLocal));
                returnValue(code, ret);
            } else if (cancellable) {
                LabelNode go = new LabelNode();
                code.add(new VarInsnNode(Opcodes.ALOAD, ciLocal));
                code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CI, "isCancelled", "()Z"));
                code.add(new JumpInsnNode(Opcodes.IFEQ, go));
                if (ret.getSort() == Type.VOID) code.add(new InsnNode(Opcodes.RETURN));
                else {
                    code.add(new VarInsnNode(Opcodes.ALOAD, ciLocal));
                    returnValue(code, ret);
                    code.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
                }
                code.add(go);
            }
            t.instructions.insertBefore(point, code);
        }
    }

    private static void returnValue(InsnList code, Type ret) {
        if (ret.getSort() >= Type.ARRAY) {
            code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;"));
            code.add(new TypeInsnNode(Opcodes.CHECKCAST, ret.getInternalName()));
        } else {
            code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CIR, "getReturnValue" + ret.getDescriptor(), "()" + ret.getDescriptor()));
        }
    }

    /** Points the named call inside the target method at the handler. */
    private static void redirect(ClassNode owner, MethodNode t, MethodNode handler, String call) {
        Type callee = Type.getType(call.substring(0, call.indexOf(';') + 1));
        String rest = call.substring(call.indexOf(';') + 1);
        String name = rest.substring(0, rest.indexOf('('));
        String desc = rest.substring(rest.indexOf('('));
        for (AbstractInsnNode insn : t.instructions) {
            if (insn instanceof MethodInsnNode mi && mi.owner.equals(callee.getInternalName()) && mi.name.equals(name) && mi.desc.equals(desc)) {
                // The handler is always invoked as static, whereas Mixin calls a non-static
                // redirect handler on the target instance.
                t.instructions.set(mi, new MethodInsnNode(Opcodes.INVOKESTATIC, owner.name, handler.name, handler.desc));
            }
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        AnnotationNode a = annotation(visible, desc);
        return a != null ? a : annotation(invisible, desc);
    }

    private static AnnotationNode annotation(List<AnnotationNode> list, String desc) {
        if (list != null) for (AnnotationNode a : list) if (a.desc.equals(desc)) return a;
        return null;
    }

    private static Object value(AnnotationNode ann, String key) {
        if (ann != null && ann.values != null) {
            for (int i = 0; i < ann.values.size(); i += 2) if (ann.values.get(i).equals(key)) return ann.values.get(i + 1);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> values(AnnotationNode ann, String key) {
        Object v = value(ann, key);
        return v == null ? List.of() : v instanceof List<?> l ? (List<Object>) l : List.of(v);
    }
}
