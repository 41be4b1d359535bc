/*
 * Stand-in for a JVM whose class redefinition may add methods, fields and interfaces, which the JDKs here refuse.
 * It does the host's part for a java agent: start() calls the agent's premain as the JVM does for -javaagent, and
 * retransformClasses passes each class's original class-file bytes through the registered transformers and defines
 * the result in a fresh class loader. Where such a JVM would change the loaded class in place, the caller takes the
 * redefined class from redefined(). It does no mixing of its own.
 */
package jvm;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RedefiningJvm {

    private static final List<ClassFileTransformer> transformers = new ArrayList<>();
    private static final Map<Class<?>, Class<?>> redefined = new HashMap<>();

    /** Starts the agent, as the JVM does with -javaagent. */
    public static void start(String agentClass) throws ReflectiveOperationException {
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(RedefiningJvm.class.getClassLoader(),
                new Class<?>[]{Instrumentation.class}, RedefiningJvm::invoke);
        Method premain = Class.forName(agentClass).getMethod("premain", String.class, Instrumentation.class);
        premain.setAccessible(true);
        premain.invoke(null, "", instrumentation);
    }

    private static Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getName().equals("addTransformer")) {
            // canRetransform is ignored; the JDK retransforms only through transformers added with
            // it true.
            transformers.add((ClassFileTransformer) args[0]);
        } else if (method.getName().equals("retransformClasses")) {
            for (Class<?> c : (Class<?>[]) args[0]) {
                retransform(c);
            }
        } else {
            // Other Instrumentation methods throw here; the JDK implements them all.
            throw new UnsupportedOperationException(method.getName());
        }
        return null;
    }

    private static void retransform(Class<?> c) throws Exception {
        String name = c.getName().replace('.', '/');
        byte[] bytes = c.getClassLoader().getResourceAsStream(name + ".class").readAllBytes();
        for (ClassFileTransformer transformer : transformers) {
            byte[] result = transformer.transform(c.getClassLoader(), name, c, c.getProtectionDomain(), bytes);
            bytes = result == null ? bytes : result;
        }
        redefined.put(c, define(c.getName(), bytes));
    }

    /** Defines a class in a fresh class loader that defines that class itself. */
    public static Class<?> define(String name, byte[] bytes) {
        return new ClassLoader(ClassLoader.getSystemClassLoader()) {
            Class<?> define() {
                return defineClass(name, bytes, 0, bytes.length);
            }
        }.define();
    }

    /** Returns the class as its last retransformation made it. */
    public static Class<?> redefined(Class<?> c) {
        return redefined.get(c);
    }
}
