/*
 * Decides whether an ad placement may show, using remotely configured limits and counters kept in
 * LocalStore. Remote values come through getConfig and ConfigReader, and loadConfig copies the cap
 * and cooldown for the user's group into the shared fields configMax and configCooldown, which
 * canShow, canShowMaster and isMoreThanMaxCount read afterwards. Local state is keyed by strings:
 * config_max and config_cd hold the overall show count and last show time, while each placement
 * keeps its own _max, _cd and _fre keys. The check methods read counters that recordShow,
 * incrementFrequency, addClickCount and checkAndResetCooldown write.
 */
package app.ads.frequency

import app.core.config.RemoteConfig
import app.core.config.RemoteConfigService
import app.feature.module.base.core.ServiceLocator
import app.ads.frequency.track.BlockTracker
import app.ads.frequency.util.LocalStore
import app.ads.frequency.util.Logger
import app.ads.frequency.util.TimeUtils

/**
 * 广告频次过滤控制器
 */
object AdFrequencyController {

    // ================== 读取远程配置（支持外部传入 placement） ==================
    // 传入 placementId 可以读取对应广告位配置，也可以读取全局配置（如 cd_new/cd_old）
    fun getConfig(configId: String, placementId: String): ConfigReader {
        // The service is looked up and queried on every call, so each getter below that calls
        // getConfig makes a fresh remote-config read.
        val config = ServiceLocator.get(RemoteConfigService::class.java).getRemoteConfig(configId, placementId)
        return ConfigReader(config)
    }

