/*
 * Exercises the ad-plugin loading path against the app's real files and assets.
 * LocalPluginResolver picks the plugin APK, YYBAdPluginClassLoader is built over it,
 * YYBAdPluginManager holds the registered loader and the callbacks waiting for it, and
 * PluginReadyChecker asks the manager for the reward-ad activities. Plugin classes are empty
 * classes compiled at run time into a parent loader, which the plugin loader consults first. The
 * manager is a singleton, so each test starts by unregistering the previous test's loader.
 */
package com.tencent.mobileyybad.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs of the ad-plugin loader, through the project's own resolver, class loader, manager and checker. */
@RunWith(RobolectricTestRunner.class)
public class AdPluginLoaderTest {
    /**
     * Class names that pluginLoader compiles into the parent loader; their package has to be
     * com.tencent.ams.tg, the package written into the generated source.
     */
    private static final String PORTRAIT = "com.tencent.ams.tg.RewardvideoPortraitADActivity";
    private static final String LANDSCAPE = "com.tencent.ams.tg.RewardvideoLandscapeADActivity";
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The directory where the resolver keeps both the active.apk snapshot and the APK copied out
     * of the assets.
     */
    private final File pluginDir = new File(application.getFilesDir(), "yyb_ad_plugin");

    /**
     * Calls every declared method of the manager whose name starts with unregisterClassLoader,
     * with no arguments, on the singleton, so no loader or readiness carries over from an earlier
     * test.
     */
    @Before
    public void unregister() throws Exception {
        for (Method method : YYBAdPluginManager.class.getDeclaredMethods()) {
            if (method.getName().startsWith("unregisterClassLoader")) method.invoke(YYBAdPluginManager.INSTANCE);
        }
    }

    private File file(String name, String content) throws Exception {
        File file = new File(application.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The plugin loader over an APK, its parent holding empty classes compiled under the given names. */
    private YYBAdPluginClassLoader pluginLoader(String... classNames) throws Exception {
        // For "a.b.C" the simple name is the text after the last dot, C, which becomes both the
        // source file name and the class name, so javac accepts the public class.
        File dir = Files.createTempDirectory("plugin-classes").toFile();
        List<String> args = new ArrayList<>(List.of("-d", dir.getPath()));
        for (String name : classNames) {
            String simple = name.substring(name.lastIndexOf('.') + 1);
            File source = new File(dir, simple + ".java");
            Files.write(source.toPath(), ("package com.tencent.ams.tg; public class " + simple + " {}").getBytes(StandardCharsets.UTF_8));
            args.add(source.getPath());
        }
        // The compiler is skipped when no names are given, since a javac run with no sources
        // fails; a zero exit code means every class compiled.
        if (classNames.length > 0) assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        URLClassLoader parent = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());
        // The plugin loader wraps whatever resolveLatest picks for the real application, so the
        // test classes come from the parent through ordinary parent-first lookup.
        return new YYBAdPluginClassLoader(LocalPluginResolver.resolveLatest(application), parent);
    }

    @Test
    public void resolveLatestPrefersActiveThenTheAssetsCopyThenExtractsTheAsset() throws Exception {
        // A context whose AssetManager is built empty through reflection, so it holds no plugin
        // asset and resolveLatest returns null.
        Context noAsset = new ContextWrapper(application) {
            // Returns itself so that a lookup through the application context still reaches the
            // empty AssetManager below.
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return ReflectionHelpers.callConstructor(AssetManager.class); }
        };
        assertNull(LocalPluginResolver.resolveLatest(noAsset));

        File extracted = LocalPluginResolver.resolveLatest(application);
        assertEquals(new File(pluginDir, "yyb_ad_plugin.apk"), extracted);
        assertEquals("PK baseline plugin", read(extracted));

        // An empty active.apk is ignored in favour of the extracted copy, and only a non-empty
        // active.apk takes precedence.
        File active = new File(pluginDir, "active.apk");
        Files.write(active.toPath(), new byte[0]);
        assertEquals(extracted, LocalPluginResolver.resolveLatest(application));
        Files.write(active.toPath(), "active".getBytes(StandardCharsets.UTF_8));
        assertEquals(active, LocalPluginResolver.resolveLatest(application));
    }

