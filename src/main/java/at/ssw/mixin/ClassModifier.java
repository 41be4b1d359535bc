package at.ssw.mixin;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * ClassModifier holds the byte code of a class and offers the modifications of the mix operation.
 * Classes are named by their Java names (p.Person), fields and methods by their full names (name desc).
 */
public class ClassModifier {

    /**
     * Names inside the tree are ASM internal names (p/Person); the getters convert class names,
     * but interfaces and inner classes are returned as stored.
     */
    private final ClassNode node = new ClassNode();

    /**
     * Reads the byte code of a class.
     * @param bytes byte code array of the class.
     */
    public ClassModifier(byte[] bytes) {
        new ClassReader(bytes).accept(node, 0);
        // ASM leaves these lists null when the class has no such annotations; empty lists let the
        // annotation methods iterate without null checks.
        node.visibleAnnotations = node.visibleAnnotations == null ? new ArrayList<AnnotationNode>() : node.visibleAnnotations;
        node.invisibleAnnotations = node.invisibleAnnotations == null ? new ArrayList<AnnotationNode>() : node.invisibleAnnotations;
    }

    /**
     * Writes the byte code of the modified class with newly computed stack map frames.
     * @return byte code array of the class.
     */
    public byte[] getByteCode() {
        // Mixing inserts and removes instructions, so old frames no longer fit. Computing frames
        // can need common super classes, which ASM's ClassWriter finds by loading classes.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * @return name of the class.
     */
    public String getClassName() {
        return MixinUtil.getASMClassName(node.name);
    }

    /**
     * @return name of the super class.
     */
    public String getSuperClassName() {
        return MixinUtil.getASMClassName(node.superName);
    }

    /**
     * @return interfaces of the class.
     */
    public List<String> getInterfaces() {
        // A copy, so callers may call addInterface while iterating.
        return new ArrayList<String>(node.interfaces);
    }

    /**
     * Adds an interface to the class, unless the class implements it already.
     * @param inter interface as returned by getInterfaces.
     */
    public void addInterface(String inter) {
        // A repeated interface entry makes the JVM reject the class on loading.
        if (!node.interfaces.contains(inter)) {
            node.interfaces.add(inter);
        }
    }

    /**
     * @return inner class entries of the class.
     */
    public List<String> getInnerClasses() {
        List<String> innerClasses = new ArrayList<String>();
        for (InnerClassNode inner : node.innerClasses) {
            innerClasses.add(inner.name);
        }
        return innerClasses;
    }

    /**
     * Copies an inner class entry of another class into this class.
     * @param clazz inner class as returned by getInnerClasses.
     * @param other class that holds the entry.
     */
    public void copyInnerClass(String clazz, ClassModifier other) {
        for (InnerClassNode inner : other.node.innerClasses) {
            if (inner.name.equals(clazz)) {
                // The entry object is shared with other, not cloned.
                node.innerClasses.add(inner);
            }
        }
    }

    /**
     * @return type descriptors of the class annotations.
     */
    public List<String> getAnnotations() {
        List<String> annotations = new ArrayList<String>();
        // Visible descriptors come first, then invisible ones.
        for (AnnotationNode anno : node.visibleAnnotations) {
            annotations.add(anno.desc);
        }
        for (AnnotationNode anno : node.invisibleAnnotations) {
            annotations.add(anno.desc);
        }
        return annotations;
    }

    /**
     * Removes the class annotation of a type.
     * @param anno type descriptor of the annotation.
     */
    public void removeAnnotation(String anno) {
        // Removes every annotation of that type, from both lists.
        node.visibleAnnotations.removeIf(a -> a.desc.equals(anno));
        node.invisibleAnnotations.removeIf(a -> a.desc.equals(anno));
    }

    /**
     * Copies the class annotation of a type from another class into this class.
     * @param anno type descriptor of the annotation.
     * @param other class that holds the annotation.
     */
    public void copyAnnotation(String anno, ClassModifier other) {
        for (AnnotationNode a : other.node.visibleAnnotations) {
            if (a.desc.equals(anno)) {
                // The annotation node is shared with other, not cloned.
                node.visibleAnnotations.add(a);
            }
        }
        for (AnnotationNode a : other.node.invisibleAnnotations) {
            if (a.desc.equals(anno)) {
                node.invisibleAnnotations.add(a);
            }
        }
    }

    /**
     * @return full names of the fields of the class.
     */
    public List<String> getFields() {
        List<String> fields = new ArrayList<String>();
        for (FieldNode f : node.fields) {
            fields.add(MixinUtil.getFullName(f.name, f.desc));
        }
        return fields;
    }

    /**
     * Gives null for an unknown field, so isPublicField, renameField and addField throw
     * NullPointerException on one.
     */
    private FieldNode getField(String field) {
        for (FieldNode f : node.fields) {
            if (MixinUtil.getFullName(f.name, f.desc).equals(field)) {
                return f;
            }
        }
        return null;
    }

    /**
     * @param field full name of the field.
     * @return true if the field is public.
     */
    public boolean isPublicField(String field) {
        return (getField(field).access & Opcodes.ACC_PUBLIC) != 0;
    }

    /**
     * Renames a field and its uses in the methods of this class.
     * @param field full name of the field.
     * @param newName new name of the field.
     */
    public void renameField(String field, String newName) {
        // Only uses whose owner is this class are renamed; accesses through another owner keep the
        // old name.
        for (FieldInsnNode use : getFieldReferences(field, node.name)) {
            use.name = newName;
        }
        getField(field).name = newName;
    }

    /**
     * Moves the uses of a field in the methods of this class from one owner to another.
     * @param field full name of the field.
     * @param oldOwner class name of the current owner.
     * @param newOwner class name of the new owner.
     */
    public void renameFieldOwner(String field, String oldOwner, String newOwner) {
        // Instruction owners are compared in the form getStandardClassName gives, not in the Java
        // form of the arguments.
        for (FieldInsnNode use : getFieldReferences(field, MixinUtil.getStandardClassName(oldOwner))) {
            use.owner = MixinUtil.getStandardClassName(newOwner);
        }
    }

    /**
     * Copies a field of another class into this class.
     * @param field full name of the field.
     * @param other class that holds the field.
     */
    public void addField(String field, ClassModifier other) {
        // The remapper replaces other's class name by this class's in the field's descriptor and
        // signature, so a field of other's own type gets this type.
        other.getField(field).accept(other.remapTo(node));
    }

    /**
     * @return full names of the methods of the class.
     */
    public List<String> getMethods() {
        List<String> methods = new ArrayList<String>();
        for (MethodNode m : node.methods) {
            methods.add(MixinUtil.getFullName(m.name, m.desc));
        }
        return methods;
    }

    /**
     * Gives null for an unknown method; removeMethod and copyMethod accept that, the other callers
     * throw NullPointerException.
     */
    private MethodNode getMethod(String method) {
        for (MethodNode m : node.methods) {
            if (MixinUtil.getFullName(m.name, m.desc).equals(method)) {
                return m;
            }
        }
        return null;
    }

    /**
     * @param method full name of the method.
     * @return true if the class declares the method.
     */
    public boolean existsMethod(String method) {
        return getMethod(method) != null;
    }

    /**
     * @param method full name of the method.
     * @return true if the method is public.
     */
    public boolean isPublicMethod(String method) {
        return (getMethod(method).access & Opcodes.ACC_PUBLIC) != 0;
    }

    /**
     * @param method full name of the method.
     * @return true if the method is abstract.
     */
    public boolean isAbstractMethod(String method) {
        return (getMethod(method).access & Opcodes.ACC_ABSTRACT) != 0;
    }

    /**
     * Renames a method.
     * @param method full name of the method.
     * @param newName new name of the method.
     * @param renameCalls true if the calls of the method in this class are renamed too.
     */
    public void renameMethod(String method, String newName, boolean renameCalls) {
        if (renameCalls) {
            // Only calls whose owner is this class are renamed.
            for (MethodInsnNode call : getMethodReferences(method, node.name)) {
                call.name = newName;
            }
        }
        getMethod(method).name = newName;
    }

    /**
     * Moves the calls of a method in the methods of this class from one owner to another.
     * @param method full name of the method.
     * @param oldOwner class name of the current owner.
     * @param newOwner class name of the new owner.
     */
    public void renameMethodReferenceOwners(String method, String oldOwner, String newOwner) {
        for (MethodInsnNode call : getMethodReferences(method, MixinUtil.getStandardClassName(oldOwner))) {
            call.owner = MixinUtil.getStandardClassName(newOwner);
        }
    }

    /**
     * Turns the calls of a mixin's reference method into calls of the method it stands for.
     * @param method full name of the reference method (target$name).
     * @param mixinOwner class name of the mixin.
     * @param newName name of the called method.
     * @param newOwner class name of the class that declares the called method.
     * @param isSuperClass true if the called method is declared by a super class, which is called as a super call.
     */
    public void renameMethodReferences(String method, String mixinOwner, String newName, String newOwner, boolean isSuperClass) {
        // Both owners match: the mixin's own name, and this class's name once copyMethod has
        // remapped the calls.
        for (MethodInsnNode call : getMethodReferences(method, MixinUtil.getStandardClassName(mixinOwner), node.name)) {
            call.name = newName;
            call.owner = MixinUtil.getStandardClassName(newOwner);
            if (isSuperClass) {
                // A virtual call would reach this class's own override of the method rather than
                // the super class's version.
                call.setOpcode(Opcodes.INVOKESPECIAL);
            }
        }
    }

    /**
     * Removes a method from the class.
     * @param method full name of the method.
     */
    public void removeMethod(String method) {
        // An unknown method gives remove(null), which changes nothing.
        node.methods.remove(getMethod(method));
    }

    /**
     * Copies a method of another class into this class; it then refers to this class wherever it referred to the other.
     * @param method full name of the method, which need not exist.
     * @param other class that holds the method.
     */
    public void copyMethod(String method, ClassModifier other) {
        MethodNode m = other.getMethod(method);
        if (m != null) {
            // Remapping makes the copied method's own calls and field accesses on other go to this
            // class.
            m.accept(other.remapTo(node));
        }
    }

    /**
     * Removes the super constructor call from a constructor, leaving the rest of its body.
     * @param init full name of the constructor.
     */
    public void removeSuperCallFromConstructor(String init) {
        MethodNode m = getMethod(init);
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            // Labels stay, as line numbers, local variable ranges and try blocks may still point
            // at them.
            if (!(insn instanceof LabelNode)) {
                m.instructions.remove(insn);
            }
            // The check follows the removal, so the call itself goes too. Without such a call,
            // e.g. in a constructor calling this(...), every instruction but labels is removed.
            if (insn instanceof MethodInsnNode call && call.name.equals("<init>") && call.owner.equals(node.superName)) {
                break;
            }
        }
    }

