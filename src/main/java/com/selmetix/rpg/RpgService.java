/*
 * Keeps each player's RPG progress (level, XP, skill and job levels, stats, class, mana) in an
 * in-memory map keyed by UUID and turns it into gameplay numbers and effects. The constructor
 * loads every profile from the cloud data store's "rpg" YAML, then schedules two repeating tasks:
 * a once-a-second mana regeneration tick and a once-a-minute save. The XP methods add to a
 * profile, level it up against power curves and re-apply health and speed. Combat code elsewhere
 * can read the damage, archery, defense, crit and drop multipliers; castAbility spends mana and
 * starts a per-class cooldown. Every change sets the profile's dirty flag, and saveAll writes the
 * whole map back and clears those flags.
 */
package com.selmetix.rpg;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class RpgService {

    private final SelmeTix plugin;
    /**
     * One profile per player UUID, filled by load() and by profile() on first access. Everything
     * in this map is written on each save, including players who never got a stored entry.
     */
    private final Map<UUID, RpgProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Bukkit task ids; they stay -1 until the constructor schedules the tasks, and shutdown()
     * cancels a task only when its id is not negative.
     */
    private int saveTask = -1;
    private int tickTask = -1;

    public RpgService(SelmeTix plugin) {
        this.plugin = plugin;
        // Profiles are loaded before the tasks are scheduled, so the first mana tick and the first
        // save already see stored data.
        load();
        // 1200 ticks is about 60 seconds at 20 ticks per second; mana regeneration runs about once
        // per second.
        saveTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::saveDirty, 1200L, 1200L);
        tickTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::tickMana, 20L, 20L);
    }

    public void shutdown() {
        if (saveTask >= 0) Bukkit.getScheduler().cancelTask(saveTask);
        if (tickTask >= 0) Bukkit.getScheduler().cancelTask(tickTask);
        // The final save runs after both tasks are cancelled, so a scheduled save cannot run again
        // after it.
        saveAll();
    }

    public boolean enabled() {
        return plugin.moduleActive("rpg");
    }

    public int maxLevel() {
        // The configured value is floored at 10, so a config of 0 or 5 still allows level 10.
        return Math.max(10, plugin.getConfig().getInt("modules.rpg.max-level", 100));
    }

    public int maxSkillLevel() {
        return Math.max(10, plugin.getConfig().getInt("modules.rpg.max-skill-level", 100));
    }

    public double xpCurve() {
        // The curve exponent never drops below 1.2, so the XP needed always grows faster than
        // linearly.
        return Math.max(1.2, plugin.getConfig().getDouble("modules.rpg.xp-curve", 1.35));
    }

    /**
     * XP needed to leave a level. With the default curve 1.35, level 1 needs 100 and level 2 needs
     * 100 × 2^1.35 ≈ 254.9.
     */
    public double xpForLevel(int level) {
        return 100.0 * Math.pow(level, xpCurve());
    }

    /**
     * Skill curve with a fixed exponent: level 1 needs 60 XP and level 2 needs about 145.7.
     */
    public double skillXpForLevel(int level) {
        return 60.0 * Math.pow(level, 1.28);
    }

    /**
     * Job curve: level 1 needs 80 XP and level 2 needs about 190.3.
     */
    public double jobXpForLevel(int level) {
        return 80.0 * Math.pow(level, 1.25);
    }

    public RpgProfile profile(UUID id) {
        // A missing profile is created and stored, so lookups never return null. A fresh profile
        // also ends up in later saves.
        return profiles.computeIfAbsent(id, RpgProfile::new);
    }

    public RpgProfile profile(Player p) {
        return profile(p.getUniqueId());
    }

    /**
     * Runs about once per second. It recomputes max mana first, so stat or class changes cap mana
     * before regeneration is added.
     */
    private void tickMana() {
        if (!enabled()) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            RpgProfile pr = profile(p);
            refreshMaxMana(pr);
            if (pr.mana < pr.maxMana) {
                // Example: intellect 10 and alchemy level 5 give 1 + 1.2 + 0.1 = 2.3 mana per
                // tick, capped at max mana.
                double regen = 1.0 + pr.intellect * 0.12 + pr.skillLevel(RpgSkillType.ALCHEMY) * 0.02;
                pr.mana = Math.min(pr.maxMana, pr.mana + regen);
            }
        }
    }

    public void refreshMaxMana(RpgProfile pr) {
        // Example: intellect 10, level 20 and enchanting level 3 give 50 + 50 + 10 + 3 = 113. A
        // mage or necromancer gets 138.
        pr.maxMana = 50 + pr.intellect * 5 + pr.level * 0.5 + pr.skillLevel(RpgSkillType.ENCHANTING);
        if ("mage".equals(pr.heroClass) || "necromancer".equals(pr.heroClass)) pr.maxMana += 25;
        // Lowering the cap also trims current mana, so mana never stays above max after stats
        // change.
        if (pr.mana > pr.maxMana) pr.mana = pr.maxMana;
    }

    public boolean addXp(Player p, double amount, String reason) {
        // Event double XP and the config multiplier are applied before the max-level check. XP
        // offered at max level is dropped and never banked.
        if (!enabled() || amount <= 0) return false;
        if (plugin.moduleActive("eventboost") && plugin.getConfig().getBoolean("modules.eventboost.double-xp", false)) {
            amount *= 2.0;
        }
        amount *= plugin.getConfig().getDouble("modules.rpg.xp-multiplier", 1.0);
        RpgProfile pr = profile(p);
        if (pr.level >= maxLevel()) return false;
        pr.xp += amount;
        pr.dirty = true;
        boolean leveled = false;
        // The loop lets a large gain cross several levels. Example: level 1 with 0 XP gains 300,
        // pays 100 to reach level 2 with 200 left, and stops because level 2 needs about 254.9.
        while (pr.level < maxLevel() && pr.xp >= xpForLevel(pr.level)) {
            pr.xp -= xpForLevel(pr.level);
            pr.level++;
            pr.skillPoints += plugin.getConfig().getInt("modules.rpg.points-per-level", 2);
            leveled = true;
            // The reward uses the new level: reaching level 2 pays 10 + 4 = 14 coins, deposited
            // only when an economy service exists.
            double money = 10 + pr.level * 2;
            if (plugin.getEconomyService() != null) plugin.getEconomyService().deposit(p, money);
            MessageUtil.send(p, "&6[RPG] &a升级！当前 &eLv." + pr.level + " &a· 技能点 &e" + pr.skillPoints + " &a· 奖励 &e" + (int) money + " 金币");
            Bukkit.broadcastMessage(MessageUtil.color("&6[RPG] &f" + p.getName() + " &7升到 &eLv." + pr.level));
        }
        // Attributes are re-applied even without a level-up, because level feeds into max health.
        applyAttributes(p);
        // The action-bar progress line is shown only when no level-up message was sent this call.
        if (!leveled && plugin.getConfig().getBoolean("modules.rpg.actionbar-xp", true)) {
            VersionSafeActionbar.send(p, MessageUtil.color("&7+" + format(amount) + " XP" + (reason == null || reason.isBlank() ? "" : " &8(" + reason + ")") + " &7· Lv." + pr.level + " &8" + (int) pr.xp + "/" + (int) xpForLevel(pr.level) + " &b魔力 " + (int) pr.mana + "/" + (int) pr.maxMana));
        }
        return leveled;
    }

    public boolean addSkillXp(Player p, RpgSkillType type, double amount) {
        if (!enabled() || amount <= 0 || type == null) return false;
        // Skill XP uses the general multiplier but not the event double-XP bonus.
        amount *= plugin.getConfig().getDouble("modules.rpg.xp-multiplier", 1.0);
        RpgProfile pr = profile(p);
        int lv = pr.skillLevel(type);
        int max = maxSkillLevel();
        if (lv >= max) return false;
        double xp = pr.skillXpOf(type) + amount;
        boolean leveled = false;
        // Same carry-over loop as addXp. Example: level 1 with 50 XP gaining 20 reaches 70 ≥ 60,
        // becomes level 2 with 10 XP left.
        while (lv < max && xp >= skillXpForLevel(lv)) {
            xp -= skillXpForLevel(lv);
            lv++;
            leveled = true;
            MessageUtil.send(p, "&6[技能] &a" + type.label + " 升到 &eLv." + lv);
        }
        // Level and leftover XP are written back on every call, including calls that do not level
        // up.
        pr.skillLevels.put(type, lv);
        pr.skillXp.put(type, xp);
        pr.dirty = true;
        // Skill levels for defense and agility feed health and speed, so attributes are refreshed
        // only when a level changed.
        if (leveled) applyAttributes(p);
        return leveled;
    }

    public void addJobXp(Player p, double amount) {
        if (!enabled() || amount <= 0) return;
        RpgProfile pr = profile(p);
        // Job XP is ignored until the player has picked a job, and it has no multiplier applied.
        if (pr.job == null || pr.job.isBlank()) return;
        int maxJob = plugin.getConfig().getInt("modules.rpg.max-job-level", 50);
        if (pr.jobLevel >= maxJob) return;
        pr.jobXp += amount;
        pr.dirty = true;
        while (pr.jobLevel < maxJob && pr.jobXp >= jobXpForLevel(pr.jobLevel)) {
            pr.jobXp -= jobXpForLevel(pr.jobLevel);
            pr.jobLevel++;
            MessageUtil.send(p, "&6[职业] &a" + pr.jobLabel() + " 升到 &eLv." + pr.jobLevel);
        }
        // Pay uses the raw amount and the level after any level-ups. Example: 10 XP at job level 5
        // with the default 0.4 rate pays 10 × 0.4 × 1.15 = 4.6.
        double pay = amount * plugin.getConfig().getDouble("modules.rpg.job-pay-per-xp", 0.4) * (1.0 + pr.jobLevel * 0.03);
        if (plugin.getEconomyService() != null && pay > 0) plugin.getEconomyService().deposit(p, pay);
        if (plugin.getConfig().getBoolean("modules.rpg.actionbar-xp", true)) {
            VersionSafeActionbar.send(p, MessageUtil.color("&e+" + format(amount) + " 职业XP &7· " + pr.jobLabel() + " Lv." + pr.jobLevel));
        }
    }

    public boolean setClass(Player p, String cls) {
        String c = normalizeHero(cls);
        if (!isHeroClass(c)) return false;
        RpgProfile pr = profile(p);
        // A class can be chosen once. Changing it needs either the allow-class-reset option or the
        // selmetix.admin permission.
        if (!pr.heroClass.isBlank() && !plugin.getConfig().getBoolean("modules.rpg.allow-class-reset", false) && !p.hasPermission("selmetix.admin")) {
            MessageUtil.send(p, "&c你已经选择过战斗职业。管理员可开启重置。");
            return false;
        }
        pr.heroClass = c;
        pr.dirty = true;
        // Class bonuses change health, speed and max mana, so attributes are applied right after
        // the class is stored.
        applyAttributes(p);
        MessageUtil.send(p, "&a已转职为 &e" + pr.heroLabel());
        MessageUtil.send(p, "&7主动技：潜行左键或 &e/rpg cast");
        return true;
    }

    public boolean setJob(Player p, String job) {
        String j = normalizeJob(job);
        if (!isJob(j)) return false;
        RpgProfile pr = profile(p);
        // Picking the job the player already has keeps its level and XP. Only a real change resets
        // progress to level 1 with 0 XP.
        if (!pr.job.equals(j)) {
            pr.job = j;
            pr.jobLevel = 1;
            pr.jobXp = 0;
            pr.dirty = true;
        }
        MessageUtil.send(p, "&a已选择生活职业：&e" + pr.jobLabel());
        // The confirmation and the admin-social update happen on every successful call, even when
        // the job did not change.
        if (plugin.getAdminSocial() != null) plugin.getAdminSocial().setJob(p, j);
        return true;
    }

    public boolean spendPoint(Player p, String stat, int points) {
        if (points < 1) return false;
        RpgProfile pr = profile(p);
        if (pr.skillPoints < points) {
            MessageUtil.send(p, "&c属性点不足（剩余 " + pr.skillPoints + "）");
            return false;
        }
        // Stat names are matched case-insensitively with Locale.ROOT. Short, long and Chinese
        // aliases map to the same stat.
        String s = stat.toLowerCase(Locale.ROOT);
        switch (s) {
            case "str", "strength", "力量" -> pr.strength += points;
            case "agi", "agility", "敏捷" -> pr.agility += points;
            case "vit", "vitality", "体质" -> pr.vitality += points;
            case "int", "intellect", "智力" -> pr.intellect += points;
            default -> {
                MessageUtil.send(p, "&c属性：str / agi / vit / int");
                return false;
            }
        }
        // Points are deducted only after a valid stat has been raised; an unknown stat returns
        // early with nothing spent.
        pr.skillPoints -= points;
        pr.dirty = true;
        applyAttributes(p);
        MessageUtil.send(p, "&a已加点 &e" + s + " +" + points + " &7（剩余 " + pr.skillPoints + "）");
        return true;
    }

    public void applyAttributes(Player p) {
        if (!enabled() || !p.isOnline()) return;
        RpgProfile pr = profile(p);
        refreshMaxMana(pr);
        // Example: vitality 20, level 30 and defense level 10 give 20 + 10 + 6 + 1.5 = 37.5.
        // Warrior or paladin adds 4, giving 41.5.
        double baseHp = 20.0 + pr.vitality * 0.5 + pr.level * 0.2 + pr.skillLevel(RpgSkillType.DEFENSE) * 0.15;
        if ("warrior".equals(pr.heroClass) || "paladin".equals(pr.heroClass)) baseHp += 4.0;
        // Both attribute spellings are tried so the same code finds max health under either enum
        // name.
        Attribute maxHealthAttr = resolveAttr("GENERIC_MAX_HEALTH", "MAX_HEALTH");
        if (maxHealthAttr != null) {
            AttributeInstance maxHealth = p.getAttribute(maxHealthAttr);
            if (maxHealth != null) {
                // Max health is kept between 20 and 60. Current health is cut down so it never
                // stays above the new maximum.
                double clamped = Math.min(60.0, Math.max(20.0, baseHp));
                maxHealth.setBaseValue(clamped);
                if (p.getHealth() > clamped) p.setHealth(clamped);
            }
        }
        Attribute speedAttr = resolveAttr("GENERIC_MOVEMENT_SPEED", "MOVEMENT_SPEED");
        if (speedAttr != null) {
            AttributeInstance speed = p.getAttribute(speedAttr);
            if (speed != null) {
                // Example: agility stat 20 and agility skill level 10 give 0.1 + 0.03 + 0.004 =
                // 0.134. Only an upper cap of 0.22 is applied.
                double base = 0.1 + pr.agility * 0.0015 + pr.skillLevel(RpgSkillType.AGILITY) * 0.0004;
                if ("assassin".equals(pr.heroClass) || "archer".equals(pr.heroClass)) base += 0.005;
                speed.setBaseValue(Math.min(0.22, base));
            }
        }
    }

    /**
     * Tries each name in order and returns the first constant Attribute.valueOf accepts, or null
     * when none is known. Callers then skip that attribute.
     */
    private static Attribute resolveAttr(String... names) {
        for (String name : names) {
            try {
                return Attribute.valueOf(name);
            } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    public double damageMultiplier(Player p) {
        if (!enabled()) return 1.0;
        RpgProfile pr = profile(p);
        // Example: strength 10, level 20 and fighting level 5 give 1 + 0.15 + 0.08 + 0.02 = 1.25.
        // A mage with intellect 10 reaches 1.25 + 0.03 + 0.1 = 1.38.
        double m = 1.0 + pr.strength * 0.015 + pr.level * 0.004 + pr.skillLevel(RpgSkillType.FIGHTING) * 0.004;
        return switch (pr.heroClass) {
            case "warrior" -> m + 0.08;
            case "assassin" -> m + 0.05;
            case "archer" -> m + 0.04;
            case "mage", "necromancer" -> m + 0.03 + pr.intellect * 0.01;
            case "paladin" -> m + 0.06;
            default -> m;
        };
    }

    public double archeryMultiplier(Player p) {
        if (!enabled()) return 1.0;
        RpgProfile pr = profile(p);
        // Example: archery level 10 and agility 10 give 1.13; the archer bonus raises it to 1.25.
        double m = 1.0 + pr.skillLevel(RpgSkillType.ARCHERY) * 0.008 + pr.agility * 0.005;
        if ("archer".equals(pr.heroClass)) m += 0.12;
        // The power shot from castArcher is used up here: the first call after casting doubles the
        // multiplier and clears the flag. Each call should match one real shot.
        if (pr.powerShot) {
            m *= 2.0;
            pr.powerShot = false;
        }
        return m;
    }

    public double defenseFactor(Player p) {
        if (!enabled()) return 1.0;
        RpgProfile pr = profile(p);
        // Returns the share of damage kept. Example: defense level 20 and vitality 10 give a 0.11
        // reduction, so 0.89, or 0.84 for a paladin or warrior.
        double reduce = pr.skillLevel(RpgSkillType.DEFENSE) * 0.004 + pr.vitality * 0.003;
        if ("paladin".equals(pr.heroClass) || "warrior".equals(pr.heroClass)) reduce += 0.05;
        // The floor of 0.55 limits the reduction to 45%.
        return Math.max(0.55, 1.0 - reduce);
    }

    public double doubleDropChance(Player p, RpgSkillType skill) {
        if (!enabled()) return 0;
        int lv = profile(p).skillLevel(skill);
        // 0.25% per skill level, reaching the 25% cap at level 100.
        return Math.min(0.25, lv * 0.0025);
    }

    public double critChance(Player p) {
        if (!enabled()) return 0;
        RpgProfile pr = profile(p);
        // Example: fighting level 10 and agility 10 give 0.05; an assassin gets 0.13. The result
        // is capped at 0.35.
        double c = pr.skillLevel(RpgSkillType.FIGHTING) * 0.002 + pr.agility * 0.003;
        if ("assassin".equals(pr.heroClass)) c += 0.08;
        return Math.min(0.35, c);
    }

    public boolean castAbility(Player p) {
        if (!enabled()) return false;
        RpgProfile pr = profile(p);
        if (pr.heroClass == null || pr.heroClass.isBlank()) {
            MessageUtil.send(p, "&c请先转职：&e/rpg class <职业>");
            return false;
        }
        long now = System.currentTimeMillis();
        if (now < pr.abilityReadyAt) {
            // Remaining seconds are rounded up, so 1500 ms left shows as (1500 + 999) / 1000 = 2
            // s.
            long sec = (pr.abilityReadyAt - now + 999) / 1000L;
            MessageUtil.send(p, "&c技能冷却中（" + sec + "s）");
            return false;
        }
        return switch (pr.heroClass) {
            case "warrior" -> castWarrior(p, pr);
            case "mage" -> castMage(p, pr);
            case "archer" -> castArcher(p, pr);
            case "assassin" -> castAssassin(p, pr);
            case "paladin" -> castPaladin(p, pr);
            case "necromancer" -> castNecro(p, pr);
            default -> {
                MessageUtil.send(p, "&c该职业暂无主动技。");
                yield false;
            }
        };
    }

    /**
     * Refreshes max mana first so the check uses current stats. Each cast calls this before
     * setting its cooldown, so a failed cast starts no cooldown.
     */
    private boolean spendMana(Player p, RpgProfile pr, double cost) {
        refreshMaxMana(pr);
        if (pr.mana < cost) {
            MessageUtil.send(p, "&c魔力不足（需要 " + (int) cost + "，当前 " + (int) pr.mana + "）");
            return false;
        }
        pr.mana -= cost;
        pr.dirty = true;
        return true;
    }

    private boolean castWarrior(Player p, RpgProfile pr) {
        if (!spendMana(p, pr, 20)) return false;
        pr.abilityReadyAt = System.currentTimeMillis() + 30_000L;
        applyEffect(p, "SPEED", 160, 1);
        // Old and new names for the same effect are both tried; applyEffect skips a name the
        // server does not know.
        applyEffect(p, "INCREASE_DAMAGE", 160, 0);
        applyEffect(p, "STRENGTH", 160, 0);
        MessageUtil.send(p, "&6[战吼] &a力量爆发！");
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.4f, 1.6f);
        return true;
    }

    private boolean castMage(Player p, RpgProfile pr) {
        if (!spendMana(p, pr, 25)) return false;
        pr.abilityReadyAt = System.currentTimeMillis() + 15_000L;
        Location eye = p.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        int hits = 0;
        // The search box is centred 4 blocks ahead along the look direction and reaches 3.5 blocks
        // sideways and 3 vertically. The direction is cloned here so the later multiply(2) places
        // particles 2 blocks ahead.
        for (Entity e : p.getWorld().getNearbyEntities(eye.clone().add(dir.clone().multiply(4)), 3.5, 3.0, 3.5)) {
            if (e.equals(p)) continue;
            // Only non-player living entities are hit, so players are never damaged by this spell.
            if (e instanceof LivingEntity living && !(e instanceof Player)) {
                // Example: intellect 10 and enchanting level 5 deal 6 + 4 + 0.5 = 10.5 damage and
                // set 60 fire ticks.
                living.damage(6.0 + pr.intellect * 0.4 + pr.skillLevel(RpgSkillType.ENCHANTING) * 0.1, p);
                living.setFireTicks(40 + pr.intellect * 2);
                hits++;
            }
        }
        MessageUtil.send(p, "&b[奥术爆发] &a命中 &e" + hits + " &a个目标");
        p.getWorld().spawnParticle(Particle.FLAME, eye.clone().add(dir.multiply(2)), 40, 0.6, 0.6, 0.6, 0.02);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.8f, 1.2f);
        return true;
    }

    private boolean castArcher(Player p, RpgProfile pr) {
        if (!spendMana(p, pr, 15)) return false;
        pr.abilityReadyAt = System.currentTimeMillis() + 20_000L;
        // The flag stays set until archeryMultiplier next runs for this player.
        pr.powerShot = true;
        MessageUtil.send(p, "&a[强弓] &e下一箭伤害翻倍！");
        p.getWorld().playSound(p.getLocation(), Sound.ITEM_CROSSBOW_LOADING_END, 1.0f, 1.3f);
        return true;
    }

    private boolean castAssassin(Player p, RpgProfile pr) {
        if (!spendMana(p, pr, 30)) return false;
        pr.abilityReadyAt = System.currentTimeMillis() + 45_000L;
        applyEffect(p, "INVISIBILITY", 120, 0);
        applyEffect(p, "SPEED", 120, 1);
        MessageUtil.send(p, "&8[隐匿] &7消失于阴影中…");
        return true;
    }

    private boolean castPaladin(Player p, RpgProfile pr) {
        if (!spendMana(p, pr, 28)) return false;
        pr.abilityReadyAt = System.currentTimeMillis() + 35_000L;
        // Example: vitality 10 and defense level 10 heal 4 + 3 + 1 = 8.
        double heal = 4.0 + pr.vitality * 0.3 + pr.skillLevel(RpgSkillType.DEFENSE) * 0.1;
        Attribute attr = resolveAttr("GENERIC_MAX_HEALTH", "MAX_HEALTH");
        if (attr != null) {
            AttributeInstance ai = p.getAttribute(attr);
            // The heal is capped at the attribute's current value, so health never exceeds the
            // player's maximum.
            if (ai != null) p.setHealth(Math.min(ai.getValue(), p.getHealth() + heal));
        }
        try {
            applyEffect(p, "ABSORPTION", 200, 0);
            applyEffect(p, "DAMAGE_RESISTANCE", 160, 0);
            applyEffect(p, "RESISTANCE", 160, 0);
        } catch (Throwable ignored) {}
        MessageUtil.send(p, "&e[圣光] &a恢复 &e" + String.format(Locale.ROOT, "%.1f", heal) + " &a生命");
        p.getWorld().spawnParticle(Particle.END_ROD, p.getLocation().add(0, 1.0, 0), 25, 0.5, 0.8, 0.5, 0.02);
        return true;
    }

    private boolean castNecro(Player p, RpgProfile pr) {
        if (!spendMana(p, pr, 30)) return false;
        pr.abilityReadyAt = System.currentTimeMillis() + 40_000L;
        // Hits every non-player living entity within 5 blocks horizontally and 4 vertically of the
        // player.
        for (Entity e : p.getNearbyEntities(5, 4, 5)) {
            if (e instanceof LivingEntity living && !(e instanceof Player)) {
                living.damage(4.0 + pr.intellect * 0.35, p);
                applyEffect(living, "WITHER", 80, 0);
            }
        }
        MessageUtil.send(p, "&5[凋零咒] &a释放死灵之力");
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.5f, 1.4f);
        return true;
    }

    /**
     * Looks up the effect by name and returns quietly when the name is unknown. Any error while
     * applying is swallowed, so one missing effect never stops the rest of a cast.
     */
    private static void applyEffect(LivingEntity ent, String name, int ticks, int amp) {
        try {
            PotionEffectType type = PotionEffectType.getByName(name);
            if (type == null) return;
            // The two flags turn off the ambient style and keep particles visible.
            ent.addPotionEffect(new PotionEffect(type, ticks, amp, false, true));
        } catch (Throwable ignored) {}
    }

    public void showStats(Player p) {
        RpgProfile pr = profile(p);
        refreshMaxMana(pr);
        MessageUtil.send(p, "&6===== RPG 状态 =====");
        MessageUtil.send(p, "&e等级 &fLv." + pr.level + " &7(" + (int) pr.xp + "/" + (int) xpForLevel(pr.level) + " XP)");
        MessageUtil.send(p, "&e职业 &f" + pr.heroLabel() + " &7· 生活 &f" + pr.jobLabel() + " Lv." + pr.jobLevel);
        MessageUtil.send(p, "&e力量 &f" + pr.strength + " &e敏捷 &f" + pr.agility + " &e体质 &f" + pr.vitality + " &e智力 &f" + pr.intellect + " &7· 点 &e" + pr.skillPoints);
        // The multiplier is shown as a whole-number bonus, so 1.25 appears as "+25%".
        MessageUtil.send(p, "&b魔力 &f" + (int) pr.mana + "/" + (int) pr.maxMana + " &7· 伤害约 &f+" + String.format(Locale.ROOT, "%.0f%%", (damageMultiplier(p) - 1) * 100));
        MessageUtil.send(p, "&7/rpg menu &8技能面板 · &7/rpg cast &8主动技 · &7/rpg skills &8技能等级");
    }

    public void showSkills(Player p) {
        RpgProfile pr = profile(p);
        MessageUtil.send(p, "&6===== 技能等级 =====");
        for (RpgSkillType t : RpgSkillType.values()) {
            int lv = pr.skillLevel(t);
            MessageUtil.send(p, "&e" + t.label + " &fLv." + lv + " &7(" + (int) pr.skillXpOf(t) + "/" + (int) skillXpForLevel(lv) + ")");
        }
    }

    public List<RpgProfile> topLevels(int limit) {
        List<RpgProfile> list = new ArrayList<>(profiles.values());
        // Sorts by level, highest first. Ties go to the higher XP, using negated XP in an
        // ascending comparison.
        list.sort(Comparator.comparingInt((RpgProfile a) -> a.level).reversed().thenComparingDouble(a -> -a.xp));
        // Only profiles held in memory are ranked. When trimming, the result is a subList view of
        // the sorted copy.
        return list.size() > limit ? list.subList(0, limit) : list;
    }

    public static boolean isHeroClass(String c) {
        // Input is normalized first, so Chinese aliases and any letter case are accepted.
        return switch (normalizeHero(c)) {
            case "warrior", "mage", "archer", "assassin", "paladin", "necromancer" -> true;
            default -> false;
        };
    }

    public static String normalizeHero(String c) {
        return switch (c.toLowerCase(Locale.ROOT)) {
            case "战士", "warrior" -> "warrior";
            case "法师", "mage" -> "mage";
            case "射手", "archer" -> "archer";
            case "刺客", "assassin" -> "assassin";
            case "圣骑", "圣骑士", "paladin" -> "paladin";
            case "死灵", "死灵法师", "necromancer", "necro" -> "necromancer";
            // Unrecognized names come back lower-cased but unchanged, so isHeroClass rejects them.
            default -> c.toLowerCase(Locale.ROOT);
        };
    }

    public static boolean isJob(String j) {
        return switch (normalizeJob(j)) {
            case "miner", "lumber", "farmer", "hunter", "fisher", "digger", "builder", "smith", "enchanter", "brewer" -> true;
            default -> false;
        };
    }

    public static String normalizeJob(String j) {
        return switch (j.toLowerCase(Locale.ROOT)) {
            case "矿工", "miner" -> "miner";
            case "伐木", "伐木工", "lumber", "lumberjack" -> "lumber";
            case "农夫", "farmer" -> "farmer";
            case "猎人", "hunter" -> "hunter";
            case "渔夫", "fisher", "fisherman" -> "fisher";
            case "掘土", "掘土工", "digger" -> "digger";
            case "建筑", "建筑师", "builder" -> "builder";
            case "铁匠", "smith", "blacksmith" -> "smith";
            case "附魔师", "enchanter" -> "enchanter";
            case "炼金师", "brewer", "alchemist" -> "brewer";
            // Unknown jobs pass through lower-cased, and isJob then rejects them.
            default -> j.toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Amounts of 10 or more are rounded to whole numbers, such as 12.6 becoming "13". Smaller
     * amounts keep one decimal, such as 3.14 becoming "3.1".
     */
    private static String format(double v) {
        if (v >= 10) return String.valueOf((int) Math.round(v));
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private void load() {
        // Without a cloud data store an empty configuration is used, so no profiles are loaded.
        YamlConfiguration y = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().getYaml("rpg") : new YamlConfiguration();
        ConfigurationSection players = y.getConfigurationSection("players");
        if (players == null) return;
        for (String key : players.getKeys(false)) {
            try {
                // Keys must be UUID strings. Any entry whose key or values throw is skipped, so
                // one bad record does not stop the others.
                UUID id = UUID.fromString(key);
                String path = "players." + key + ".";
                RpgProfile pr = new RpgProfile(id);
                // Level and job level are floored at 1 and points at 0. The other stats are taken
                // as stored.
                pr.level = Math.max(1, y.getInt(path + "level", 1));
                pr.xp = y.getDouble(path + "xp", 0);
                pr.skillPoints = Math.max(0, y.getInt(path + "points", 0));
                pr.strength = y.getInt(path + "str", 0);
                pr.agility = y.getInt(path + "agi", 0);
                pr.vitality = y.getInt(path + "vit", 0);
                pr.intellect = y.getInt(path + "intel", 0);
                pr.heroClass = y.getString(path + "class", "");
                pr.job = y.getString(path + "job", "");
                pr.jobLevel = Math.max(1, y.getInt(path + "jobLevel", 1));
                pr.jobXp = y.getDouble(path + "jobXp", 0);
                // Only current mana is stored; max mana is derived later by refreshMaxMana.
                pr.mana = y.getDouble(path + "mana", 50);
                ConfigurationSection skills = y.getConfigurationSection(path + "skills");
                if (skills != null) {
                    for (String sk : skills.getKeys(false)) {
                        RpgSkillType t = RpgSkillType.from(sk);
                        // Skill keys that RpgSkillType.from does not resolve are skipped.
                        if (t == null) continue;
                        pr.skillLevels.put(t, Math.max(1, skills.getInt(sk + ".lv", 1)));
                        pr.skillXp.put(t, skills.getDouble(sk + ".xp", 0));
                    }
                }
                profiles.put(id, pr);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs about once a minute. A single dirty profile triggers a full saveAll, which clears every
     * dirty flag.
     */
    private void saveDirty() {
        for (RpgProfile pr : profiles.values()) {
            if (pr.dirty) {
                saveAll();
                return;
            }
        }
    }

    public void saveAll() {
        // A fresh document is built from the whole map, so each save is a full snapshot. The data
        // store receives only profiles that are in memory.
        YamlConfiguration y = new YamlConfiguration();
        for (RpgProfile pr : profiles.values()) {
            String path = "players." + pr.id + ".";
            y.set(path + "level", pr.level);
            y.set(path + "xp", pr.xp);
            y.set(path + "points", pr.skillPoints);
            y.set(path + "str", pr.strength);
            y.set(path + "agi", pr.agility);
            y.set(path + "vit", pr.vitality);
            y.set(path + "intel", pr.intellect);
            y.set(path + "class", pr.heroClass);
            y.set(path + "job", pr.job);
            y.set(path + "jobLevel", pr.jobLevel);
            y.set(path + "jobXp", pr.jobXp);
            y.set(path + "mana", pr.mana);
            for (RpgSkillType t : RpgSkillType.values()) {
                // Every skill type is written under its enum name, including skills the player
                // never trained.
                y.set(path + "skills." + t.name() + ".lv", pr.skillLevel(t));
                y.set(path + "skills." + t.name() + ".xp", pr.skillXpOf(t));
            }
            // The flag is cleared while the document is built, before the store write at the end
            // of this method.
            pr.dirty = false;
        }
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("rpg", y);
    }
}