    /**
     * Each snapshot replaces active.apk, so v2 wins over v1, and no active.apk.tmp file is left
     * behind. An empty source, a missing source and active.apk itself leave the content at
     * "version 2".
     */
    @Test
    public void snapshotAsActiveReplacesActiveWithTheGivenPluginAndSkipsInvalidSources() throws Exception {
        File active = new File(pluginDir, "active.apk");
        LocalPluginResolver.snapshotAsActive(application, file("v1.apk", "version 1"));
        LocalPluginResolver.snapshotAsActive(application, file("v2.apk", "version 2"));
        assertEquals(active, LocalPluginResolver.resolveLatest(application));
        assertEquals("version 2", read(active));
        assertFalse(new File(pluginDir, "active.apk.tmp").exists());

        LocalPluginResolver.snapshotAsActive(application, file("empty.apk", ""));
        LocalPluginResolver.snapshotAsActive(application, new File(application.getCacheDir(), "missing.apk"));
        LocalPluginResolver.snapshotAsActive(application, active);
        assertEquals("version 2", read(active));
    }

    /**
     * Callbacks queued before registration run once, when a loader is registered, and the throwing
     * callback does not stop the next one, so the count reaches 1. A callback added while the
     * manager is ready runs at once (count 2), and registering again does not rerun earlier
     * callbacks.
     */
    @Test
    public void registerClassLoaderRunsQueuedCallbacksOnceAndLaterOnesAtOnce() throws Exception {
        int[] runs = new int[1];
        assertFalse(YYBAdPluginManager.INSTANCE.isReady());
        YYBAdPluginManager.INSTANCE.runWhenReady(() -> { throw new IllegalStateException("callback fails"); });
        YYBAdPluginManager.INSTANCE.runWhenReady(() -> { runs[0] += 1; return Unit.INSTANCE; });
        assertEquals(0, runs[0]);

        YYBAdPluginManager.INSTANCE.registerClassLoader(pluginLoader(), "2.1.0");
        assertTrue(YYBAdPluginManager.INSTANCE.isReady());
        assertEquals("2.1.0", YYBAdPluginManager.INSTANCE.getPluginVersion());
        assertEquals(1, runs[0]);
        YYBAdPluginManager.INSTANCE.runWhenReady(() -> { runs[0] += 1; return Unit.INSTANCE; });
        assertEquals(2, runs[0]);
        YYBAdPluginManager.INSTANCE.registerClassLoader(pluginLoader(), null);
        assertEquals(2, runs[0]);
    }

    /**
     * Both calls give null while no loader is registered. Once one is, loadClass returns the same
     * Class object the loader gives, and newInstance builds an object of it. A class the loader
     * cannot find gives null, and so does Integer, which has no no-argument constructor.
     */
    @Test
    public void loadClassAndNewInstanceGoThroughTheRegisteredLoaderOrGiveNull() throws Exception {
        assertNull(YYBAdPluginManager.INSTANCE.loadClass(PORTRAIT));
        assertNull(YYBAdPluginManager.INSTANCE.newInstance(PORTRAIT));

        YYBAdPluginClassLoader loader = pluginLoader(PORTRAIT);
        YYBAdPluginManager.INSTANCE.registerClassLoader(loader, "1");
        Class<?> portrait = YYBAdPluginManager.INSTANCE.loadClass(PORTRAIT);
        assertSame(loader.loadClass(PORTRAIT), portrait);
        Object instance = YYBAdPluginManager.INSTANCE.newInstance(PORTRAIT);
        assertNotNull(instance);
        assertSame(portrait, instance.getClass());
        assertNull(YYBAdPluginManager.INSTANCE.loadClass(LANDSCAPE));
        assertNull(YYBAdPluginManager.INSTANCE.newInstance(Integer.class.getName()));
    }

    /**
     * Either reward activity alone makes the checker report ready. Each registration replaces the
     * previous loader, so a loader with neither class makes the checker report not ready again.
     */
    @Test
    public void isRewardAdReadyWhenThePortraitOrTheLandscapeActivityLoads() throws Exception {
        assertFalse(PluginReadyChecker.INSTANCE.isRewardAdReady());
        YYBAdPluginManager.INSTANCE.registerClassLoader(pluginLoader(LANDSCAPE), "1");
        assertTrue(PluginReadyChecker.INSTANCE.isRewardAdReady());
        YYBAdPluginManager.INSTANCE.registerClassLoader(pluginLoader(PORTRAIT), "1");
        assertTrue(PluginReadyChecker.INSTANCE.isRewardAdReady());
        YYBAdPluginManager.INSTANCE.registerClassLoader(pluginLoader(), "1");
        assertFalse(PluginReadyChecker.INSTANCE.isRewardAdReady());
    }
}
