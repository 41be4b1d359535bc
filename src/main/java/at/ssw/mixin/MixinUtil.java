/*
 * Loads class-file bytes through the system class loader and converts class and member names.
 * Class names switch between dotted and slash form. Members are keyed as name, a space, then the
 * descriptor: for example, getFullName("foo", "(I)V") gives "foo (I)V", and getName and getDesc
 * split that key at the first space. A mixin method named "target$" plus a name refers to the
 * target's method of that name.
 */
package at.ssw.mixin;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MixinUtil {

    public static byte[] getByteCodes(Class c) throws IOException {
        // A member class's canonical name uses dots, such as a.Outer.Inner, but its class file is
        // a/Outer$Inner.class.
        if (c.isMemberClass()) { //if member class
            return getByteCodes(c.getDeclaringClass().getCanonicalName() + "$" + c.getSimpleName());
        }
        return getByteCodes(c.getCanonicalName());
    }

    public static byte[] getByteCodes(String className) throws IOException {

        className = className.replace('.', '/');
        // Only classes visible as resources of the system class loader can be found. A missing
        // file gives a FileNotFoundException.
        InputStream classFileStream = ClassLoader.getSystemResourceAsStream(className + ".class");
        if (classFileStream == null) {
            throw new FileNotFoundException("Class file for " + className + " not found.");
        }

        return readBytes(classFileStream);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int by;
        while ((by = in.read()) != -1) {
            out.write(by);
        }
        return out.toByteArray();
    }

    public static String getASMClassName(String className) {
        return className.replace('/', '.');
    }

    public static String getStandardClassName(String className) {
        return className.replace('.', '/');
    }

    public static String getFullName(String name, String desc) {
        return name + " " + desc;
    }

    public static String getDesc(String fullName) {
        return fullName.substring(fullName.indexOf(' ') + 1);
    }

    public static String getName(String fullName) {
        return fullName.substring(0, fullName.indexOf(' '));
    }

    public static String getMethodNameFromMethodReference(String name) {
        // The caller must check isMethodReference first. For example, "target$size" gives "size".
        return name.substring("target$".length());
    }

    public static boolean isMethodReference(String name) {
        return name.startsWith("target$");
    }
}
