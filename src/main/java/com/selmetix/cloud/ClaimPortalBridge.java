/*
 * Pushes a JSON snapshot of every claim to the panel on a timer. A dirty flag, set at construction
 * and by requestSyncSoon, gates a 600-tick timer (30 seconds at 20 ticks a second). tick builds
 * the body on the main thread, clears the flag and hands the POST to an async task; that task sets
 * the flag again on any refusal or exception, so the next tick retries. Nothing runs until start;
 * a second start replaces the timer.
 */
package com.selmetix.cloud;

import com.selmetix.SelmeTix;
import com.selmetix.claim.Claim;
import com.selmetix.claim.ClaimManager;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * 领地同步到网页玩家中心：ClaimManager 保存后标记待同步，每 30 秒最多推送一次
 * （POST {@code /claim_portal_sync.php}，经 CloudClient 签名、需授权）。
 * 面板拒绝或不可达时仅记 fine 日志并保留待同步标记；本地领地数据不受影响。
 */
public final class ClaimPortalBridge {

    private static final long PERIOD_TICKS = 600L;

    private final SelmeTix plugin;
    /**
     * Starts true, so the first tick after start sends the full list.
     */
    private volatile boolean dirty = true;
    private BukkitTask task;

    public ClaimPortalBridge(SelmeTix plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stopping first means repeated start calls never leave two timers running.
        stop();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, PERIOD_TICKS, PERIOD_TICKS);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void requestSyncSoon() {
        dirty = true;
    }

    /** Main thread: the claim list is read here, and only the POST runs async. */
    private void tick() {
        CloudClient cloud = plugin.getCloudClient();
        ClaimManager claims = plugin.getClaimManager();
        // While the cloud is missing or disabled the flag stays set, so a sync goes out on the
        // first tick after it becomes available.
        if (!dirty || cloud == null || !cloud.enabled() || claims == null) return;
        // Cleared before the body is built, so a requestSyncSoon during the async POST sets it
        // again and is not lost.
        dirty = false;
        StringBuilder sb = new StringBuilder("{\"claims\":[");
        boolean first = true;
        for (Claim c : claims.all()) {
            if (!first) sb.append(',');
            first = false;
            // Only the owner name and world name are escaped; UUIDs, ints and enum names cannot
            // contain quotes or backslashes.
            sb.append("{\"id\":").append(c.getId())
                    .append(",\"owner\":\"").append(c.getOwner())
                    .append("\",\"owner_name\":\"").append(esc(c.ownerName()))
                    .append("\",\"world\":\"").append(esc(c.getWorldName()))
                    .append("\",\"min_x\":").append(c.getMinX()).append(",\"min_z\":").append(c.getMinZ())
                    .append(",\"max_x\":").append(c.getMaxX()).append(",\"max_z\":").append(c.getMaxZ())
                    .append(",\"trusts\":{");
            boolean ft = true;
            for (Map.Entry<UUID, ?> e : c.getTrusts().entrySet()) {
                if (!ft) sb.append(',');
                ft = false;
                sb.append('"').append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
            }
            sb.append("}}");
        }
        String body = sb.append("]}").toString();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String resp = cloud.postRawReturn("/claim_portal_sync.php", body);
                // Success is detected by substring; any other response, null included, counts as a
                // refusal.
                if (resp != null && resp.contains("\"ok\":true")) return;
                plugin.getLogger().fine("[Portal] claim sync refused: " + resp);
            } catch (Exception e) {
                plugin.getLogger().fine("[Portal] claim sync failed: " + e.getMessage());
            }
            // Reached only after a refusal or an exception, so the next tick sends again.
            dirty = true;
        });
    }

    private static String esc(String s) {
        // Backslashes are doubled before quotes are escaped; in the other order, the '\' added
        // before a quote would be doubled too, so a"b would become a\\"b rather than a\"b.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
