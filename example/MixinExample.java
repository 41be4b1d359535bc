/*
 * Example of the library: mixes a mixin into a class with Mixin.mix, then changes the mixins of a loaded class at
 * run time through the agent, which the stand-in JVM of stubs/ starts.
 */
import java.util.Arrays;

import at.ssw.mixin.Mixin;
import at.ssw.mixin.MixinUtil;
import jvm.RedefiningJvm;

public class MixinExample {

    public static class Greeter {
        public String greet() {
            return "Hello";
        }
    }

    /**
     * target$greet is the reference method that mixing turns into a call of the target's own
     * greet, so the mixed greet upper-cases the target's result.
     */
    public abstract static class Loud {
        public String greet() {
            return target$greet().toUpperCase();
        }

        public abstract String target$greet();
    }

    public abstract static class Polite {
        public String greet() {
            return target$greet() + ", please";
        }

        public abstract String target$greet();
    }

    public static void main(String[] args) throws Exception {
        // Mixing works on byte code arrays; the loaded Greeter is left unchanged, so the result is
        // defined under Greeter's name in a fresh loader.
        byte[] mixed = Mixin.mix(MixinUtil.getByteCodes(Greeter.class), MixinUtil.getByteCodes(Loud.class));
        System.out.println("mix(Greeter, Loud): " + greet(RedefiningJvm.define(Greeter.class.getName(), mixed)));

        // The agent is started before the first addMixin, since mixin changes of a loaded class go
        // through it.
        RedefiningJvm.start("at.ssw.mixin.MixinAgent");
        Mixin.addMixin(Greeter.class, Loud.class, Polite.class);
        print("addMixin(Greeter, Loud, Polite)");
        Mixin.removeMixin(Greeter.class, Loud.class);
        print("removeMixin(Greeter, Loud)");
        Mixin.removeAllMixins(Greeter.class);
        print("removeAllMixins(Greeter)");
    }

    private static String greet(Class<?> greeter) throws Exception {
        // Reflection is needed because the mixed class comes from another loader, so a cast to
        // Greeter would fail; it also needs a public no-argument constructor.
        return (String) greeter.getMethod("greet").invoke(greeter.getConstructor().newInstance());
    }

    private static void print(String call) throws Exception {
        // Greeter.class stays as loaded, so the version from the last retransformation is looked
        // up, while getMixins is still asked with the original class.
        Class<?> greeter = RedefiningJvm.redefined(Greeter.class);
        System.out.println(call + ": " + greet(greeter) + ", mixins " + Arrays.toString(Mixin.getMixins(Greeter.class)));
    }
}
