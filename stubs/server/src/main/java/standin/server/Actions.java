// Stand-in server runtime (stubs/): not a Minecraft server, it only keeps the state the plug-in uses.
package standin.server;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Stand-in server runtime: what a client's actions cause on a server (the events fired and, unless cancelled, their effect). */
public final class Actions {
    private static final Map<Player, ItemStack> CURSORS = Collections.synchronizedMap(new WeakHashMap<>());

    private Actions() { }

    private static PluginManager pm() { return Bukkit.getPluginManager(); }

    /** The item a player holds on the cursor of an open inventory (null when none). */
    public static ItemStack cursor(Player p) { return CURSORS.get(p); }

    /** Walks to x,y,z (in w, or the current world when null): PlayerMoveEvent; a cancel keeps the player in place, setTo is honoured; ground and falls follow the blocks. */
    public static boolean move(Player p, double x, double y, double z, World w) {
        Location from = p.getLocation();
        Location to = new Location(w == null ? from.getWorld() : w, x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
        pm().callEvent(e);
        if (e.isCancelled() || e.getTo() == null || !p.getLocation().equals(from)) return false;
        World old = from.getWorld();
        Location dest = e.getTo();
        p.setSleeping(false);
        p.setLocation(dest);
        if (old != p.getWorld()) pm().callEvent(new PlayerChangedWorldEvent(p, old));
        // As a client reports it: on ground when the feet rest on a solid block; a fall ends in FALL damage past 3 blocks.
        boolean ground = dest.getY() == Math.floor(dest.getY())
                && p.getWorld().getBlockAt(dest.getBlockX(), dest.getBlockY() - 1, dest.getBlockZ()).getType().isSolid();
        double dy = dest.getY() - from.getY();
        if (!ground && dy < 0 && !p.isFlying()) p.setFallDistance(p.getFallDistance() - (float) dy);
        p.setOnGround(ground);
        if (ground) {
            float fall = p.getFallDistance();
            p.setFallDistance(0);
            if (fall > 3) p.fallDamage(fall - 3);
        }
        return true;
    }

    /** Breaks a block: BlockBreakEvent; unless cancelled the block becomes AIR, a container spills, the block drops (survival, dropItems). */
    public static boolean breakBlock(Player p, int x, int y, int z) {
        Block b = p.getWorld().getBlockAt(x, y, z);
        Material type = b.getType();
        if (type.isAir()) return false;
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        Location at = b.getLocation().add(0.5, 0.5, 0.5);
        if (b.getState() instanceof org.bukkit.block.Container c) {
            Inventory inv = c instanceof org.bukkit.block.Chest ch ? ch.getBlockInventory() : c.getInventory();
            for (ItemStack it : inv.getContents()) if (it != null) b.getWorld().dropItemNaturally(at, it);
            inv.clear();
        }
        b.setType(Material.AIR);
        // A spawner never drops itself: only a plug-in drops one.
        if (e.isDropItems() && p.getGameMode() != GameMode.CREATIVE && type.isItem() && type != Material.SPAWNER) b.getWorld().dropItemNaturally(at, new ItemStack(type));
        return true;
    }

    /** Places a block: BlockPlaceEvent; reverted when cancelled, else one item of that type leaves the hand (survival). */
    public static boolean place(Player p, int x, int y, int z, Material m) {
        Block b = p.getWorld().getBlockAt(x, y, z);
        BlockState replaced = b.getState();
        ItemStack hand = p.getInventory().getItemInMainHand();
        b.setType(m);
        BlockPlaceEvent e = new BlockPlaceEvent(b, replaced, b.getRelative(BlockFace.DOWN), hand, p, true, EquipmentSlot.HAND);
        pm().callEvent(e);
        if (e.isCancelled()) {
            replaced.update(true, false);
            return false;
        }
        if (p.getGameMode() != GameMode.CREATIVE && hand.getType() == m) {
            hand.setAmount(hand.getAmount() - 1);
            p.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        }
        return true;
    }

    /** Clicks a block: PlayerInteractEvent; a right click that is not cancelled opens a container (or the ender chest). */
    public static boolean use(Player p, int x, int y, int z, boolean left) {
        Block b = p.getWorld().getBlockAt(x, y, z);
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent e = new PlayerInteractEvent(p, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                hand.getType().isAir() ? null : hand, b, BlockFace.UP, EquipmentSlot.HAND);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        if (!left && !p.isSneaking()) {
            if (b.getType() == Material.ENDER_CHEST) p.openInventory(p.getEnderChest());
            else if (b.getState() instanceof InventoryHolder h) p.openInventory(h.getInventory());
            else if (b.getType().name().endsWith("_BED")) {
                long t = p.getWorld().getTime();
                PlayerBedEnterEvent bed = new PlayerBedEnterEvent(p, b, t >= 12542 && t <= 23459
                        ? PlayerBedEnterEvent.BedEnterResult.OK : PlayerBedEnterEvent.BedEnterResult.NOT_POSSIBLE_NOW);
                pm().callEvent(bed);
                if (!bed.isCancelled() && bed.getBedEnterResult() == PlayerBedEnterEvent.BedEnterResult.OK) p.setSleeping(true);
            }
        }
        return true;
    }

    /** Puts an item in the main hand, as a creative client does (AIR or amount 0 empties it). */
    public static void hold(Player p, Material m, int amount) { hold(p, m, amount, Map.of()); }

    /** Puts an item carrying these enchantments in the main hand, as a creative client does. */
    public static void hold(Player p, Material m, int amount, Map<Enchantment, Integer> enchantments) {
        ItemStack it = m.isAir() || amount <= 0 ? null : new ItemStack(m, amount);
        if (it != null) enchantments.forEach(it::addUnsafeEnchantment);
        p.getInventory().setItemInMainHand(it);
    }

    /** Toggles sneaking: PlayerToggleSneakEvent; unless cancelled the player's sneaking state is set. */
    public static boolean sneak(Player p, boolean on) {
        PlayerToggleSneakEvent e = new PlayerToggleSneakEvent(p, on);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        p.setSneaking(on);
        return true;
    }

    /** Finishes editing the sign at x,y,z: SignChangeEvent; unless cancelled the event's lines are written to the sign. */
    public static boolean sign(Player p, int x, int y, int z, String[] lines) {
        Block b = p.getWorld().getBlockAt(x, y, z);
        if (!(b.getState() instanceof Sign sign)) throw new IllegalArgumentException("no sign at " + x + " " + y + " " + z);
        String[] four = Arrays.copyOf(lines, 4);
        for (int i = 0; i < 4; i++) if (four[i] == null) four[i] = "";
        SignChangeEvent e = new SignChangeEvent(b, p, four);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        for (int i = 0; i < 4; i++) sign.setLine(i, e.getLine(i));
        sign.update();
        return true;
    }

    /** Picks up the dropped items within 2 blocks into the inventory (meta kept); what does not fit stays on the ground. */
    public static void pickup(Player p) {
        for (Entity en : p.getWorld().getNearbyEntities(p.getLocation(), 2, 2, 2)) {
            if (!(en instanceof Item item) || item.getItemStack() == null) continue;
            Collection<ItemStack> left = p.getInventory().addItem(item.getItemStack()).values();
            if (left.isEmpty()) item.remove();
            else item.setItemStack(left.iterator().next());
        }
    }

    /** Drops the held stack: PlayerDropItemEvent; when cancelled it stays in the hand, else it lies at the player's feet. */
    public static boolean drop(Player p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) return false;
        Item item = new Item(EntityType.ITEM, p.getLocation());
        item.setItemStack(hand);
        PlayerDropItemEvent e = new PlayerDropItemEvent(p, item);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        p.getInventory().setItemInMainHand(null);
        p.getWorld().addEntity(item);
        return true;
    }

