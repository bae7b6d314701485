/*
 * Tests MethodInvoker, built from a return type, a method name and parameter types, against
 * Target.greet. hasMethod and the IfPresent forms report a missing match as false or null, while
 * invoke and invokeUnwrapped throw AssertionError. The plain forms wrap whatever greet throws in
 * InvocationTargetException. The Unwrapped forms rethrow runtime exceptions as they are and wrap
 * checked ones as the cause of an AssertionError.
 */
package reflect.method;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.Test;

public class MethodInvokerTest {
    public static class Target {
        public String greet(Object who) throws Exception {
            if (who instanceof Exception) {
                // Throwing the argument lets each test choose the exception greet raises.
                throw (Exception) who;
            }
            return "Hello " + who;
        }
    }

    private final Target t = new Target();
    private final MethodInvoker<Target> greet = new MethodInvoker<>(String.class, "greet", Object.class);

    @Test
    public void callsAPresentMethodInEveryForm() throws Exception {
        assertTrue(greet.hasMethod(t));
        assertEquals("Hello Sara", greet.invoke(t, "Sara"));
        assertEquals("Hello Sara", greet.invokeIfPresent(t, "Sara"));
        assertEquals("Hello Sara", greet.invokeUnwrapped(t, "Sara"));
        assertEquals("Hello Sara", greet.invokeIfPresentUnwrapped(t, "Sara"));
        // A declared return type of Object still matches, since greet's String return is
        // assignable to it.
        assertTrue(new MethodInvoker<Target>(Object.class, "greet", Object.class).hasMethod(t));
    }

    @Test
    public void aMissingOrMistypedMethodIsNullOrAnAssertionError() throws Exception {
        // Each invoker breaks one part of the match. The name differs, String is not accepted for
        // the declared Object parameter, Integer does not fit the String return, or the name is
        // null.
        for (MethodInvoker<Target> m : List.of(new MethodInvoker<Target>(String.class, "absent", Object.class),
                new MethodInvoker<Target>(String.class, "greet", String.class),
                new MethodInvoker<Target>(Integer.class, "greet", Object.class),
                new MethodInvoker<Target>(String.class, null, Object.class))) {
            assertFalse(m.hasMethod(t));
            assertNull(m.invokeIfPresent(t, "Sara"));
            assertNull(m.invokeIfPresentUnwrapped(t, "Sara"));
            assertThrows(AssertionError.class, () -> m.invoke(t, "Sara"));
            assertThrows(AssertionError.class, () -> m.invokeUnwrapped(t, "Sara"));
        }
    }

    @Test
    public void exceptionsOfTheCalledMethod() {
        // One unchecked and one checked exception are used because the Unwrapped forms treat the
        // two kinds differently.
        Exception runtime = new IllegalStateException(), checked = new IOException();
        for (Exception e : List.of(runtime, checked)) {
            assertSame(e, assertThrows(InvocationTargetException.class, () -> greet.invoke(t, e)).getCause());
            assertSame(e, assertThrows(InvocationTargetException.class, () -> greet.invokeIfPresent(t, e)).getCause());
        }
        assertSame(runtime, assertThrows(IllegalStateException.class, () -> greet.invokeUnwrapped(t, runtime)));
        assertSame(runtime, assertThrows(IllegalStateException.class, () -> greet.invokeIfPresentUnwrapped(t, runtime)));
        // The checked IOException reaches the caller only as the cause of an AssertionError.
        assertSame(checked, assertThrows(AssertionError.class, () -> greet.invokeUnwrapped(t, checked)).getCause());
        assertSame(checked, assertThrows(AssertionError.class, () -> greet.invokeIfPresentUnwrapped(t, checked)).getCause());
    }
}
