/*
 * Holds one reflective call description and resolves it against each target's runtime class at
 * call time, with no caching between calls. The description is a method name, exact parameter
 * types and an optional expected return type. Every entry point goes through findMethod. invoke
 * and invokeUnwrapped raise AssertionError for a missing method, hasMethod reports whether it
 * exists, and the IfPresent variants return null. The Unwrapped variants rethrow a
 * RuntimeException from the called method unchanged and wrap any other throwable in an
 * AssertionError.
 */
package reflect.method;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Looks up a public method by name and parameter types on the target's class and calls it reflectively.
 * A method whose return type does not match the expected one is treated as missing.
 */
class MethodInvoker<T> {
    private final String methodName;
    private final Class<?> returnType;
    private final Class<?>[] parameterTypes;

    MethodInvoker(Class<?> returnType, String methodName, Class<?>... parameterTypes) {
        this.returnType = returnType;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }

    /**
     * Returns null when the name is null, when no public method matches, or when the return type
     * check fails. A null returnType skips that check. Otherwise isAssignableFrom accepts a
     * narrower actual type: expecting CharSequence accepts a method returning String, but
     * expecting String rejects one returning Object.
     */
    private Method findMethod(Class<?> clazz) {
        String method = this.methodName;
        if (method == null) {
            return null;
        }
        Method publicMethod = findPublicMethod(clazz, method, this.parameterTypes);
        if (publicMethod == null) {
            return null;
        }
        Class<?> expectedReturnType = this.returnType;
        if (expectedReturnType != null) {
            Class<?> actualReturnType = publicMethod.getReturnType();
            if (!expectedReturnType.isAssignableFrom(actualReturnType)) {
                return null;
            }
        }
        return publicMethod;
    }

    private static Method findPublicMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        Method method;
        try {
            // getMethod searches public members, including inherited ones, and matches parameter
            // types exactly. It throws rather than returning null when nothing matches.
            method = clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
        if ((method.getModifiers() & Modifier.PUBLIC) == 0) {
            return null;
        }
        return method;
    }

    public Object invoke(T target, Object... args) throws InvocationTargetException {
        // target must not be null, because its runtime class drives the lookup.
        Method method = findMethod(target.getClass());
        if (method != null) {
            try {
                return method.invoke(target, args);
            } catch (IllegalAccessException e) {
                AssertionError assertionError = new AssertionError("Unexpectedly could not call: " + method);
                assertionError.initCause(e);
                throw assertionError;
            }
        } else {
            throw new AssertionError("Method " + this.methodName + " not supported for object " + target);
        }
    }

    public boolean hasMethod(T target) {
        return findMethod(target.getClass()) != null;
    }

    public Object invokeIfPresent(T target, Object... args) throws InvocationTargetException {
        Method method = findMethod(target.getClass());
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public Object invokeIfPresentUnwrapped(T target, Object... args) {
        try {
            return invokeIfPresent(target, args);
        } catch (InvocationTargetException e) {
            // Errors are not RuntimeExceptions, so both Errors and checked exceptions end up as
            // the cause of an AssertionError.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof RuntimeException) {
                throw (RuntimeException) targetException;
            }
            AssertionError assertionError = new AssertionError("Unexpected exception");
            assertionError.initCause(targetException);
            throw assertionError;
        }
    }

    public Object invokeUnwrapped(T target, Object... args) {
        try {
            return invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps in the same way as invokeIfPresentUnwrapped, except that a missing method
            // raises AssertionError from invoke instead of yielding null.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof RuntimeException) {
                throw (RuntimeException) targetException;
            }
            AssertionError assertionError = new AssertionError("Unexpected exception");
            assertionError.initCause(targetException);
            throw assertionError;
        }
    }
}
