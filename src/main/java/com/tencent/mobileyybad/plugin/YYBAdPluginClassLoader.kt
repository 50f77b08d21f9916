/*
 * Loads the ad plugin's classes from the APK that LocalPluginResolver resolves, asking the host's
 * class loader first, as DexClassLoader does.
 */
package com.tencent.mobileyybad.plugin

import dalvik.system.DexClassLoader

import java.io.File

/**
 * 广告插件 ClassLoader：以宿主 ClassLoader 为 parent 加载插件 APK 中的类。
 */
class YYBAdPluginClassLoader(pluginFile: File, parent: ClassLoader) :
    DexClassLoader(pluginFile.absolutePath, null, null, parent)