    /**
     * Calls a method without arguments of this class before every return of a method.
     * @param method full name of the method.
     * @param name name of the called method.
     */
    public void appendMethodCallToMethod(String method, String name) {
        MethodNode m = getMethod(method);
        boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
        // toArray takes a snapshot, so inserting calls does not disturb the loop, and every return
        // gets its own call.
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            // Only void returns get the call; a method left by a throw or a value return does not
            // call it.
            if (insn.getOpcode() == Opcodes.RETURN) {
                InsnList call = new InsnList();
                if (!isStatic) {
                    // A static method, such as the static initializer, has no this to pass.
                    call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                }
                // INVOKESPECIAL binds to this class's method without virtual dispatch, so a
                // subclass cannot replace it. The called method must take no arguments and return
                // void.
                call.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, node.name, name, "()V", false));
                m.instructions.insertBefore(insn, call);
            }
        }
    }

    private ClassVisitor remapTo(ClassNode target) {
        // Only other's own class name is mapped; all other type names stay as they are.
        return new ClassRemapper(target, new SimpleRemapper(node.name, target.name));
    }

    private List<FieldInsnNode> getFieldReferences(String field, String owner) {
        List<FieldInsnNode> uses = new ArrayList<FieldInsnNode>();
        for (MethodNode m : node.methods) {
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof FieldInsnNode use && use.owner.equals(owner) && MixinUtil.getFullName(use.name, use.desc).equals(field)) {
                    uses.add(use);
                }
            }
        }
        return uses;
    }

    /**
     * A call counts if its owner is any of the given ones and its name and descriptor match.
     */
    private List<MethodInsnNode> getMethodReferences(String method, String... owners) {
        List<String> ownerNames = List.of(owners);
        List<MethodInsnNode> calls = new ArrayList<MethodInsnNode>();
        for (MethodNode m : node.methods) {
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode call && ownerNames.contains(call.owner) && MixinUtil.getFullName(call.name, call.desc).equals(method)) {
                    calls.add(call);
                }
            }
        }
        return calls;
    }
}
