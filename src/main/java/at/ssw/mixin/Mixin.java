package at.ssw.mixin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Type;

/**
 * Mix representations the functionality of the mixin and mix operations. The operations are getMixins, add-/removeMixin and mix.
 */
public class Mixin {

    /**
     * stores for every class the number how often this class was mixed.
     */
    public static Map<String, Integer> counterForClasses = new HashMap<String, Integer>();

    /**
     * Mixes a target class with a mixin class in accordance with the mixin definition. 
     * @param targetBytes byte code array of the target class.
     * @param mixinBytes byte code array of the mixin class.
     * @return new transformed byte code array.
     * @throws java.io.IOException
     * @throws at.ssw.mixin.MixinException
     */
    public static byte[] mix(byte[] targetBytes, byte[]... mixinBytes) throws IOException, MixinException {
        // Each mixin is applied to the output of the previous one, so later mixins see the members
        // that earlier ones added or renamed. With no mixins the target bytes come back unchanged.
        byte[] currentBytes = targetBytes;

        for (byte[] currentMixin : mixinBytes) {
            ClassModifier target = new ClassModifier(currentBytes);
            ClassModifier mixin = new ClassModifier(currentMixin);

            verify(target, mixin);                                                  //the necessary conditions must be fulfilled

            // Suffix for every name made unique in this pass, so mixing the same mixin class again
            // yields new names.
            int counter = getCounter(mixin.getClassName());

            copyInterfacesAndInnerClasses(target, mixin, counter);
            copyAnnotationsAndFields(target, mixin, counter);
            copyConstructors(target, mixin, counter);

            // Must run before copyMixinMethods: matched target$ methods are removed from the mixin
            // here, so they are not copied into the target.
            Map<String, String> references = handleReferences(target, mixin);

            copyMixinMethods(target, mixin, references, counter);

            currentBytes = target.getByteCode();
        }

        return currentBytes;
    }

    /**
     * Creates a useful and unique name for the transformer method.
     * @param mixinClassName name of the mixin class.
     * @param counter number of this mixin operation for this mixin class.
     * @return name of a transformer method.
     */
    private static String createNewTransformerName(String mixinClassName, int counter) {
        // For example mixin "p.M" at counter 1 gives "$transformer$p_M1".
        return "$transformer$" + mixinClassName.replace('.', '_') + counter;
    }

    /**
     * Creates a useful and unique name for the static transformer method.
     * @param mixinClassName name of the mixin class.
     * @param counter number of this mixin operation for this mixin  class.
     * @return name of a transformer method.
     */
    private static String createNewStaticTransformerName(String mixinClassName, int counter) {
        return "$staticTransformer$" + mixinClassName.replace('.', '_') + counter;
    }

    /**
     * Creates a useful and unique name for a field and a method.
     * @param className name of the class in the operation.
     * @param ident name of the field or method.
     * @param counter number of this mixin operation for this class.
     * @return name of a field or method.
     */
    private static String createUniqueFieldOrMethodName(String className, String ident, int counter) {
        // For example class "p.M", ident "x", counter 0 gives "$x$p_M0".
        return "$" + ident + "$" + className.replace('.', '_') + counter;
    }

    /**
     * Adds mixins to a target class and retransforms the target class.
     * @param target target class
     * @param mixin mixin class
     * @throws MixinException 
     */
    public static void addMixin(Class target, Class... mixin) throws MixinException {
        MixinAgent.getInstance().addMixin(target, mixin);
    }

    /**
     * Removes mixins from a target class and retransforms the target class.
     * @param target target class
     * @param mixin mixin class
     * @throws MixinException 
     */
    public static void removeMixin(Class target, Class... mixin) throws MixinException {
        MixinAgent.getInstance().removeMixin(target, mixin);
    }

    /**
     * Removes all mixins from a target class and retransforms the target class.
     * @param target target class
     * @throws MixinException 
     */
    public static void removeAllMixins(Class target) throws MixinException {
        MixinAgent.getInstance().removeAllMixins(target);
    }

    /**
     * returns all the mixin classes of a target class.
     * @param target target class.
     * @return mixin classes.
     */
    public static Class[] getMixins(Class target) {
        return MixinAgent.getInstance().getMixins(target);
    }

    /**
     * Returns 0 the first time a name is seen and one more on each later call. The map is static
     * and nothing here resets it, so the counter keeps growing across retransformations.
     */
    private static int getCounter(String className) {
        int counter = 0;
        if (counterForClasses.containsKey(className)) {
            counter = counterForClasses.get(className) + 1;
            counterForClasses.remove(className);
        }
        counterForClasses.put(className, counter);
        return counter;
    }

