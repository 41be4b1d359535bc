/*
 * Tests the run-time side of mixing: the agent is started once for all tests, then addMixin,
 * removeMixin and removeAllMixins change the mixins of Person and Student. Each check builds an
 * instance of the class as its latest retransformation defined it. The mixins and helpers come
 * from MixinTest, and each test uses its own target class, so one test's mixin list does not carry
 * into the other.
 */
package at.ssw.mixin;

import static at.ssw.mixin.MixinTest.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.ssw.mixin.MixinTest.Described;
import at.ssw.mixin.MixinTest.Missing;
import at.ssw.mixin.MixinTest.Named;
import at.ssw.mixin.MixinTest.Person;
import at.ssw.mixin.MixinTest.Student;
import at.ssw.mixin.MixinTest.Titled;
import jvm.RedefiningJvm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class AgentTest {

    @BeforeAll
    public static void startAgent() throws Exception {
        RedefiningJvm.start("at.ssw.mixin.MixinAgent");
    }

    /**
     * The original class is only the lookup key; an instance of it would show none of the changes,
     * and a class that was never retransformed yields null here.
     */
    private static Object create(Class<?> target) throws Exception {
        return RedefiningJvm.redefined(target).getConstructor().newInstance();
    }

    @Test
    public void addMixinRedefinesClassOrRefusesUnfitMixin() throws Exception {
        Mixin.addMixin(Person.class, Described.class, Titled.class);
        assertArrayEquals(new Class[]{Described.class, Titled.class}, Mixin.getMixins(Person.class));
        // The expected "Dr Ann!" shows that Described's constructor, through target$getName,
        // reaches the getName that Titled wraps with "Dr ".
        assertEquals("Dr Ann!", ((Named) create(Person.class)).describe());
        // Missing's target$nothing matches no method of Person or Base, so the add is refused, and
        // the next lines check that the mixin list and behaviour are left as they were.
        assertThrows(MixinException.class, () -> Mixin.addMixin(Person.class, Missing.class));
        assertArrayEquals(new Class[]{Described.class, Titled.class}, Mixin.getMixins(Person.class));
        assertEquals("Dr Ann!", ((Named) create(Person.class)).describe());
    }

    @Test
    public void removeMixinRedefinesClass() throws Exception {
        Mixin.addMixin(Student.class, Described.class, Titled.class);
        Mixin.removeMixin(Student.class, Described.class);
        assertArrayEquals(new Class[]{Titled.class}, Mixin.getMixins(Student.class));
        // With Described gone the class no longer implements Named, while Titled still prefixes
        // "Dr "; removing all mixins brings back the plain "Ann".
        assertFalse(create(Student.class) instanceof Named);
        assertEquals("Dr Ann", call(create(Student.class), "getName"));
        Mixin.removeAllMixins(Student.class);
        assertArrayEquals(new Class[0], Mixin.getMixins(Student.class));
        assertEquals("Ann", call(create(Student.class), "getName"));
    }
}
