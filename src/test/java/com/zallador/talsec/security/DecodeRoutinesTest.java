package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Every static (byte[], byte[]) routine of the tree's own classes, on the empty key (as the hidden strings call
// them) and on a small key: each must return within a second.
@RunWith(RobolectricTestRunner.class)
public class DecodeRoutinesTest {

    @Test
    public void everyDecodeRoutineReturns() throws Exception {
        Set<String> own = new HashSet<>();
        for (String dir : new String[]{"src/main/java", "stubs"}) {
            Path base = Paths.get(dir);
            try (Stream<Path> files = Files.walk(base)) {
                files.map(file -> base.relativize(file).toString()).filter(name -> name.matches(".*\\.(java|kt)"))
                        .forEach(name -> own.add(name.substring(0, name.lastIndexOf('.'))));
            }
        }
        Path classes = Paths.get("target/classes");
        List<Method> routines = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(file).toString();
                if (name.endsWith(".class") && own.contains(name.replaceAll("[$.].*", ""))) {
                    for (Method method : Class.forName(name.replace(".class", "").replace('/', '.'), false,
                            getClass().getClassLoader()).getDeclaredMethods()) {
                        if (Modifier.isStatic(method.getModifiers())
                                && Arrays.equals(method.getParameterTypes(), new Class<?>[]{byte[].class, byte[].class})) {
                            routines.add(method);
                        }
                    }
                }
            }
        }

        ExecutorService executor = Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work);
            thread.setDaemon(true);
            return thread;
        });
        List<String> failures = new ArrayList<>();
        byte[][][] inputs = {{{}, {}}, {{1, 2, 3, 4, 5}, {1, 2, 3, 4, 5, 6, 7, 8}}};
        for (Method routine : routines) {
            routine.setAccessible(true);
            for (byte[][] input : inputs) {
                Future<?> call = executor.submit(() -> routine.invoke(null, input[0].clone(), input[1].clone()));
                try {
                    call.get(1, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    call.cancel(true);
                    failures.add(routine + " on a key of " + input[1].length + ": no return");
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
                    failures.add(routine + " on a key of " + input[1].length + ": " + cause);
                }
            }
        }
        assertTrue(routines.size() > 100);
        assertEquals(Arrays.asList(), failures);
    }
}