    private static void copyInterfacesAndInnerClasses(ClassModifier target, ClassModifier mixin, int counter) {
        for (String inter : mixin.getInterfaces()) {
            target.addInterface(inter);
        }
        for (String clazz : mixin.getInnerClasses()) {
            // An inner class the target already has under the same name is not copied again.
            if (!target.getInnerClasses().contains(clazz)) {
                target.copyInnerClass(clazz, mixin);
            }
        }
    }

    private static void copyAnnotationsAndFields(ClassModifier target, ClassModifier mixin, int counter) {
        for (String anno : mixin.getAnnotations()) {

            // Removing first makes the mixin's annotation replace a target annotation of the same
            // name instead of adding a second one.
            target.removeAnnotation(anno);

            target.copyAnnotation(anno, mixin);
        }
        for (String field : mixin.getFields()) {
            // Public fields are not copied. Mixin code that accesses them is pointed at the target
            // class, which must supply a field of that name.
            if (mixin.isPublicField(field)) {
                mixin.renameFieldOwner(field, mixin.getClassName(), target.getClassName());
            } else {
                String name = field;
                // Keys are "name desc", so only a field with the same name and descriptor counts
                // as a clash.
                if (target.getFields().contains(field)) {
                    name = createUniqueFieldOrMethodName(mixin.getClassName(), MixinUtil.getName(field), counter);
                    mixin.renameField(field, name);
                    // Rebuilds the key from the new name and the original descriptor.
                    name = MixinUtil.getFullName(name, MixinUtil.getDesc(field));
                }
                mixin.renameFieldOwner(name, mixin.getClassName(), target.getClassName());
                target.addField(name, mixin);
            }
        }
    }

    private static void copyConstructors(ClassModifier target, ClassModifier mixin, int counter) {
        String initlong = MixinUtil.getFullName("<init>", "()V");
        String staticinitlong = MixinUtil.getFullName("<clinit>", "()V");
        String tranlong = MixinUtil.getFullName("$transformer", "()V");
        String statictranlong = MixinUtil.getFullName("$staticTransformer", "()V");

        // The constructor body becomes an ordinary method called from the target's constructors,
        // which already make their own super call.
        mixin.removeSuperCallFromConstructor(initlong);
        // verify allows only a no-arg constructor, so "<init> ()V" is the only one to rename.
        mixin.renameMethod(initlong, "$transformer", false);

        if (mixin.existsMethod(staticinitlong)) {
            mixin.renameMethod(staticinitlong, "$staticTransformer", false);
        }

        // A $transformer left by an earlier mixin is moved to a unique name so the new one can
        // take its place.
        if (target.existsMethod(tranlong)) {
            target.renameMethod(tranlong, createNewTransformerName(mixin.getClassName(), counter), true);
        }

        target.copyMethod(tranlong, mixin);

        if (target.existsMethod(statictranlong)) {
            target.renameMethod(statictranlong, createNewStaticTransformerName(mixin.getClassName(), counter), true);
        }

        if (mixin.existsMethod(statictranlong)) {
            target.copyMethod(statictranlong, mixin);
            if (!target.existsMethod(staticinitlong)) {                         //a target without static initializer takes the mixin's as its own
                target.renameMethod(statictranlong, "<clinit>", false);
            }
        }

        //all constructors of target class have to call $transformer constructor of mixin class
        for (String method : target.getMethods()) {
            if (method.startsWith("<init>")) {
                target.appendMethodCallToMethod(method, "$transformer");
            }
            if (method.startsWith("<clinit>")) {
                if (target.existsMethod(statictranlong)) {
                    target.appendMethodCallToMethod(method, "$staticTransformer");
                }
            }
        }
    }

    /**
     * A mixin method named "target$foo" stands for the target's public method foo with the same
     * descriptor. If it is found, its declaring class is recorded. If it is not found and the
     * method is abstract, the mix fails. A concrete one is kept and copied like any other method.
     */
    private static Map<String, String> handleReferences(ClassModifier target, ClassModifier mixin) throws MixinException {
        //handle references
        Map<String, String> references = new HashMap<String, String>();
        Class targetClass = null;
        for (String methodOfMixin : mixin.getMethods()) {
            if (MixinUtil.isMethodReference(methodOfMixin)) {
                String methodMixinReferenceName = MixinUtil.getName(methodOfMixin);
                String methodMixinReferenceDesc = MixinUtil.getDesc(methodOfMixin);
                String methodTargetName = MixinUtil.getMethodNameFromMethodReference(methodMixinReferenceName); //name of the method that will implemented by the target class


                if (targetClass == null) {
                    try {
                        // Loaded and initialized through the system class loader, at most once per
                        // call and only when a reference is present.
                        targetClass = Class.forName(MixinUtil.getASMClassName(target.getClassName()), true, ClassLoader.getSystemClassLoader());
                    } catch (ClassNotFoundException ex) {
                        throw new MixinException(ex, "Mixin was not possible.");
                    }
                }

                boolean referenceMethodExists = false;

                for (Method methodOfTarget : targetClass.getMethods()) {
                    if (methodOfTarget.getName().equals(methodTargetName) && Type.getMethodDescriptor(methodOfTarget).equals(methodMixinReferenceDesc)) {
                        referenceMethodExists = true;

                        references.put(methodOfMixin, methodOfTarget.getDeclaringClass().getName());
                        mixin.removeMethod(methodOfMixin);

                        break;
                    }
                }

                if (!referenceMethodExists && (mixin.isAbstractMethod(methodOfMixin))) {
                    throw new MixinException("Target class has to implement a method with the name " + methodTargetName + " and signature " + methodMixinReferenceDesc + ".");
                }
            }
        }
        return references;
    }

