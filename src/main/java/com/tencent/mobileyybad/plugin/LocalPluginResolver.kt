/*
 * Picks a local copy of the ad plugin APK, checking the active.apk snapshot first, then the copy
 * extracted from assets, and only then extracting the packaged asset. resolveLatest only reads.
 * snapshotAsActive writes the active.apk that resolveLatest checks first. tryExtractAssetsBaseline
 * writes the assets copy, so after one extraction later calls stop at the second step while that
 * file stays valid. Both writers stage bytes in a ".tmp" sibling and rename it over the target,
 * using copyFile if the rename fails. They then leave the target readable and with write
 * permission cleared.
 */
package com.tencent.mobileyybad.plugin

import android.content.Context

import com.tencent.mobileyybad.comm.log.YYBAdLog

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * 广告插件本地化解析器：为广告场景提供本地插件快照。
 *
 * 查找优先级：
 *  1) active.apk（通过 [snapshotAsActive] 写入的快照）
 *  2) assetsCopy（`filesDir/yyb_ad_plugin/yyb_ad_plugin.apk`）
 *  3) assets 基线（打包在 assets 中的 yyb_ad_plugin.apk，作为"最小可用"底线）
 *
 * 快照目标路径为 `filesDir/yyb_ad_plugin/active.apk`。
 */
object LocalPluginResolver {

    private const val TAG = "YYBAd-LocalResolver"
    private const val LOG_PREFIX = "Shiply/Local"

    private const val PLUGIN_DIR_NAME = "yyb_ad_plugin"
    const val ACTIVE_PLUGIN_NAME = "active.apk"
    private const val ASSETS_COPY_NAME = "yyb_ad_plugin.apk"
    private const val TMP_SUFFIX = ".tmp"

    /**
     * 优先级探测：active.apk -> assetsCopy -> assets 基线。
     * 本次命中结果都通过 [YYBAdLog.i] 打印（含路径、大小），方便一眼确认加载来源。
     */
    @JvmStatic
    fun resolveLatest(context: Context): File? {
        val appContext = context.applicationContext
        // All candidates live in this directory. It is not created here; the two writers create it
        // before writing.
        val pluginDir = File(appContext.filesDir, PLUGIN_DIR_NAME)

        val active = File(pluginDir, ACTIVE_PLUGIN_NAME)
        // isValid needs the file to exist, be readable and be longer than zero bytes, so an empty
        // leftover file falls through to the next candidate.
        if (active.isValid()) {
            YYBAdLog.i(TAG, "$LOG_PREFIX resolveLatest: hit active.apk [path=${active.absolutePath}, size=${active.length()}B]")
            return active
        }

        val copy = File(pluginDir, ASSETS_COPY_NAME)
        if (copy.isValid()) {
            YYBAdLog.i(TAG, "$LOG_PREFIX resolveLatest: hit assetsCopy [path=${copy.absolutePath}, size=${copy.length()}B]")
            return copy
        }

        // Reached only when the assets copy is missing, unreadable or empty. Extraction then
        // rewrites that same file, so the next call stops at the check above.
        val baseline = tryExtractAssetsBaseline(appContext, pluginDir)
        // null here means the asset is absent or some step of the extraction threw.
        if (baseline != null && baseline.isValid()) {
            YYBAdLog.i(
                TAG,
                "$LOG_PREFIX resolveLatest: hit assets baseline [path=${baseline.absolutePath}, size=${baseline.length()}B]"
            )
            return baseline
        }

        YYBAdLog.w(TAG, "$LOG_PREFIX resolveLatest: NO local plugin available (first install or all paths empty)")
        // Callers must handle null, because no plugin file is available at all.
        return null
    }

