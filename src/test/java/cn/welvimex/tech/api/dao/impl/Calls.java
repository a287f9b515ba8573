package cn.welvimex.tech.api.dao.impl;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Records the calls that the library makes on listeners, for the tests to wait on. */
final class Calls implements InvocationHandler {

    private final List<Object[]> calls = new ArrayList<>();
    private final Map<String, Integer> taken = new HashMap<>();

    <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
        }
        calls.add(new Object[] {method.getName(), args == null ? null : args[0], args});
        return null;
    }

    /** The first argument of the next call of this name, waiting for it. */
    Object next(String name) {
        return LinkTest.await(() -> take(name))[1];
    }

    /** All the arguments of the next call of this name, waiting for it. */
    Object[] nextArgs(String name) {
        return (Object[]) LinkTest.await(() -> take(name))[2];
    }

    private synchronized Object[] take(String name) {
        int seen = 0;
        int wanted = taken.getOrDefault(name, 0);
        for (Object[] call : calls) {
            if (call[0].equals(name) && seen++ == wanted) {
                taken.put(name, wanted + 1);
                return call;
            }
        }
        return null;
    }

    synchronized List<Object> all(String name) {
        List<Object> values = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                values.add(call[1]);
            }
        }
        return values;
    }

    /** Fails if any listener is called while the main looper runs for this long. */
    void assertSilentFor(long millis) {
        LinkTest.idleFor(millis);
        synchronized (this) {
            assertTrue("a listener was called: " + (calls.isEmpty() ? "" : calls.get(0)[0]), calls.isEmpty());
        }
    }
}