    /**
     * 包装 RemoteConfig，提供带默认值的读取方法
     */
    class ConfigReader(@JvmField val remoteConfig: RemoteConfig) {
        fun getString(key: String, defaultValue: String = ""): String {
            // Falls back to defaultValue when the underlying call returns null, so callers such as
            // getFillOrder always get a non-null string.
            return remoteConfig.getString(key, defaultValue) ?: defaultValue
        }
        fun getInt(key: String, defaultValue: Int = 0): Int {
            return remoteConfig.getInt(key, defaultValue)
        }
        fun getLong(key: String, defaultValue: Long = 0L): Long {
            return remoteConfig.getLong(key, defaultValue)
        }
        fun getDouble(key: String, defaultValue: Double = 0.0): Double {
            return remoteConfig.getDouble(key, defaultValue)
        }
        fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
            return remoteConfig.getBoolean(key, defaultValue)
        }
    }

    // ================== 全局缓存 ==================
    @JvmField
    var configMax: Long = 0L
    /**
     * Both fields stay 0 until loadConfig runs; with configMax at 0, a stored count of 0 is not
     * below it, so the master checks would block.
     */
    @JvmField
    var configCooldown: Long = 0L
    // 最近一次检查时间（用于统一时间戳）
    @JvmField
    var lastCheckTime: Long = 0L

    /**
     * 加载全局频次配置
     * @param placementId 可选，若传入则同时检查该 placement 的固定时间
     */
    fun loadConfig(placementId: String? = null) {
        // The cached values are always read from the app_interstitial placement, whatever
        // placementId is passed; missing keys default to a 120-second cooldown and a cap of 3.
        val config = getConfig("app_ad_control", "app_interstitial")
        val cooldownNew = config.getLong("cd_new", 120)
        val cooldownOld = config.getLong("cd_old", 120)
        val maxNew = config.getLong("max_new", 3)
        val maxOld = config.getLong("max_old", 3)

        if (isNewUser()) {
            configMax = maxNew
            configCooldown = cooldownNew
        } else {
            configMax = maxOld
            configCooldown = cooldownOld
        }

        // Only a non-null placement triggers the reset check, so isMoreThanMaxCount, which passes
        // nothing, refreshes only the cached cap and cooldown.
        placementId?.let { checkAndResetCooldown(it) }
    }

    // ================== 检查并重置固定时间 ==================
    fun checkAndResetCooldown(placementId: String?) {
        // When the stored time fails TimeUtils.isSet, it is replaced with now and both overall
        // counters are zeroed; a config_cd of 0 then passes canShowMaster's cooldown through its
        // explicit zero test.
        val configTime = LocalStore.getLong("AD_CONFIG_TIME", 0L)
        val currentTime = System.currentTimeMillis()

        if (!TimeUtils.isSet(configTime)) {
            // 写入当前时间戳，并将 config_cd 与 config_max 设为 0
            LocalStore.putLong("AD_CONFIG_TIME", currentTime)
            LocalStore.putLong("config_cd", 0L)
            LocalStore.putLong("config_max", 0L)
        }

        // The fallback here is the current time, unlike the 0 used for AD_CONFIG_TIME.
        val placementCooldownTime = LocalStore.getLong("${placementId}_cd", System.currentTimeMillis())
        if (!TimeUtils.isSet(placementCooldownTime)) {
            // 将 placement 的 _max 置为 0，同时根据新老用户重置 _fre
            LocalStore.putLong("${placementId}_max", 0L)
            // After a reset, _fre holds the configured fre value, so canShowPlacement's configFre
            // <= currFre test passes and the next show skips the placement cooldown.
            val freKey = if (isNewUser()) "fre_new" else "fre_old"
            val configFre = getConfig("app_ad_control", placementId!!).getLong(freKey, 0)
            LocalStore.putLong("${placementId}_fre", configFre)
        }
    }

    // ================== 判断是否可以展示 ==================
    /**
     * 增加拦截频控入口
     * 通过使用 local cache 的方式判断
     * @param placementId 广告 placementId
     * @param waterfallId 瀑布流 id
     * @return 可以展示返回 true，否则返回 false
     */
    fun canShow(placementId: String, waterfallId: String?): Boolean {
        // loadConfig also runs checkAndResetCooldown for this placement, so counters are read only
        // after any reset.
        loadConfig(placementId)
        val maxCount = LocalStore.getLong("config_max", 0L)
        val config = configMax

        // Two gates in order: the overall config_max against the cached configMax, then the
        // placement's _max against its own remote max (default 1). Example: configMax 3,
        // config_max 2, placement max 1, _max 1 gives a sub_max block. No cooldown is checked
        // here.
        val canShow = if (maxCount < config) {
            val placementMax = getConfig("app_ad_control", placementId).getLong(if (isNewUser()) "max_new" else "max_old", 1)
            val currMax = LocalStore.getLong("${placementId}_max", 0L)
            if (currMax < placementMax) {
                true
            } else {
                if (!waterfallId.isNullOrEmpty()) {
                    // Tracking happens only when a waterfall id is present; the log line is
                    // written either way.
                    BlockTracker.track(waterfallId, "block", placementId, "sub_max")
                }
                Logger.log("sub_max block --- config:$placementMax, current: $currMax")
                false
            }
        } else {
            if (!waterfallId.isNullOrEmpty()) {
                BlockTracker.track(waterfallId, "block", placementId, "master_max")
            }
            Logger.log("master_max block --- config:$configMax, current: $maxCount")
            false
        }

        return canShow
    }

    // ================== 统一校验所有频控规则 ==================
    /**
     * 统一校验所有频控规则
     * @param placementId 广告位id
     * @param waterfallId 瀑布流链路 id
     * @return 是否满足所有校验条件
     */
    fun canShowPlacement(placementId: String, waterfallId: String?): Boolean {
        // 先获取一次当前时间，placement 级别的时间计算基于该时间戳
        val now = System.currentTimeMillis()
        // 本次检查设置全局时间戳
        lastCheckTime = now
        // 校验前加载最新配置（包含 placement 时间检查）
        loadConfig(placementId)

        // 如果 Master canShow 不可以展示，则直接返回 false
        if (!canShowMaster(placementId, waterfallId)) {
            // canShowMaster reads configMax and configCooldown, so it depends on loadConfig having
            // run just before it.
            return false
        }

        val isNew = isNewUser()

        // 读取运营配置
        val config = getConfig("app_ad_control", placementId)
        val maxKey = if (isNew) "max_new" else "max_old"
        val freKey = if (isNew) "fre_new" else "fre_old"
        val subCdKey = if (isNew) "cd_new" else "cd_old"

        // configCd defaults to 0 and configMax to 1; this local configMax shadows the object
        // field, so the cached overall cap plays no part below.
        val configCd = config.getLong(subCdKey)
        val configMax = config.getLong(maxKey, 1)
        val configFre = config.getLong(freKey)

        // 读取当前状态，使用统一的 now 来计算时间差
        val currMax = LocalStore.getLong("${placementId}_max", 0)
        val lastShow = LocalStore.getLong("${placementId}_cd", 0)
        // With no stored _fre, the configured fre is the fallback, which makes the frequency test
        // below pass at once.
        val currFre = LocalStore.getLong("${placementId}_fre", configFre)
        val pass = currMax < configMax
        if (pass) {
            // Sub Cooldown：placement 级别间隔控制
            if (configFre <= currFre) {
                return true
            }

            // configCd is in seconds and the timestamps in milliseconds. Example: configCd 30 and
            // a last show 20000 ms before now gives 20000 < 30000, so a sub_cd block; a stored _cd
            // of 0 passes.
            val passCd = now - lastShow >= configCd * 1000

            if (passCd) {
                return true
            } else {
                if (!waterfallId.isNullOrEmpty()) {
                    BlockTracker.track(waterfallId, "block", placementId, "sub_cd")
                }
                Logger.log("sub_cd block --- configCd:$configCd, lastShow:${TimeUtils.formatTime(lastShow)}")
            }
        } else {
            if (!waterfallId.isNullOrEmpty()) {
                BlockTracker.track(waterfallId, "block", placementId, "sub_max")
            }
            Logger.log("sub_max block --- config:$configMax, current: $currMax")
        }
        return false
    }

    // placement 的 _fre 自增 1（未记录时以配置的 fre 为初始值）
    fun incrementFrequency(placementId: String) {
        val isNew = isNewUser()
        val freKey = if (isNew) "fre_new" else "fre_old"
        val config = getConfig("app_ad_control", placementId)
        val configFre = config.getLong(freKey, 0)
        // Counting starts from the configured fre when nothing is stored. Example: fre 3 with no
        // record stores 4.
        val currentFre = LocalStore.getLong("${placementId}_fre", configFre)
        val newFre = currentFre + 1
        LocalStore.putLong("${placementId}_fre", newFre)
    }

    // 检查总展示次数是否达到配置上限
    fun isMoreThanMaxCount(): Boolean {
        // Refreshes configMax for the current user group first; the >= means reaching the cap
        // already counts as over.
        loadConfig()
        val showCount = getShowCount()
        Logger.log("isMoreThanMaxCount --- configMax: $configMax, showCount: $showCount")
        return showCount >= configMax
    }
    // ================== 判断是否为当前新用户 ==================
    fun isNewUser(): Boolean {
        val firstTime = LocalStore.getLong("CONFIG_FIRST_TIME", System.currentTimeMillis())
        // Compares the days since CONFIG_FIRST_TIME, which falls back to now when absent, with the
        // remote day value (default 1); with the default, the user counts as new only while
        // elapsedDays returns 0.
        return TimeUtils.elapsedDays(firstTime) < getConfig("app_ad_control", "is_new_duration").getInt("day", 1)
    }

    // ================== 判断当前点击率是否超出设置值 ==================
    /**
     * 判断当前广告点击率是否超出规定值
     * @return 达到了临界点返回 true，否则返回 false
     */
    fun isCtrExceeded(): Boolean {
        val config = getConfig("ad_ctr_control", "ad_ctr_control_value")
        val configClick = config.getInt("clicks")
        // A clicks value of 0, including the default when the key is missing, turns this check
        // off.
        if (configClick == 0) return false
        val configCtr = config.getDouble("ctr")

        val showCount = getShowCount()
        val clickCount = getClickCount()

        // Example: 5 clicks over 100 shows gives 0.05; with clicks 5 and ctr 0.05 configured, both
        // tests below pass and this returns true.
        val ctr = clickCount * 1f / showCount

        if (clickCount >= configClick && ctr >= configCtr) {
            Logger.log(
                "showCount: $showCount, clickCount: $clickCount, ctr: $ctr, configClick: $configClick, configCtr: $configCtr"
            )
            return true
        }
        return false
    }

    // 从本地获取 config_max 记录的总展示量，上次展示时间（config_cd）无效时返回 0
    fun getShowCount(): Long {
        val configMax = LocalStore.getLong("config_max")
        val configCd = LocalStore.getLong("config_cd")
        // The stored count is reported only when config_cd passes TimeUtils.isSet; otherwise 0 is
        // returned even if config_max holds a value.
        if (!TimeUtils.isSet(configCd)) {
            return 0L
        }
        return configMax
    }

    // ================== Master 频控校验 ==================
    fun canShowMaster(placementId: String?, waterfallId: String?): Boolean {
        // An absent config_cd falls back to now, while a stored 0, as written by
        // checkAndResetCooldown, passes the cooldown through the lastGlobalShow == 0L test.
        val lastGlobalShow = LocalStore.getLong("config_cd", System.currentTimeMillis())
        val globalMax = LocalStore.getLong("config_max", 0L)

        val now = System.currentTimeMillis()
        val config = configMax

        val canShow = if (globalMax < config) {
            // Global Cooldown：总间隔控制
            val cdPeriod = now - lastGlobalShow >= configCooldown * 1000 || lastGlobalShow == 0L

            if (cdPeriod) {
                true
            } else {
                if (!waterfallId.isNullOrEmpty()) {
                    BlockTracker.track(waterfallId, "block", placementId, "master_cd")
                }
                Logger.log("master_cd block --- configCd:$configCooldown, lastShow:${TimeUtils.formatTime(lastGlobalShow)}")
                false
            }
        } else {
            if (!waterfallId.isNullOrEmpty()) {
                BlockTracker.track(waterfallId, "block", placementId, "master_max")
            }
            Logger.log("master_max block --- config:$configMax, current: $globalMax")
            false
        }
        return canShow
    }

    // ================== 获取今日点击数（供外部读取） ==================
    fun getClickCount(): Int {
        val clickCount = LocalStore.getInt("today_click_count")
        val finalClickTime = LocalStore.getLong("final_click_time")
        // Like getShowCount, the stored count is returned only when its timestamp passes
        // TimeUtils.isSet.
        return if (TimeUtils.isSet(finalClickTime)) clickCount else 0
    }

    // ================== 记录点击（供外部调用） ==================
    fun addClickCount() {
        var clickCount = LocalStore.getInt("today_click_count")
        val finalClickTime = LocalStore.getLong("final_click_time")
        // When the last click time fails TimeUtils.isSet, the count restarts, so the first click
        // after that stores 1.
        if (!TimeUtils.isSet(finalClickTime)) {
            clickCount = 0
        }
        clickCount++
        val now = System.currentTimeMillis()
        Logger.log("addClickCount --- click count: $clickCount, time: ${TimeUtils.formatTime(now)}")
        LocalStore.putInt("today_click_count", clickCount)
        LocalStore.putLong("final_click_time", now)
    }

    // ================== 记录展示 ==================
    fun recordShow(placementId: String) {
        val now = System.currentTimeMillis()
        // Both timestamps get the same now, so the next master and placement cooldowns start
        // together.
        LocalStore.putLong("${placementId}_cd", now)
        LocalStore.putLong("config_cd", now)

        // 总展示次数 +1
        val currentShowCount = LocalStore.getLong("config_max", 0L) + 1
        LocalStore.putLong("config_max", currentShowCount)

        // placement_max +1
        val currentMax = LocalStore.getLong("${placementId}_max", 0L) + 1
        // _max counts this placement's shows; _fre is then reset to 0, so the frequency bypass in
        // canShowPlacement needs fresh incrementFrequency calls.
        LocalStore.putLong("${placementId}_max", currentMax)

        // placement_fre 置为 0
        LocalStore.putLong("${placementId}_fre", 0L)
    }

    // ================== 判断 placement 是否为默认广告位 ==================
    /**
     * 判断传入的 placement 是否是默认的广告位（远程配置字段 is_default）
     * @param placementId 广告位
     * @return 是否为默认广告位
     */
    fun isDefault(placementId: String): Boolean {
        // A missing is_default key reads as false through the ConfigReader default.
        return getConfig("app_ad_control", placementId).getBoolean("is_default")
    }

    // ================== 获取广告位填充顺序 ==================
    /**
     * 获取广告位日常填充顺序
     * @return 广告位填充顺序列表，配置为空时返回空列表
     */
    fun getFillOrder(): List<String> {
        val config = getConfig("ad_placement_control", "ad_default_fillorder")
        val order = config.getString("order")
        return if (order.isNotEmpty()) {
            // Example: "a, b" becomes ["a", "b"] after splitting on commas and trimming each part.
            order.split(",").map { it.trim() }
        } else {
            emptyList()
        }
    }

    // ================== 获取默认广告位 ID，当 fill_order 获取不到正常数据时使用 ==================
    /**
     * 获取默认广告位 placementId，当 fill_order 获取不到正常数据时使用
     * @return 默认的广告位 placementId
     */
    fun getDefaultPlacement(): String {
        val config = getConfig("ad_placement_control", "ad_default_placement")
        // Returns an empty string when the placement key is missing, through getString's default.
        return config.getString("placement")
    }
}
