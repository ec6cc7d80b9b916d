/*
 * Routes media session traffic inside the process through dynamic proxies of the session AIDL
 * interfaces. install replaces the session manager's service, so each later createSession builds
 * one session with its own map of published values and its own list of registered controller
 * callbacks. A setter on the session proxy stores its first argument under the name after "set"
 * and calls the matching on...Changed method of each registered controller; a getter on the
 * controller proxy reads the same map back. Any other controller call becomes a call on the
 * session's ISessionCallback, with the caller's pid and uid inserted. install must run before the
 * session is created.
 */
package com.nornerel.rmusicplayer;

import android.content.Context;
import android.content.pm.ParceledListSlice;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the device's media session service, which Robolectric leaves out (its sessions
 * drop what they publish and what controllers send them): a session made after install() hands
 * its queue, metadata, state, extras and events to the MediaControllers on its token, and their
 * commands to its callback, in process. A test class that uses it lists LinkedController in
 * its @Config(shadows).
 */
public final class SessionLink {
    /**
     * Never instantiated, since every member is static.
     */
    private SessionLink() {
    }

    /** Lets MediaController run its own code, which asks the session (Robolectric's shadow answers itself). */
    @Implements(MediaController.class)
    public static class LinkedController {
    }

    /**
     * Only sessions created through this context's MediaSessionManager after this call are linked,
     * and any other call on the manager's service answers 0, false or null.
     */
    public static void install(Context context) {
        MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
        // The handler takes the session's callback from args[1], so it relies on that argument's
        // position in createSession.
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager.class, (method, args) ->
                method.getName().equals("createSession") ? newSession((ISessionCallback) args[1]) : null));
    }

    private static ISession newSession(ISessionCallback session) {
        Map<String, Object> published = new HashMap<>();
        // A copy-on-write list means a callback that registers or unregisters while publish or
        // sendEvent loops over the list changes a later snapshot and does not break the loop.
        List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        ISessionController controller = proxy(ISessionController.class, (method, args) -> {
            String name = method.getName();
            if (name.equals("registerCallback")) {
                // registerCallback carries the callback as its second argument, while
                // unregisterCallback carries it as its first.
                controllers.add((ISessionControllerCallback) args[1]);
            } else if (name.equals("unregisterCallback")) {
                controllers.remove(args[0]);
            } else if (name.startsWith("get")) {
                // The key is the getter's name without "get", so getMetadata reads what
                // setMetadata stored under "Metadata"; a key never set gives null, which the proxy
                // turns into 0 or false for primitive return types.
                Object value = published.get(name.substring(3));
                // A value stored as an Integer but read by a getter returning long is widened:
                // Integer 3 is unboxed to int, then becomes 3L, since an Integer cannot be cast to
                // long directly.
                return value instanceof Integer && method.getReturnType() == long.class ? (long) (int) value : value;
            } else {
                // a command, play(package, ...) -> onPlay(package, pid, uid, ...)
                String command = name.equals("sendCustomAction") ? "onCustomAction" : name.equals("sendCommand")
                        ? "onCommand" : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                // The first argument stays first, pid and uid take slots 1 and 2, and the rest
                // move up by two: play(pkg) gives [pkg, pid, uid].
                Object[] sent = new Object[args.length + 2];
                sent[0] = args[0];
                sent[1] = Process.myPid();
                sent[2] = Process.myUid();
                System.arraycopy(args, 1, sent, 3, args.length - 1);
                // Callbacks are found by name alone, so the built argument array must fit that
                // callback's parameter list.
                for (Method target : ISessionCallback.class.getMethods()) {
                    if (target.getName().equals(command)) {
                        target.invoke(session, sent);
                    }
                }
            }
            return null;
        });
        return proxy(ISession.class, (method, args) -> {
            String name = method.getName();
            if (name.equals("getController")) {
                return controller;
            } else if (name.equals("getBinderForSetQueue")) {
                return new ParcelableListBinder<>(MediaSession.QueueItem.class,
                        queue -> publish(published, controllers, "Queue", new ParceledListSlice<>(queue)));
            } else if (name.equals("resetQueue")) {
                // Publishing null under "Queue" both clears the stored queue and tells controllers
                // that it changed.
                publish(published, controllers, "Queue", null);
            } else if (name.equals("sendEvent")) {
                // Events are not stored, so only controllers registered at this moment receive
                // them.
                for (ISessionControllerCallback callback : controllers) {
                    callback.onEvent((String) args[0], (Bundle) args[1]);
                }
            } else if (name.startsWith("set")) {
                // Only the first argument is kept, and it replaces any earlier value under the
                // same key.
                publish(published, controllers, name.substring(3), args[0]);
            }
            return null;
        });
    }

    private static void publish(Map<String, Object> published, List<ISessionControllerCallback> controllers,
                                String what, Object value) {
        // The value is stored before anyone is notified, so a callback that reads it back sees the
        // new value; if the callback interface has no on...Changed method for this key, the value
        // is only stored.
        published.put(what, value);
        for (Method method : ISessionControllerCallback.class.getMethods()) {
            if (method.getName().equals("on" + what + "Changed")) {
                for (ISessionControllerCallback callback : controllers) {
                    try {
                        method.invoke(callback, value);
                    } catch (ReflectiveOperationException e) {
                        // Method.invoke throws checked exceptions, so failures are rethrown as an
                        // AssertionError, which fails the running test.
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    /**
     * Like InvocationHandler without the proxy argument; it is declared to throw Throwable, so
     * handlers can call Method.invoke without catching.
     */
    private interface Handler {
        Object call(Method method, Object[] args) throws Throwable;
    }

    /** An implementation of an AIDL interface; unhandled calls answer 0, false or null. */
    private static <T> T proxy(Class<T> type, Handler handler) {
        // Each proxy gets its own Binder, returned from every asBinder call, so code that asks for
        // the binder gets the same object each time.
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getName().equals("asBinder")) {
                return binder;
            }
            // Proxy also routes Object's methods here: equals compares identity, hashCode is the
            // identity hash, and toString returns the interface name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getName();
            }
            // Proxy passes null for methods without arguments; an empty array lets handlers read
            // args.length.
            Object result = handler.call(method, args == null ? new Object[0] : args);
            // A null returned for a primitive type would fail when Proxy unboxes it, so it is
            // replaced with the element of a new one-slot array of that type: false for boolean,
            // 0L for long.
            return result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                    ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : result;
        }));
    }
}