    /**
     * 把 [pluginFile] 设为新的 active.apk 快照。
     *
     * 实现：通过 .tmp 中转 + rename 替换，避免读到半写文件。
     */
    @JvmStatic
    fun snapshotAsActive(context: Context, pluginFile: File) {
        // An invalid source writes nothing and keeps any existing active.apk.
        if (!pluginFile.isValid()) {
            YYBAdLog.w(TAG, "$LOG_PREFIX snapshot: SKIP, source invalid [src=${pluginFile.absolutePath}]")
            return
        }
        val appContext = context.applicationContext
        val pluginDir = File(appContext.filesDir, PLUGIN_DIR_NAME).also { it.mkdirs() }
        val target = File(pluginDir, ACTIVE_PLUGIN_NAME)
        // 源文件已经就是 active.apk，跳过
        if (pluginFile.absolutePath == target.absolutePath) {
            YYBAdLog.d(TAG, "$LOG_PREFIX snapshot: SKIP, same path as active")
            return
        }
        // Any exception from the copy, delete or rename is only logged. The caller gets no signal
        // that the snapshot failed.
        runCatching {
            val tmp = File(pluginDir, "$ACTIVE_PLUGIN_NAME$TMP_SUFFIX")
            // Removes a tmp file left behind when an earlier copy threw partway through.
            if (tmp.exists()) { tmp.setWritable(true, true); tmp.delete() }
            copyFile(pluginFile, tmp)

            // A previous snapshot had its write permission cleared below, so writing is re-enabled
            // before deleting it. Until the rename finishes, resolveLatest falls through to the
            // assets copy.
            if (target.exists()) { target.setWritable(true, true); target.delete() }
            // If the fallback copy throws, the tmp file stays on disk and is removed on the next
            // call.
            if (!tmp.renameTo(target)) {
                YYBAdLog.w(TAG, "$LOG_PREFIX snapshot: rename ${tmp.name} -> ${target.name} failed; fallback to copy")
                copyFile(tmp, target)
                tmp.delete()
            }
            // Makes the file readable by the owner only and clears write permission for everyone.
            target.setReadable(true, true)
            target.setWritable(false, false)
            YYBAdLog.i(
                TAG,
                "$LOG_PREFIX snapshot: OK [src=${pluginFile.absolutePath}, dst=${target.absolutePath}, size=${target.length()}B]"
            )
        }.onFailure {
            YYBAdLog.e(TAG, "$LOG_PREFIX snapshot: FAIL", it)
        }
    }

    /** 文件存在 + 非空 + 可读 */
    private fun File.isValid(): Boolean = exists() && canRead() && length() > 0

    /**
     * 尝试把 assets 里打包的 yyb_ad_plugin.apk 抽到
     * `filesDir/yyb_ad_plugin/yyb_ad_plugin.apk`，每次都会覆盖已有文件。
     * assets 中不存在或抽取失败时返回 null，不抛异常。
     *
     * 使用 .tmp 中转 + rename 替换：避免上次崩在写一半时本次读到截断文件。
     */
    private fun tryExtractAssetsBaseline(appContext: Context, pluginDir: File): File? {
        // Every failure, including a missing asset when open throws, is logged at debug level and
        // turned into null by getOrNull.
        return runCatching {
            // 先探查 assets 中是否真的有基线 apk
            appContext.assets.open(ASSETS_COPY_NAME).use { /* open 即验证存在 */ }
            // The result of mkdirs is ignored. If the directory is still missing, FileOutputStream
            // throws and the failure path handles it.
            pluginDir.mkdirs()
            val target = File(pluginDir, ASSETS_COPY_NAME)
            val tmp = File(pluginDir, "$ASSETS_COPY_NAME$TMP_SUFFIX")
            // The asset is opened a second time to stream it into tmp, which FileOutputStream
            // truncates first.
            appContext.assets.open(ASSETS_COPY_NAME).use { inputStream: InputStream ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    // The loop ends when read returns -1 at end of stream.
                    while (inputStream.read(buf).also { n = it } > 0) out.write(buf, 0, n)
                    out.flush()
                }
            }
            // The old copy is removed first. If the rename still fails, the bytes are copied from
            // tmp and tmp is deleted.
            if (target.exists()) target.delete()
            if (!tmp.renameTo(target)) {
                YYBAdLog.w(TAG, "$LOG_PREFIX baseline: rename ${tmp.name} -> ${target.name} failed; fallback to copy")
                copyFile(tmp, target)
                tmp.delete()
            }
            target.setReadable(true, true)
            target.setWritable(false, false)
            target
        }.onFailure {
            YYBAdLog.d(TAG, "$LOG_PREFIX baseline: not available - ${it.message}")
        }.getOrNull()
    }

    /** 以 64KB 缓冲把 [src] 内容复制到 [dst] */
    @Throws(IOException::class)
    private fun copyFile(src: File, dst: File) {
        // use closes both streams even when a read or write throws. Exceptions reach the caller's
        // runCatching, and dst is overwritten from the start.
        FileInputStream(src).use { input ->
            FileOutputStream(dst).use { out ->
                val buf = ByteArray(64 * 1024)
                var n: Int
                while (input.read(buf).also { n = it } > 0) out.write(buf, 0, n)
                out.flush()
            }
        }
    }
}
