// Stand-in for Mixin's weaving (stubs/): the build runs it on target/classes right after compile, where
// the game would weave at load time. From fabric.mod.json to each mixin config to its refmap, it merges
// each mixin class into its @Mixin target: the mixin's methods (handlers, lambdas, helpers) move into
// the target, its inner classes move beside the target, in the target's package, and each
// @Inject(at = @At("HEAD")) target method calls its handler first and returns at once, with the
// handler's value, when the handler cancelled. A target that already holds its mixin's methods is left
// as it is, so weaving twice changes nothing.
// Usage: MixinWeaver <classes folder>
package org.spongepowered.asm.mixin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Rewrites class files on disk with ASM: main walks each mixin config and calls weave once per
 * listed mixin, and weave splices the instructions built by callAtHead into each injected target
 * method before writing the target back with frames recomputed.
 */
public final class MixinWeaver implements Opcodes {
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CALLBACK_INFO_RETURNABLE = CALLBACK_INFO + "Returnable";

    public static void main(String[] args) throws IOException {
        Path classes = Path.of(args[0]);
        for (JsonElement configName : json(classes.resolve("fabric.mod.json")).getAsJsonArray("mixins")) {
            JsonObject config = json(classes.resolve(configName.getAsString()));
            JsonObject refmap = json(classes.resolve(config.get("refmap").getAsString())).getAsJsonObject("mappings");
            String pkg = config.get("package").getAsString().replace('.', '/');
            for (String side : List.of("mixins", "client", "server")) {
                if (!config.has(side)) continue;
                for (JsonElement entry : config.getAsJsonArray(side)) {
                    String mixin = pkg + "/" + entry.getAsString().replace('.', '/');
                    weave(classes, mixin, refmap.getAsJsonObject(mixin));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void weave(Path classes, String mixin, JsonObject targets) throws IOException {
        ClassNode mixinNode = read(classes, mixin);
        AnnotationNode mixinAnnotation = annotation(mixinNode.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        String target = ((List<Type>) value(mixinAnnotation, "value")).get(0).getInternalName();
        ClassNode targetNode = read(classes, target);
        for (MethodNode method : mixinNode.methods) {
            if (method.name.equals("<init>")) continue;
            if (targetNode.methods.stream().anyMatch(m -> m.name.equals(method.name) && m.desc.equals(method.desc))) return;
        }

        // The mixin's name becomes the target's; its inner classes get names beside the target.
        Map<String, String> names = new HashMap<>();
        names.put(mixin, target);
        for (InnerClassNode inner : mixinNode.innerClasses) {
            if (inner.name.startsWith(mixin + "$")) names.put(inner.name, target + "$" + inner.name.substring(mixin.lastIndexOf('/') + 1));
        }
        SimpleRemapper remapper = new SimpleRemapper(names);
        for (Map.Entry<String, String> inner : names.entrySet()) {
            if (inner.getKey().equals(mixin)) continue;
            ClassNode moved = new ClassNode();
            read(classes, inner.getKey()).accept(new ClassRemapper(moved, remapper));
            moved.nestHostClass = null;
            write(classes, moved);
        }

        ClassNode merged = new ClassNode();
        mixinNode.accept(new ClassRemapper(merged, remapper));
        // Only methods are copied into the target; the mixin's fields are not added, unlike Mixin,
        // which merges them into the target class.
        for (MethodNode method : merged.methods) {
            if (method.name.equals("<init>")) continue;
            // Handlers keep their own names here, while Mixin renames injected handler methods so
            // they cannot clash with the target's own methods.
            targetNode.methods.add(method);
            AnnotationNode inject = annotation(method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
            if (inject == null) continue;
            for (AnnotationNode at : (List<AnnotationNode>) value(inject, "at")) {
                if (!"HEAD".equals(value(at, "value"))) throw new IllegalStateException(mixin + "." + method.name + ": only @At(\"HEAD\") is woven");
            }
            for (String reference : (List<String>) value(inject, "method")) {
                // A refmap target reads "Lowner;name(desc)", a plain one "name(desc)".
                String resolved = targets != null && targets.has(reference) ? targets.get(reference).getAsString() : reference;
                String nameAndDesc = resolved.substring(resolved.indexOf(';') + 1);
                int paren = nameAndDesc.indexOf('(');
                MethodNode targetMethod = targetNode.methods.stream()
                        .filter(m -> m.name.equals(nameAndDesc.substring(0, paren)) && m.desc.equals(nameAndDesc.substring(paren)))
                        .findFirst().orElseThrow(() -> new IllegalStateException(mixin + ": no target " + resolved));
                targetMethod.instructions.insert(callAtHead(target, targetMethod, method, Boolean.TRUE.equals(value(inject, "cancellable"))));
            }
        }
        write(classes, targetNode);
    }

    /** new CallbackInfo(Returnable); handler(args..., info); if cancelled, return (info's value). */
    private static InsnList callAtHead(String owner, MethodNode target, MethodNode handler, boolean cancellable) {
        Type returnType = Type.getReturnType(target.desc);
        String info = returnType.getSort() == Type.VOID ? CALLBACK_INFO : CALLBACK_INFO_RETURNABLE;
        int infoSlot = target.maxLocals;
        InsnList code = new InsnList();
        code.add(new TypeInsnNode(NEW, info));
        code.add(new InsnNode(DUP));
        code.add(new LdcInsnNode(target.name));
        code.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
        code.add(new MethodInsnNode(INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;Z)V"));
        code.add(new VarInsnNode(ASTORE, infoSlot));
        boolean isStatic = (handler.access & ACC_STATIC) != 0;
        int slot = 0;
        if (!isStatic) code.add(new VarInsnNode(ALOAD, slot++));
        // Every argument of the target is pushed, so a handler must declare all of them before the
        // info; Mixin also accepts a handler that takes only the info.
        for (Type argument : Type.getArgumentTypes(target.desc)) {
            code.add(new VarInsnNode(argument.getOpcode(ILOAD), slot));
            slot += argument.getSize();
        }
        code.add(new VarInsnNode(ALOAD, infoSlot));
        code.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, handler.name, handler.desc));

        LabelNode proceed = new LabelNode();
        code.add(new VarInsnNode(ALOAD, infoSlot));
        code.add(new MethodInsnNode(INVOKEVIRTUAL, CALLBACK_INFO, "isCancelled", "()Z"));
        code.add(new JumpInsnNode(IFEQ, proceed));
        if (returnType.getSort() != Type.VOID) {
            code.add(new VarInsnNode(ALOAD, infoSlot));
            code.add(new MethodInsnNode(INVOKEVIRTUAL, CALLBACK_INFO_RETURNABLE, "getReturnValue", "()Ljava/lang/Object;"));
            if (returnType.getSort() >= Type.ARRAY) {
                code.add(new TypeInsnNode(CHECKCAST, returnType.getInternalName()));
            } else {
                String box = returnType.getSort() == Type.BOOLEAN ? "java/lang/Boolean"
                        : returnType.getSort() == Type.CHAR ? "java/lang/Character" : "java/lang/Number";
                code.add(new TypeInsnNode(CHECKCAST, box));
                code.add(new MethodInsnNode(INVOKEVIRTUAL, box, returnType.getClassName() + "Value", "()" + returnType.getDescriptor()));
            }
        }
        code.add(new InsnNode(returnType.getOpcode(IRETURN)));
        code.add(proceed);
        return code;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        if (annotations == null) return null;
        return annotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String name) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) return annotation.values.get(i + 1);
        }
        return null;
    }

    private static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static ClassNode read(Path classes, String name) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(Files.readAllBytes(classes.resolve(name + ".class"))).accept(node, ClassReader.SKIP_FRAMES);
        return node;
    }

    private static void write(Path classes, ClassNode node) throws IOException {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        node.accept(writer);
        Files.write(classes.resolve(node.name + ".class"), writer.toByteArray());
    }
}