    /** Takes a crafted result from the crafting grid: CraftItemEvent; unless cancelled the item goes into the inventory. */
    public static boolean craft(Player p, ItemStack result) {
        InventoryView grid = InventoryView.crafting(p, p.getInventory());
        grid.setItem(0, result);
        CraftItemEvent e = new CraftItemEvent(grid, 0, ClickType.LEFT);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        p.getInventory().addItem(result);
        return true;
    }

    /** Reels in a caught fish: PlayerFishEvent CAUGHT_FISH; unless cancelled a COD goes into the inventory. */
    public static boolean fish(Player p) {
        Item caught = new Item(EntityType.ITEM, p.getLocation());
        caught.setItemStack(new ItemStack(Material.COD));
        PlayerFishEvent e = new PlayerFishEvent(p, caught, PlayerFishEvent.State.CAUGHT_FISH);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        p.getInventory().addItem(caught.getItemStack());
        return true;
    }

    /** Enchants the held item at a table (cost: the level): EnchantItemEvent; unless cancelled the enchantment is applied. */
    public static boolean enchant(Player p, Enchantment ench, int level) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) throw new IllegalArgumentException(p.getName() + " holds nothing to enchant");
        EnchantItemEvent e = new EnchantItemEvent(p, hand, level);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        hand.addUnsafeEnchantment(ench, level);
        p.getInventory().setItemInMainHand(hand);
        return true;
    }

    /** A brewing stand finishes a brew: BrewEvent with its contents; unless cancelled one ingredient (slot 3) is used up. */
    public static boolean brew(Block stand) {
        if (!(stand.getState() instanceof InventoryHolder h) || stand.getType() != Material.BREWING_STAND)
            throw new IllegalArgumentException("no brewing stand at " + stand.getX() + " " + stand.getY() + " " + stand.getZ());
        Inventory inv = h.getInventory();
        BrewEvent e = new BrewEvent(stand, inv);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        ItemStack ingredient = inv.getItem(3);
        if (ingredient != null) {
            ingredient.setAmount(ingredient.getAmount() - 1);
            inv.setItem(3, ingredient);
        }
        return true;
    }

    /** A creeper explodes at the location: EntityExplodeEvent with the non-air blocks within power; unless cancelled those left in it become AIR. */
    public static boolean explode(Location at, int power) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -power; dx <= power; dx++)
            for (int dy = -power; dy <= power; dy++)
                for (int dz = -power; dz <= power; dz++) {
                    Block b = at.getWorld().getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
                    if (dx * dx + dy * dy + dz * dz <= power * power && !b.getType().isAir()) blocks.add(b);
                }
        EntityExplodeEvent e = new EntityExplodeEvent(new Creeper(EntityType.CREEPER, at), at, blocks, 1f);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        for (Block b : e.blockList()) b.setType(Material.AIR);
        return true;
    }

    /** Clicks a raw slot of the open view: InventoryClickEvent; unless cancelled a plain pick up / put down / swap, or a shift-move. */
    public static boolean click(Player p, int rawSlot, ClickType click) {
        InventoryView v = p.getOpenInventory();
        InventoryClickEvent e = new InventoryClickEvent(v, rawSlot, click);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        Inventory inv = v.getInventory(rawSlot);
        if (inv == null) return true;
        int slot = v.convertSlot(rawSlot);
        ItemStack cur = inv.getItem(slot);
        ItemStack cursor = CURSORS.get(p);
        if (click.isShiftClick()) {
            if (cur == null) return true;
            ItemStack moving = cur.clone();
            boolean ownView = v.getTopInventory().getHolder() == p && v.getTopInventory() != v.getBottomInventory() && v.getTopInventory().getSize() == 5;
            if (inv == v.getTopInventory()) moveInto(v.getBottomInventory(), moving, 0, 36);
            else if (!ownView) moveInto(v.getTopInventory(), moving, 0, v.getTopInventory().getSize());
            else if (slot < 9) moveInto(inv, moving, 9, 36);
            else if (slot < 36) moveInto(inv, moving, 0, 9);
            inv.setItem(slot, moving.getAmount() > 0 ? moving : null);
            return true;
        }
        if (click.isRightClick()) {
            if (cursor == null && cur != null) {
                int half = (cur.getAmount() + 1) / 2;
                cursor = cur.clone();
                cursor.setAmount(half);
                cur.setAmount(cur.getAmount() - half);
                inv.setItem(slot, cur);
            } else if (cursor != null && (cur == null || (cur.isSimilar(cursor) && cur.getAmount() < cur.getMaxStackSize()))) {
                ItemStack one = cursor.clone();
                one.setAmount(cur == null ? 1 : cur.getAmount() + 1);
                inv.setItem(slot, one);
                cursor.setAmount(cursor.getAmount() - 1);
            } else {
                inv.setItem(slot, cursor);
                cursor = cur;
            }
        } else if (cursor != null && cur != null && cur.isSimilar(cursor)) {
            int n = Math.min(cursor.getAmount(), cur.getMaxStackSize() - cur.getAmount());
            cur.setAmount(cur.getAmount() + n);
            cursor.setAmount(cursor.getAmount() - n);
            inv.setItem(slot, cur);
        } else {
            inv.setItem(slot, cursor);
            cursor = cur;
        }
        if (cursor == null || cursor.getAmount() <= 0) CURSORS.remove(p); else CURSORS.put(p, cursor.clone());
        return true;
    }

    /** Merges into similar stacks, then fills empty slots, of slots [from,to); leaves the rest in it. */
    private static void moveInto(Inventory inv, ItemStack it, int from, int to) {
        for (int pass = 0; pass < 2 && it.getAmount() > 0; pass++) {
            for (int i = from; i < to && i < inv.getSize() && it.getAmount() > 0; i++) {
                ItemStack s = inv.getItem(i);
                if (pass == 0 && s != null && s.isSimilar(it) && s.getAmount() < s.getMaxStackSize()) {
                    int n = Math.min(it.getAmount(), s.getMaxStackSize() - s.getAmount());
                    s.setAmount(s.getAmount() + n);
                    inv.setItem(i, s);
                    it.setAmount(it.getAmount() - n);
                } else if (pass == 1 && s == null) {
                    ItemStack put = it.clone();
                    put.setAmount(Math.min(it.getAmount(), it.getMaxStackSize()));
                    inv.setItem(i, put);
                    it.setAmount(it.getAmount() - put.getAmount());
                }
            }
        }
    }

    /** Closes the open inventory (InventoryCloseEvent); an item on the cursor goes back to the player (or drops). */
    public static void close(Player p) {
        p.closeInventory();
        ItemStack cursor = CURSORS.remove(p);
        if (cursor != null) {
            for (ItemStack left : p.getInventory().addItem(cursor).values()) p.getWorld().dropItemNaturally(p.getLocation(), left);
        }
    }

    /** A hopper transfer of one item from source to dest, when dest has room: InventoryMoveItemEvent; unless cancelled the source loses it and dest gets the event's item. */
    public static boolean hopperMove(Inventory source, Inventory dest) {
        int slot = -1;
        for (int i = 0; i < source.getSize() && slot < 0; i++) if (source.getItem(i) != null) slot = i;
        if (slot < 0) return false;
        ItemStack one = source.getItem(slot).clone();
        one.setAmount(1);
        boolean room = false;
        for (ItemStack s : dest.getContents()) room |= s == null || (s.isSimilar(one) && s.getAmount() < s.getMaxStackSize());
        if (!room) return false;
        org.bukkit.event.inventory.InventoryMoveItemEvent e = new org.bukkit.event.inventory.InventoryMoveItemEvent(source, one, dest);
        pm().callEvent(e);
        if (e.isCancelled()) return false;
        ItemStack left = source.getItem(slot);
        left.setAmount(left.getAmount() - 1);
        source.setItem(slot, left);
        if (!e.getItem().getType().isAir()) dest.addItem(e.getItem());
        return true;
    }

    /** Attacks an entity: EntityDamageByEntityEvent (ENTITY_ATTACK, 1.0); unless cancelled the damage applies (death events on death). */
    public static void hit(Player attacker, Entity target) { hit(attacker, target, false); }

    /** Attacks an entity, a critical hit when critical (1.5 times the damage, the event's critical flag set). */
    public static void hit(Player attacker, Entity target, boolean critical) {
        if (target instanceof LivingEntity le) le.damage(critical ? 1.5 : 1.0, attacker, critical);
    }
}
