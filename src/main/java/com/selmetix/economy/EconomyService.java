/*
 * Keeps player balances either through a Vault economy provider, reached by reflection, or in a
 * built-in YAML tree held in the plugin's cloud data store under 'balances'. The constructor loads
 * that tree and then probes for Vault once, and the vault flag it sets decides the path for every
 * later call. Reads that hit a reflection error fall back to the built-in balances, while failed
 * Vault withdrawals and deposits return false. Built-in writes persist the whole tree after each
 * change.
 */
package com.selmetix.economy;

import com.selmetix.SelmeTix;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * 经济服务：统一余额 API，兼容 Vault；未安装 Vault 时使用内置余额。
 */
public final class EconomyService {

    private final SelmeTix plugin;
    private YamlConfiguration yaml;
    private Object vaultEco;
    private boolean vault;

    public EconomyService(SelmeTix plugin) {
        this.plugin = plugin;
        // Without a cloud data store the tree is a fresh in-memory YamlConfiguration and persist()
        // does nothing, so built-in balances last only as long as this object.
        this.yaml = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().getYaml("balances")
                : new YamlConfiguration();
        hookVault();
    }

    private void persist() {
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("balances", yaml);
    }

    private void hookVault() {
        try {
            if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
                plugin.getLogger().info("Economy: Vault 未安装，使用内置余额。");
                return;
            }
            // Loading the Vault interface by name keeps this class usable when the Vault API is
            // absent; the resulting class-loading error is caught below as Throwable and leaves
            // built-in balances in use.
            Class<?> ecoClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager()
                    .getRegistration(ecoClass);
            if (rsp == null) {
                plugin.getLogger().info("Economy: 未找到经济插件，使用内置余额。");
                return;
            }
            vaultEco = rsp.getProvider();
            vault = vaultEco != null;
            if (vault) plugin.getLogger().info("Economy: 已对接 Vault。");
        } catch (Throwable t) {
            vault = false;
            plugin.getLogger().info("Economy: 使用内置余额（" + t.getMessage() + "）");
        }
    }

    public boolean usingVault() { return vault; }

    public boolean enabled() {
        return plugin.moduleActive("economy");
    }

    // ---------------- 余额 ----------------

    public double getBalance(Player player) {
        return getBalance((OfflinePlayer) player);
    }

    public double getBalance(OfflinePlayer player) {
        if (vault) {
            try {
                Method m = vaultEco.getClass().getMethod("getBalance", OfflinePlayer.class);
                Object v = m.invoke(vaultEco, player);
                // A result that is not a Number reads as 0.0; an exception instead falls through
                // to the built-in balance.
                return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
            } catch (Throwable ignored) {
            }
        }
        return internalGet(player.getUniqueId());
    }

    public boolean has(Player player, double amount) {
        return has((OfflinePlayer) player, amount);
    }

    public boolean has(OfflinePlayer player, double amount) {
        if (amount <= 0) return true;
        if (vault) {
            try {
                Method m = vaultEco.getClass().getMethod("has", OfflinePlayer.class, double.class);
                Object v = m.invoke(vaultEco, player, amount);
                return v instanceof Boolean && (Boolean) v;
            } catch (Throwable ignored) {
            }
        }
        // The 1e-9 tolerance lets a balance of 9.9999999999 cover a charge of 10.
        return internalGet(player.getUniqueId()) + 1e-9 >= amount;
    }

    public boolean withdraw(Player player, double amount) {
        return withdraw((OfflinePlayer) player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        if (amount <= 0) return true;
        // has() is checked first on both paths, so a refused check returns false before any Vault
        // call.
        if (!has(player, amount)) return false;
        if (vault) {
            try {
                Method m = vaultEco.getClass().getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
                Object resp = m.invoke(vaultEco, player, amount);
                // Success is read from the response object's transactionSuccess() method rather
                // than assumed from the call returning.
                Method ok = resp.getClass().getMethod("transactionSuccess");
                return Boolean.TRUE.equals(ok.invoke(resp));
            } catch (Throwable t) {
                return false;
            }
        }
        UUID id = player.getUniqueId();
        double bal = internalGet(id) - amount;
        if (bal < -1e-9) return false;
        // Tiny negative results within tolerance are clamped to zero: balance 10 minus
        // 10.0000000005 gives -5e-10, which is above -1e-9 and is stored as 0.
        internalSet(id, Math.max(0, bal));
        return true;
    }

    public boolean deposit(Player player, double amount) {
        return deposit((OfflinePlayer) player, amount);
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        if (amount <= 0) return true;
        if (vault) {
            try {
                Method m = vaultEco.getClass().getMethod("depositPlayer", OfflinePlayer.class, double.class);
                Object resp = m.invoke(vaultEco, player, amount);
                Method ok = resp.getClass().getMethod("transactionSuccess");
                return Boolean.TRUE.equals(ok.invoke(resp));
            } catch (Throwable t) {
                return false;
            }
        }
        UUID id = player.getUniqueId();
        internalSet(id, internalGet(id) + amount);
        return true;
    }

    /** 新玩家首次余额（仅内置经济）。 */
    public void ensureStarter(Player player) {
        if (vault || !enabled()) return;
        if (!plugin.getConfig().getBoolean("modules.economy.starter-enabled", true)) return;
        String key = "seen." + player.getUniqueId();
        // The seen flag is stored per UUID and is set even when the starter amount is zero or
        // negative, so each player gets the grant at most once. The amount is added to any
        // existing balance rather than replacing it, and one persist covers both writes.
        if (yaml.getBoolean(key, false)) return;
        double starter = plugin.getConfig().getDouble("modules.economy.starter-balance", 1000);
        yaml.set(key, true);
        if (starter > 0) yaml.set("balances." + player.getUniqueId(),
                yaml.getDouble("balances." + player.getUniqueId(), 0) + starter);
        persist();
    }

    public String format(double amount) {
        if (vault) {
            try {
                Method m = vaultEco.getClass().getMethod("format", double.class);
                Object v = m.invoke(vaultEco, amount);
                if (v != null) return v.toString();
            } catch (Throwable ignored) {
            }
        }
        // Without a Vault format, the unit comes from the economy currency name, then the
        // land-claim currency name, then 金币.
        String unit = plugin.getConfig().getString("modules.economy.currency-name", null);
        if (unit == null || unit.isBlank()) {
            unit = plugin.getConfig().getString("modules.landclaim.currency-name", "金币");
        }
        // Whole amounts print without decimals, so 300.0 becomes 300金币; others print with two
        // decimals under Locale.US, so 12.5 becomes 12.50金币.
        if (amount == (long) amount) return (long) amount + unit;
        return String.format(Locale.US, "%.2f%s", amount, unit);
    }

    // ---------------- 内置存储 ----------------

    private double internalGet(UUID id) {
        // Keys of the form balances.<uuid> nest each balance under a balances section, and players
        // with no entry read as 0.
        return yaml.getDouble("balances." + id, 0);
    }

    private void internalSet(UUID id, double amount) {
        yaml.set("balances." + id, amount);
        persist();
    }
}
