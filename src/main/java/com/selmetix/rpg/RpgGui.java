/*
 * Builds a six-row chest panel showing a player's level, attributes, classes, mana and skill
 * progress. Clicking one of the four attribute icons spends one point and rebuilds the panel so
 * the numbers update. The click handler recognises the panel only by its title and each button
 * only by material, so the materials placed in `open` and tested in `onClick` must stay in step.
 * Every click while the panel is the open view is cancelled.
 */
package com.selmetix.rpg;

import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class RpgGui implements Listener {
    /**
     * Colour-translated once when the class loads. `onClick` compares view titles against this
     * exact string.
     */
    public static final String TITLE = MessageUtil.color("&8RPG 面板");
    private final RpgService rpg;

    public RpgGui(RpgService rpg) {
        this.rpg = rpg;
    }

    public void open(Player p) {
        // 54 slots are six rows of nine, numbered 0 to 53.
        Inventory inv = Bukkit.createInventory(null, 54, TITLE);
        RpgProfile pr = rpg.profile(p);
        // Slot 4 is the centre of the top row. XP shows as current over `xpForLevel(level)`,
        // truncated to ints.
        inv.setItem(4, named(Material.NETHER_STAR, "&6人物 Lv." + pr.level,
                "&7经验 &f" + (int) pr.xp + "/" + (int) rpg.xpForLevel(pr.level),
                "&7属性点 &e" + pr.skillPoints,
                "&7职业 &f" + pr.heroLabel() + " &8/ &f" + pr.jobLabel() + " Lv." + pr.jobLevel,
                "&b魔力 &f" + (int) pr.mana + "/" + (int) pr.maxMana));

        // Slots 19 to 22 are the attribute buttons, and their materials are what `onClick` acts
        // on.
        inv.setItem(19, named(Material.IRON_SWORD, "&c力量 &f" + pr.strength, "&7/rpg skill str", "&8提升近战伤害"));
        inv.setItem(20, named(Material.FEATHER, "&a敏捷 &f" + pr.agility, "&7/rpg skill agi", "&8提升移速与暴击"));
        inv.setItem(21, named(Material.GOLDEN_APPLE, "&e体质 &f" + pr.vitality, "&7/rpg skill vit", "&8提升生命"));
        inv.setItem(22, named(Material.BOOK, "&b智力 &f" + pr.intellect, "&7/rpg skill int", "&8提升魔力与法术"));

        // Slot 24 is information only, since `DIAMOND_SWORD` is not handled on click.
        inv.setItem(24, named(Material.DIAMOND_SWORD, "&6主动技",
                "&7潜行+左键 或 &e/rpg cast",
                "&7战士战吼 · 法师奥术 · 射手强弓",
                "&7刺客隐匿 · 圣骑士圣光 · 死灵凋零"));
        inv.setItem(25, named(Material.EXPERIENCE_BOTTLE, "&a打开技能列表",
                "&7点击关闭后查看聊天", "&e/rpg skills"));

        // Skills fill 28 to 34, jump to 37 and stop before 43, so at most 13 show. For example,
        // the eighth skill lands in slot 37 and slots 35 and 36 stay empty.
        int slot = 28;
        for (RpgSkillType t : RpgSkillType.values()) {
            if (slot >= 43) break;
            int lv = pr.skillLevel(t);
            inv.setItem(slot++, named(t.icon, "&e" + t.label + " &fLv." + lv,
                    "&7" + t.desc,
                    "&7经验 &f" + (int) pr.skillXpOf(t) + "/" + (int) rpg.skillXpForLevel(lv),
                    "&8被动随等级增强"));
            if (slot == 35) slot = 37;
        }

        inv.setItem(49, named(Material.BARRIER, "&c关闭"));
        p.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (e.getView() == null) return;
        if (e.getView().getTitle() == null || !e.getView().getTitle().equals(TITLE)) return;
        // Cancelled before the other checks, so clicks in the player's own inventory are blocked
        // too while the panel is open.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        ItemStack cur = e.getCurrentItem();
        if (cur == null || cur.getType() == Material.AIR) return;
        // Buttons are matched by material, and only clicks in the panel's own slots count.
        if (e.getRawSlot() >= e.getView().getTopInventory().getSize()) return;
        if (cur.getType() == Material.BARRIER) {
            p.closeInventory();
            return;
        }
        if (cur.getType() == Material.EXPERIENCE_BOTTLE) {
            // The inventory closes first so the chat list that follows is visible.
            p.closeInventory();
            rpg.showSkills(p);
            return;
        }
        if (cur.getType() == Material.IRON_SWORD) rpg.spendPoint(p, "str", 1);
        else if (cur.getType() == Material.FEATHER) rpg.spendPoint(p, "agi", 1);
        else if (cur.getType() == Material.GOLDEN_APPLE) rpg.spendPoint(p, "vit", 1);
        else if (cur.getType() == Material.BOOK) rpg.spendPoint(p, "int", 1);
        else return;
        // Reopening rebuilds every slot from the updated profile. Materials without an action
        // returned earlier without reopening.
        open(p);
    }

    private static ItemStack named(Material mat, String name, String... loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // If the item has no meta, it is returned without a name or lore.
        if (meta != null) {
            meta.setDisplayName(MessageUtil.color(name));
            List<String> lore = new ArrayList<>();
            for (String l : loreLines) lore.add(MessageUtil.color(l));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