    private static void copyMixinMethods(ClassModifier target, ClassModifier mixin, Map<String, String> references, int counter) {
        String tranlong = MixinUtil.getFullName("$transformer", "()V");
        String statictranlong = MixinUtil.getFullName("$staticTransformer", "()V");
        List<String> copyMethods = new ArrayList<String>();
        Map<String, String> renameTargets = new HashMap<String, String>();
        for (String method : mixin.getMethods()) {
            // Constructors and transformers were already handled by copyConstructors.
            if (method.equals(tranlong) || method.equals(statictranlong) || method.startsWith("<init>") || method.startsWith("<clinit>")) {
                continue;
            }
            // On a clash, a public mixin method takes over the name and the target's method is
            // renamed. A non-public mixin method is renamed instead, and the target keeps its own.
            if (mixin.isPublicMethod(method)) {
                if (target.getMethods().contains(method)) {
                    String newName = createUniqueFieldOrMethodName(mixin.getClassName(), MixinUtil.getName(method), counter);
                    target.renameMethod(method, newName, false);
                    // Remembered so that a target$ reference to this method still reaches the
                    // renamed target method and not the mixin's replacement.
                    renameTargets.put(method, newName);
                }
            } else {
                if (target.getMethods().contains(method)) {
                    String name = createUniqueFieldOrMethodName(mixin.getClassName(), MixinUtil.getName(method), counter);
                    mixin.renameMethod(method, name, true);
                    method = MixinUtil.getFullName(name, MixinUtil.getDesc(method));
                }
            }
            mixin.renameMethodReferenceOwners(method, mixin.getClassName(), target.getClassName());
            copyMethods.add(method);
        }
        // Copying waits until every rename above is done.
        for (String m : copyMethods) {
            target.copyMethod(m, mixin);
        }

        for (String m : references.keySet()) {
            String newName = MixinUtil.getMethodNameFromMethodReference(MixinUtil.getName(m));
            String newFullName = MixinUtil.getFullName(newName, MixinUtil.getDesc(m));

            //rename if necessary
            if (renameTargets.containsKey(newFullName)) {
                newName = renameTargets.get(newFullName);
            }

            String owner = references.get(m);

            // An owner other than the target means the referenced method is inherited.
            boolean isSuperClass = !owner.equals(target.getClassName());

            target.renameMethodReferences(m, mixin.getClassName(), newName, owner, isSuperClass);
        }
    }

    /**
     * The mixin needs either no constructor or one no-arg constructor, and its superclass must be
     * the target class or one of its supertypes.
     */
    private static void verify(ClassModifier target, ClassModifier mixin) throws MixinException {
        //check mixin class only constructor with no arguments
        int nInits = 0;
        boolean containsEmptyInit = false;

        for (String fullMethod : mixin.getMethods()) {
            if (MixinUtil.getName(fullMethod).equals("<init>")) {
                nInits++;
                if (MixinUtil.getDesc(fullMethod).equals("()V")) {
                    containsEmptyInit = true;
                }
            }
        }

        // For example, constructors "()V" and "(I)V" give nInits 2 and are rejected.
        if (nInits > 1 || nInits == 1 && !containsEmptyInit) { // it can be just one init with no args or no init
            throw new MixinException("Mixin can only have constructor with no arguments.");
        }

        Class superClassOfMixin = null;
        Class targetClass = null;
        try {
            superClassOfMixin = Class.forName(MixinUtil.getASMClassName(mixin.getSuperClassName()), true, ClassLoader.getSystemClassLoader());
            targetClass = Class.forName(MixinUtil.getASMClassName(target.getClassName()), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new MixinException(ex, "Mixin was not possible.");
        }
        if (!superClassOfMixin.isAssignableFrom(targetClass)) {
            throw new MixinException("Super class of the mixin class must be a super class of the target class.");
        }
    }
}
