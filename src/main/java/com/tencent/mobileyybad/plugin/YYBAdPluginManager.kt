/*
 * Holds the single plugin class loader and its version for all threads, and queues callbacks until
 * a loader is registered. registerClassLoader publishes the loader, then drains the queue under
 * the list's lock. runWhenReady checks isReady before taking that lock and again inside it.
 * Because the loader is written before the lock is taken, a callback queued before that write is
 * flushed, and any call after it runs at once. loadClass and newInstance both return null on any
 * failure rather than throwing.
 */
package com.tencent.mobileyybad.plugin

import com.tencent.mobileyybad.comm.log.YYBAdLog

/**
 * 广告插件管理器
 *
 * 管理已加载的广告插件 ClassLoader，提供类和类实例的获取接口。
 */
object YYBAdPluginManager {

    private const val TAG = "YYBAdPluginManager"
    private const val LOG_PREFIX = "Shiply/Manager"

    /**
     * Volatile so that a registration or rollback is seen by other threads without locking.
     */
    @Volatile
    private var classLoader: YYBAdPluginClassLoader? = null

    @Volatile
    var pluginVersion: String? = null
        private set

    /** 非空表示 classLoader 已经就绪、可供 [loadClass]/[newInstance] 使用 */
    val isReady: Boolean get() = classLoader != null

    /**
     * 待执行回调队列：插件未就绪时由 [runWhenReady] 积压，
     * 在 [registerClassLoader] 时统一执行并清空。访问时以自身加锁。
     */
    private val readyCallbacks = mutableListOf<() -> Unit>()

    /**
     * 注册已加载完成的 ClassLoader
     *
     * 注册完成后会自动 flush 所有已积压的 [runWhenReady] 回调。
     */
    @JvmOverloads
    fun registerClassLoader(classLoader: YYBAdPluginClassLoader, version: String? = null) {
        // This count is used only for logging.
        val pending = synchronized(readyCallbacks) { readyCallbacks.size }
        YYBAdLog.i(TAG, "$LOG_PREFIX registerClassLoader: $classLoader, version=$version, pendingReadyCallbacks=$pending")
        this.classLoader = classLoader
        this.pluginVersion = version

        // flush 所有已积压的 ready 回调（在锁内逐个执行）
        synchronized(readyCallbacks) {
            // The queue is copied and cleared so each callback runs once. An exception in one
            // callback is logged and the rest still run, on the registering thread and while
            // holding the lock.
            val flush = readyCallbacks.toList()
            readyCallbacks.clear()
            flush.forEach {
                try { it.invoke() } catch (t: Throwable) {
                    YYBAdLog.e(TAG, "$LOG_PREFIX ready callback failed", t)
                }
            }
        }
        YYBAdLog.i(TAG, "$LOG_PREFIX registerClassLoader: DONE, flushed=$pending callbacks")
    }

    /**
     * 注销 ClassLoader（用于回滚）。
     *
     * 调用后 [isReady] 为 false，[pluginVersion] 也被清空。
     */
    internal fun unregisterClassLoader() {
        // Queued callbacks are not touched. After this call, new runWhenReady calls queue again
        // until the next registration.
        val prev = classLoader
        classLoader = null
        pluginVersion = null
        YYBAdLog.w(TAG, "$LOG_PREFIX unregisterClassLoader: rolled back, prev=$prev")
    }

    /**
     * 插件就绪后执行回调；若当前已就绪则立刻同步执行，否则加入待执行队列。
     */
    fun runWhenReady(callback: () -> Unit) {
        // Fast path with no lock. The callback runs on the caller's thread.
        if (isReady) {
            callback.invoke()
            return
        }
        synchronized(readyCallbacks) {
            // 双重检查：加锁期间可能已被 registerClassLoader 标为就绪
            if (isReady) {
                callback.invoke()
                return
            }
            readyCallbacks.add(callback)
            YYBAdLog.i(TAG, "$LOG_PREFIX runWhenReady: queued, pendingCount=${readyCallbacks.size}")
        }
    }

    /**
     * 从插件中加载类
     *
     * @param className 全限定类名
     * @return 加载到的 Class，失败返回 null
     */
    fun loadClass(className: String): Class<*>? {
        // The volatile field is read once into a local, so a concurrent unregister cannot null it
        // between the check and the use.
        val loader = classLoader
        if (loader == null) {
            YYBAdLog.w(TAG, "$LOG_PREFIX loadClass($className): SKIP (classLoader not registered, isReady=false)")
            return null
        }
        return try {
            loader.loadClass(className)
        } catch (t: Throwable) {
            // Throwable is caught, so linkage errors also yield null.
            YYBAdLog.e(TAG, "$LOG_PREFIX loadClass($className) FAIL [${if (t is ClassNotFoundException) "NotFound" else t.javaClass.simpleName}]: ${t.message}")
            null
        }
    }

    /**
     * 从插件中加载类并创建实例
     *
     * @param className 全限定类名
     * @return 创建的实例，失败返回 null
     */
    fun newInstance(className: String): Any? {
        val clazz = loadClass(className) ?: return null
        return try {
            // Requires a no-argument constructor. isAccessible lets a private one be used. A
            // missing constructor, or one that throws, is logged and yields null.
            val constructor = clazz.getDeclaredConstructor()
            constructor.isAccessible = true
            constructor.newInstance()
        } catch (t: Throwable) {
            YYBAdLog.e(TAG, "$LOG_PREFIX newInstance($className) FAIL: ${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

}
