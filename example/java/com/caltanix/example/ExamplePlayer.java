/*
 * Drives the game's Unity-facing SDK calls under Robolectric from a text script, so SDK flows can
 * be exercised without Unity. play starts PublisherServer, launches DDUnityLaunchActivity, then
 * reads the script line by line. Each line goes through tokenize and run, where convert turns each
 * token into an argument of the matched method's parameter type. Interface parameters receive
 * proxies whose calls reach onCallback, which prints them and records the last delivered object
 * and the callback time. pump then runs the main looper until callbacks go quiet, so answers to
 * one line print before the next line runs.
 */
package com.caltanix.example;

import android.content.Context;
import android.content.Intent;

import com.caltanix.launchactivity.DDUnityLaunchActivity;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.stubserver.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Unity side of a game under Robolectric: starts the stand-in server, launches the
 * game's launch activity, then runs a script of Unity calls, one a line:
 *   Class.method arg...   a static call on a Unity-facing class (or a getter of the running activity)
 *   seed key value        stores an SDK storage entry (a player who logged in on this device before)
 *   last.method arg...    calls a method on the last object a callback delivered
 * Arguments: strings ("quoted" when they hold spaces), numbers, booleans, enum names, null,
 * a,b,c for a list, (x,y) for an object built by its public constructor, "last" for the last object
 * a callback delivered; an interface parameter gets a proxy that prints each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamplePlayer {
    /**
     * Maps the short class names a script uses to fully qualified names; an owner not in the map
     * is passed to Class.forName as written, so a script may also name any class in full.
     */
    private static final Map<String, String> CLASSES = new LinkedHashMap<>();

    static {
        CLASSES.put("CGSdkWrapper", "com.caltanix.sdk.unity3d.core.CGSdkWrapper");
        CLASSES.put("CGAdvertisingUnityWrapper", "com.caltanix.sdk.unity3d.advertising.CGAdvertisingUnityWrapper");
        CLASSES.put("CGConfigUnityWrapper", "com.caltanix.sdk.unity3d.config.CGConfigUnityWrapper");
        CLASSES.put("CGAccountRemoval", "com.caltanix.sdk.account.CGAccountRemoval");
        CLASSES.put("DDUnityLaunchActivity", "com.caltanix.launchactivity.DDUnityLaunchActivity");
        CLASSES.put("AccessToken", "com.facebook.AccessToken");
    }

    /**
     * The launched activity: the target of DDUnityLaunchActivity.method lines, and the source of
     * the application context for seed lines.
     */
    private DDUnityLaunchActivity activity;
    /**
     * Most recent argument a proxy callback received that is not null, a String, a Number, a
     * Boolean or an Enum; read by last.method lines and by "last" arguments, and null until such a
     * callback arrives.
     */
    private Object lastDelivered;
    /**
     * Time of the latest callback; pump resets it and stops waiting 500 ms after it.
     */
    private long lastCallbackAt;

    @Test
    public void play() throws Exception {
        // The script path comes from the "script" system property, falling back to the sample
        // script.
        String script = System.getProperty("script", "example/sample.script");
        PublisherServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // any script line runs.
        activity = Robolectric.buildActivity(DDUnityLaunchActivity.class, launcher).setup().get();
        System.out.println("[example] launched " + activity.getClass().getSimpleName());
        // The whole script is read before the first line runs.
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Exception e) {
                // Reflection wraps an exception thrown by the invoked method in
                // InvocationTargetException, so it is unwrapped to show the method's own error;
                // the loop then carries on with the next line.
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("  !! " + cause);
            }
            // Runs after failing lines too, so callbacks already queued are delivered before the
            // next line.
            pump();
        }
    }

    private void run(String line) throws Exception {
        List<String> tokens = tokenize(line);
        String head = tokens.remove(0);
        if (head.equals("seed")) {
            Context context = activity.getApplicationContext();
            // The value is cut from the raw line instead of the tokens, so its spaces and quotes
            // are kept; for "seed token abc 123" the key "token" starts at index 5, the cut begins
            // at 10, and "abc 123" is stored.
            LocalStorageUtils.save(context, tokens.get(0), line.substring(line.indexOf(tokens.get(0)) + tokens.get(0).length()).trim());
            return;
        }
        // lastIndexOf allows a fully qualified owner: "com.x.Y.m" gives owner com.x.Y and method
        // m. A head without a dot throws here, and play prints the error.
        int dot = head.lastIndexOf('.');
        String owner = head.substring(0, dot);
        String name = head.substring(dot + 1);
        // A non-null target means an instance call; null means a static call on the class resolved
        // below.
        Object target = owner.equals("last") ? lastDelivered : owner.equals("DDUnityLaunchActivity") ? activity : null;
        Class<?> clazz = target != null ? target.getClass() : Class.forName(CLASSES.getOrDefault(owner, owner));
        // Instance calls search public methods, inherited ones included; static calls search only
        // the class's own declared methods, private ones included. A method matches on name,
        // argument count and static-ness, and the first match in reflection order is used, so
        // overloads with equal arity are not told apart.
        for (Method method : target != null ? clazz.getMethods() : clazz.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != tokens.size()
                    || Modifier.isStatic(method.getModifiers()) == (target != null)) {
                continue;
            }
            // Needed so private or package-private static methods can be invoked.
            method.setAccessible(true);
            Object[] args = new Object[tokens.size()];
            for (int i = 0; i < args.length; i++) {
                // The generic parameter type is passed along so a List parameter can learn its
                // element type.
                args[i] = convert(tokens.get(i), method.getParameterTypes()[i], method.getGenericParameterTypes()[i]);
            }
            Object result = method.invoke(target, args);
            // Any non-void result is printed, null included.
            if (method.getReturnType() != void.class) {
                System.out.println("  = " + result);
            }
            return;
        }
        throw new NoSuchMethodException(head + " with " + tokens.size() + " argument(s)");
    }

    private Object convert(String token, Class<?> type, Type generic) throws Exception {
        if (token.equals("null")) {
            return null;
        }
        // A String parameter still receives the literal text "last", and primitives cannot take an
        // object.
        if (token.equals("last") && !type.isPrimitive() && type != String.class) {
            return lastDelivered;
        }
        // The token's text is ignored for interface parameters, except null and last, which are
        // checked first.
        if (type.isInterface() && type != List.class) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // Object's methods are answered on the proxy itself: toString names the
                    // interface, hashCode and equals use identity.
                    return method.getName().equals("toString") ? type.getSimpleName() + " proxy" : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : proxy == args[0];
                }
                onCallback(type, method, args);
                // Every callback method returns null to its caller.
                return null;
            });
        }
        if (type == String.class) {
            // Strips one pair of surrounding quotes: "\"a b\"" becomes a b; a lone quote character
            // is kept as it is.
            return token.length() > 1 && token.startsWith("\"") && token.endsWith("\"") ? token.substring(1, token.length() - 1) : token;
        }
        if (type == int.class || type == Integer.class) return Integer.parseInt(token);
        if (type == long.class || type == Long.class) return Long.parseLong(token);
        if (type == double.class || type == Double.class) return Double.parseDouble(token);
        // Boolean.parseBoolean gives false for any text other than true in any letter case.
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(token);
        // The token must be the constant's exact name.
        if (type.isEnum()) return Enum.valueOf(type.asSubclass(Enum.class), token);
        if (type == List.class) {
            // The List parameter must be declared with a plain class as its element type, such as
            // List<Integer>, because the element is cast to Class.
            Type element = ((ParameterizedType) generic).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            for (String item : token.split(",")) {
                // Each comma-separated item is converted recursively: "1,2,3" for List<Integer>
                // gives [1, 2, 3].
                list.add(convert(item.trim(), (Class<?>) element, element));
            }
            return list;
        }
        if (token.startsWith("(") && token.endsWith(")")) {
            // Values are split on every comma, so nested objects or lists cannot appear inside the
            // brackets.
            String[] values = token.substring(1, token.length() - 1).split(",");
            // The first public constructor with as many parameters as values is used, e.g.
            // "(7,abc)" picks a two-parameter constructor and converts 7 and abc to its parameter
            // types.
            for (Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == values.length) {
                    Object[] args = new Object[values.length];
                    for (int i = 0; i < values.length; i++) {
                        args[i] = convert(values[i].trim(), constructor.getParameterTypes()[i], constructor.getGenericParameterTypes()[i]);
                    }
                    return constructor.newInstance(args);
                }
            }
        }
        throw new IllegalArgumentException("cannot make a " + type.getSimpleName() + " from " + token);
    }

    private void onCallback(Class<?> type, Method method, Object[] args) {
        // Refreshing this keeps pump waiting while answers are still arriving.
        lastCallbackAt = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("  <- " + type.getSimpleName() + "." + method.getName() + "(");
        // args is null for a callback method with no parameters.
        for (int i = 0; args != null && i < args.length; i++) {
            Object arg = args[i];
            if (arg != null && !(arg instanceof String) && !(arg instanceof Number) && !(arg instanceof Boolean) && !(arg instanceof Enum)) {
                // When a callback carries several such objects, the last one wins; a List argument
                // also qualifies.
                lastDelivered = arg;
            }
            sb.append(i > 0 ? ", " : "").append(describe(arg));
        }
        System.out.println(sb.append(")"));
    }

    private static String describe(Object arg) {
        if (arg == null || arg instanceof String || arg instanceof Number || arg instanceof Boolean || arg instanceof Enum || arg instanceof List) {
            return String.valueOf(arg);
        }
        // Matched by class name; CGError's toString prints its JSON form.
        if (arg.getClass().getName().equals("com.caltanix.sdk.CGError")) {
            return arg.toString();
        }
        // A bean is shown with its getters' values.
        StringBuilder sb = new StringBuilder(arg.getClass().getSimpleName()).append("{");
        for (Method getter : arg.getClass().getMethods()) {
            // Only public no-argument get methods count, and getClass is excluded because it is
            // declared by Object; the order of the fields follows reflection order.
            if (getter.getName().startsWith("get") && getter.getParameterCount() == 0 && getter.getDeclaringClass() != Object.class) {
                try {
                    sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(getter.getName().substring(3)).append('=').append(getter.invoke(arg));
                } catch (Exception e) {
                    // A getter that throws is shown with its full method name and a question mark.
                    sb.append(getter.getName()).append("=?");
                }
            }
        }
        return sb.append("}").toString();
    }

    /** Pumps the main looper until the answers stop coming (half a second of quiet, five seconds at most). */
    private void pump() throws InterruptedException {
        long start = System.currentTimeMillis();
        // Resetting to now makes the quiet window start at this line, not at the previous line's
        // last callback.
        lastCallbackAt = start;
        // For example, a callback at 300 ms keeps the loop going until about 800 ms; with no
        // callbacks the loop ends after about 500 ms.
        while (System.currentTimeMillis() - lastCallbackAt < 500 && System.currentTimeMillis() - start < 5000) {
            // Runs the tasks posted to the main looper, which is where callbacks posted to the
            // main thread get delivered.
            ShadowLooper.idleMainLooper();
            // The sleep gives other threads time to post their results between looper passes.
            Thread.sleep(20);
        }
    }

    /** Splits on spaces outside quotes and brackets. */
    private static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            // Quote characters stay in the token; convert strips them for String parameters.
            if (c == '"') quoted = !quoted;
            // Brackets of all three kinds share one depth counter, so spaces inside (…), […] or
            // {…} do not split.
            if (!quoted && "{[(".indexOf(c) >= 0) depth++;
            if (!quoted && "}])".indexOf(c) >= 0) depth--;
            // Only the space character separates tokens, and runs of spaces produce no empty
            // tokens: CGSdkWrapper.f "a b" (1, 2) gives three tokens.
            if (c == ' ' && !quoted && depth == 0) {
                if (current.length() > 0) tokens.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) tokens.add(current.toString());
        return new ArrayList<>(Arrays.asList(tokens.toArray(new String[0])));
    }
}
