/*
 * Helper for the stand-in servers in this package (compiled with the tests): keeps each server
 * one per JVM. Robolectric loads test classes, these included, in a class loader of its own for
 * each sandbox, so a static field alone would be one per sandbox and a second sandbox could not
 * bind the port again. The copy of a class that the system class loader holds is the JVM-wide
 * one; other copies forward their calls to it.
 */
package stubs;

import java.lang.reflect.InvocationTargetException;

final class JvmWide {

    private JvmWide() {
    }

    /** The system class loader's copy of the class, or null when c is that copy (or it has none). */
    static Class<?> sharedCopy(Class<?> c) {
        try {
            Class<?> shared = Class.forName(c.getName(), true, ClassLoader.getSystemClassLoader());
            return shared == c ? null : shared;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Calls a public static method of the shared copy, passing on what it throws. */
    static void call(Class<?> shared, String name, Class<?>[] types, Object... args) throws Exception {
        try {
            shared.getMethod(name, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    /** Like call, for methods that throw nothing checked. */
    static void callUnchecked(Class<?> shared, String name) {
        try {
            call(shared, name, new Class<?>[0]);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
