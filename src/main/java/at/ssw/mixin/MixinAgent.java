/*
 * Keeps an ordered list of mixin classes for each target class and applies them through a
 * retransform-capable ClassFileTransformer that is registered when premain builds the single
 * instance. Each add or remove edits the list and then asks Instrumentation to retransform the
 * target. The transformer loads each listed mixin's class file and passes them, in list order, to
 * Mixin.mix. The transformer cannot throw its failures to the caller, so it stores them in
 * mixinException, and invokeRetransformClasses rethrows them once the retransform returns.
 * getInstance returns null until premain has run.
 */
package at.ssw.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MixinAgent {

    private static MixinAgent instance;
    private final ClassFileTransformer transformer;
    private final Instrumentation instrumentation;
    /**
     * Keys use slash-separated names such as a/b/C, because transform receives class names in that
     * form.
     */
    private final Map<String, List<Class>> mixins;
    /**
     * Shared between the transformer and invokeRetransformClasses. It is reset at the start of
     * each transform of a class that has mixins.
     */
    private Exception mixinException;

    public static MixinAgent getInstance() {
        return instance;
    }

    //java agent requirements
    public static void premain(String agentArguments, Instrumentation instrumentation) {
        instance = new MixinAgent(instrumentation);
    }

    private MixinAgent(Instrumentation i) {
        instrumentation = i;
        transformer = new TransformerImpl();
        mixins = new HashMap<>();
        // Passing true makes this transformer run again on retransformClasses, which every mixin
        // change relies on.
        instrumentation.addTransformer(transformer, true);
    }

    public void addMixin(Class target, Class... mixin) throws MixinException {
        String name = MixinUtil.getStandardClassName(target.getName());

        List<Class> mix = mixins.get(name);
        if (mix == null) {
            mix = new ArrayList<>();
            mixins.put(name, mix);
        }

        for (Class m : mixin) {
            mix.add(m);

            try {
                // Retransforming after each single mixin means that a failure is always caused by
                // the mixin just added. Mixins added earlier in the same call stay registered.
                invokeRetransformClasses(target);
            } catch (MixinException ex) {
                mix.remove(mix.size() - 1);         //a mixin that cannot be mixed is not kept, and the class gets its other mixins back
                invokeRetransformClasses(target);
                throw ex;
            }
        }
    }

    public void removeMixin(Class target, Class... mixin) throws MixinException {
        String name = MixinUtil.getStandardClassName(target.getName());
        List<Class> mix = mixins.get(name);
        if (mix == null) {
            return;
        }

        for (Class m : mixin) {
            // Removes the first equal entry. The target is retransformed only if something was
            // actually removed.
            if (mix.remove(m)) {
                invokeRetransformClasses(target);
            }
        }
    }

    public Class[] getMixins(Class target) {
        String name = MixinUtil.getStandardClassName(target.getName());
        List<Class> mix = mixins.get(name);
        // Returns a new array, which is empty for a class that never had mixins.
        return mix == null ? new Class[0] : mix.toArray(new Class[0]);
    }

    public void removeAllMixins(Class target) throws MixinException {

        String name = MixinUtil.getStandardClassName(target.getName());
        List<Class> mix = mixins.get(name);
        if (mix == null) {
            return;
        }
        // The key stays in the map with an empty list. The transformer then calls mix with no
        // mixins, which returns the class bytes unchanged.
        mix.clear();
        invokeRetransformClasses(target);
    }

    private void invokeRetransformClasses(Class target) throws MixinException {
        try {
            instrumentation.retransformClasses(target);
        } catch (UnmodifiableClassException ex) {
            throw new MixinException(ex, "Mixin was not possible.");
        }

        // Transformers run inside retransformClasses, so any failure is already stored here. Any
        // other exception, such as an IOException from loading a class file, is wrapped.
        if (mixinException != null) {
            if (mixinException instanceof MixinException) {
                throw (MixinException) mixinException;
            } else {
                throw new MixinException(mixinException, "Mixin was not possible.");
            }
        }
    }

    private class TransformerImpl implements ClassFileTransformer {

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
            if (mixins.containsKey(className)) {

                try {
                    mixinException = null;
                    List<Class> list = mixins.get(className);
                    byte[][] array = new byte[list.size()][];
                    for (int i = 0; i < list.size(); i++) {
                        array[i] = MixinUtil.getByteCodes(list.get(i));
                    }
                    return Mixin.mix(classfileBuffer, array);
                } catch (Exception ex) {
                    mixinException = ex;
                }
            }
            // Classes without mixins, and classes whose mixing failed, keep the bytes the JVM
            // passed in.
            return classfileBuffer;
        }
    }
}
