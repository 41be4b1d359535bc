/*
 * Checks Mixin.mix on byte code: each mixed class is defined anew under its target's name in a
 * fresh loader and used through reflection or the Named interface. Person.log records which static
 * initializers run, so the tests can tell whose initializer a mixed class runs and which log it
 * writes to. AgentTest reuses these classes and the call helper.
 */
package at.ssw.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jvm.RedefiningJvm;
import org.junit.jupiter.api.Test;

public class MixinTest {

    public interface Named {
        String describe();
    }

    public static class Base {
        public String hello() {
            return "Hello";
        }
    }

    public static class Person extends Base {
        public static String log = "";
        public String name;

        static {
            log += "P";
        }

        public Person() {
            name = "Ann";
        }

        public String getName() {
            return name;
        }
    }

    public static class Student extends Person {
    }

    public abstract static class Described implements Named {
        private String tag;

        static {
            Person.log += "D";
        }

        public Described() {
            // target$getName is a reference method that becomes a call of the target's getName, so
            // in a mixed Person the tag is "Ann!".
            tag = exclaim(target$getName());
        }

        private String exclaim(String s) {
            return s + "!";
        }

        public String describe() {
            return tag;
        }

        public abstract String target$getName();
    }

    public abstract static class Titled {
        /**
         * The test expects this public field to read the target's name, as hello on a mixed Person
         * returns "Hello, Ann".
         */
        public String name;

        public String getName() {
            return "Dr " + target$getName();
        }

        public String hello() {
            return target$hello() + ", " + name;
        }

        public abstract String target$getName();

        /**
         * Person does not declare hello; Base does, so this reference reaches a super class
         * method.
         */
        public abstract String target$hello();
    }

    /**
     * Has no no-argument constructor, and the test expects mixing it into Person to be refused.
     */
    public static class WithArgs {
        public WithArgs(int x) {
        }
    }

    public abstract static class Missing {
        public abstract void target$nothing();
    }

    /**
     * Mixins are mixed in the order given; newInstance also runs the mixed class's static
     * initializer.
     */
    static Object mixAndCreate(Class<?> target, Class<?>... mixins) throws Exception {
        byte[][] mixinBytes = new byte[mixins.length][];
        for (int i = 0; i < mixins.length; i++) {
            mixinBytes[i] = MixinUtil.getByteCodes(mixins[i]);
        }
        byte[] bytes = Mixin.mix(MixinUtil.getByteCodes(target), mixinBytes);
        return RedefiningJvm.define(target.getName(), bytes).getConstructor().newInstance();
    }

    static Object call(Object o, String method) throws Exception {
        return o.getClass().getMethod(method).invoke(o);
    }

    static Object log(Object o) throws Exception {
        // Reads the static log of the object's own class, which for a mixed Person is its fresh
        // copy, not the loaded Person.log.
        return o.getClass().getField("log").get(null);
    }

    @Test
    public void mixAddsInterfaceFieldsInitializersAndMethods() throws Exception {
        Object person = mixAndCreate(Person.class, Described.class);
        assertEquals("Ann!", ((Named) person).describe());
        // "PD": the mixed Person runs its own static block, then Described's, both writing to its
        // own log copy.
        assertEquals("PD", log(person));
        String log = Person.log;
        // Student declares no log, so Described's static block appends to the loaded Person.log,
        // which the test expects to grow by one "D".
        mixAndCreate(Student.class, Described.class);
        assertEquals(log + "D", Person.log);
    }

    @Test
    public void mixRefusesUnfitMixins() {
        assertThrows(MixinException.class, () -> mixAndCreate(Person.class, WithArgs.class));
        assertThrows(MixinException.class, () -> mixAndCreate(Base.class, Student.class));
        // Missing's target$nothing matches no method of Base.
        assertThrows(MixinException.class, () -> mixAndCreate(Base.class, Missing.class));
    }

    @Test
    public void targetReferencesAndPublicFieldsReachTargetMembers() throws Exception {
        Object person = mixAndCreate(Person.class, Titled.class);
        assertEquals("Dr Ann", call(person, "getName"));
        assertEquals("Hello, Ann", call(person, "hello"));
    }

    @Test
    public void sameMixinTwiceGetsUniqueNames() throws Exception {
        Object person = mixAndCreate(Person.class, Described.class, Described.class);
        assertEquals("Ann!", ((Named) person).describe());
        // "PDD": both copies of Described run their static block, while describe still gives
        // "Ann!".
        assertEquals("PDD", log(person));
    }
}
