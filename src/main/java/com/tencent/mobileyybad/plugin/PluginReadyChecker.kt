/*
 * Reports whether a reward-video ad activity class can be loaded, trying the portrait class and
 * then the landscape one. Each attempt asks the loader registered in YYBAdPluginManager first and
 * then falls back to the host class loader.
 */
package com.tencent.mobileyybad.plugin

import com.tencent.mobileyybad.comm.log.YYBAdLog

/**
 * 插件就绪检测
 *
 * 判断激励视频广告页类是否可被加载，以确定广告插件是否就绪
 */
object PluginReadyChecker {

    private const val TAG = "PluginReadyChecker"

    /** 广告页入口类名 */
    private const val REWARD_PORTRAIT =
        "com.tencent.ams.tg.RewardvideoPortraitADActivity"
    private const val REWARD_LANDSCAPE =
        "com.tencent.ams.tg.RewardvideoLandscapeADActivity"

    /**
     * 激励视频广告插件是否就绪
     *
     * @return true 表示竖屏或横屏广告页类可被加载，广告插件已就绪
     */
    fun isRewardAdReady(): Boolean {
        // Short-circuits, so the landscape class is tried only when the portrait class cannot be
        // loaded.
        return canLoad(REWARD_PORTRAIT) || canLoad(REWARD_LANDSCAPE)
    }

    /**
     * When no plugin loader is registered, YYBAdPluginManager.loadClass logs and returns null, so
     * the host loader fallback still runs.
     */
    private fun canLoad(className: String): Boolean {
        // 1) 优先：通过 YYBAdPluginManager 已注册的插件 ClassLoader 加载
        if (YYBAdPluginManager.loadClass(className) != null) return true

        // 2) 兜底：走宿主 ClassLoader 直接尝试 Class.forName（不初始化类）
        val hostLoader = PluginReadyChecker::class.java.classLoader ?: return false
        return try {
            // Passing false loads the class without running its static initializers. Any
            // Throwable, including linkage errors, gives false.
            Class.forName(className, false, hostLoader)
            true
        } catch (e: Throwable) {
            YYBAdLog.w(TAG, "canLoad($className) via hostLoader FAIL: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }
}
