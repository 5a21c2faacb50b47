/*
 * Test bodies handed to run are queued with Display.callSerially, and the test thread blocks on a
 * latch until the event thread has run them. call, callOn and make reach the program's static
 * methods, instance methods and constructors through method handles. The small field helpers wrap
 * MidletHarness.get and set for ints and booleans.
 */
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

/**
 * Runs test code on the MIDlet's event thread, between two paints, so that it does not race
 * with ScreenFlow.handleState's per-frame work.
 */
final class OnCanvas {

    interface Body {
        void run() throws Exception;
    }

    private OnCanvas() {
    }

    static void run(final Body body) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The latch and the one-slot array carry completion, and any throwable, from the event
        // thread back to the waiting test thread.
        final Throwable[] failure = new Throwable[1];
        Display.getDisplay(MidletHarness.start()).callSerially(new Runnable() {
            public void run() {
                try {
                    body.run();
                } catch (Throwable t) {
                    // Every throwable is caught and kept, so a failed assertion inside the body
                    // does not escape onto the event thread but reaches the caller.
                    failure[0] = t;
                } finally {
                    // Counting down in finally, even on failure, keeps the caller from waiting out
                    // the full 20 s.
                    done.countDown();
                }
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run the test body in 20 s (a machine that never ends?)");
        }
        // Checked and unchecked exceptions are rethrown as they are; anything else, such as an
        // AssertionError, is wrapped in a new AssertionError whose cause is the original.
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    // Calls a static method of the program through a method handle: Method.invoke, after a few
    // calls, defines an accessor class in the MIDlet's class loader, which the JDK refuses.
    static Object call(String cls, String method, Object... args) throws Exception {
        for (Method m : MidletHarness.cls(cls).getDeclaredMethods()) {
            // Matches on name and argument count only: with two overloads of the same count,
            // whichever getDeclaredMethods lists first is used.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    // setAccessible comes before unreflect, so the lookup can make a handle for a
                    // non-public member; invokeWithArguments unboxes arguments such as
                    // Integer.valueOf(4325386) to primitive parameter types.
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (Exception e) {
                    throw e;
                } catch (Throwable t) {
                    throw new AssertionError(t);
                }
            }
        }
        throw new NoSuchMethodException(cls + "." + method);
    }

    // The same for an instance method of the program.
    static Object callOn(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    // bindTo fixes target as the receiver, so args map one to one onto the
                    // declared parameters.
                    return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
                } catch (Exception e) {
                    throw e;
                } catch (Throwable t) {
                    throw new AssertionError(t);
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + method);
    }

    static Object make(String cls, Class<?>[] types, Object... args) throws Exception {
        // getConstructor finds only public constructors and matches them by exact parameter types,
        // not by count as call does.
        Constructor<?> c = MidletHarness.cls(cls).getConstructor(types);
        try {
            return MethodHandles.lookup().unreflectConstructor(c).invokeWithArguments(args);
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }

    static int gi(String cls, String field) throws Exception {
        return ((Integer) MidletHarness.get(cls, field)).intValue();
    }

    static void si(String cls, String field, int v) throws Exception {
        MidletHarness.set(cls, field, Integer.valueOf(v));
    }

    static void sb(String cls, String field, boolean v) throws Exception {
        MidletHarness.set(cls, field, Boolean.valueOf(v));
    }

    static int fi(Object o, String field) throws Exception {
        // getField finds only public fields, and getInt also widens byte, short and char fields to
        // int.
        return o.getClass().getField(field).getInt(o);
    }
}
