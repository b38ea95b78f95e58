// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in for the Bukkit API type of the same name: a human's inventory, ender chest, open view and game mode. */
public class HumanEntity extends LivingEntity {
    private final String name;
    private final PlayerInventory inventory;
    private final Inventory enderChest;
    private final InventoryView craftingView;
    private InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;

    HumanEntity(String name, UUID id, Location loc) {
        super(EntityType.PLAYER, loc, id);
        this.name = name;
        this.inventory = new PlayerInventory((Player) this);
        this.enderChest = new Inventory((Player) this, 27, "Ender Chest");
        this.craftingView = InventoryView.crafting(this, inventory);
        this.openView = craftingView;
    }

    @Override public String getName() { return name; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public InventoryView getOpenInventory() { return openView; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public ItemStack getItemInHand() { return inventory.getItemInMainHand(); }
    /**
     * Both always give false in this stub; on a server they report whether a shield is raised or
     * an item is in use.
     */
    public boolean isBlocking() { return false; }
    public boolean isHandRaised() { return false; }
    /**
     * The eye height is fixed at 1.62 in this stub; on a server it drops while sneaking or
     * swimming.
     */
    @Override public double getEyeHeight() { return 1.62; }

    /** Closes what is open, fires InventoryOpenEvent and, unless cancelled, shows the inventory over the player's own. */
    public InventoryView openInventory(Inventory inv) {
        if (openView != craftingView) closeInventory();
        InventoryView view = new InventoryView(inv, inventory, this);
        InventoryOpenEvent e = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        openView = view;
        inv.getViewers().add(this);
        return view;
    }

    /** Opens a crafting table grid (result + 9 slots). */
    public InventoryView openWorkbench(Location location, boolean force) { return openInventory(new Inventory(null, 10, "Crafting")); }

    private boolean sleeping;
    public boolean isSleeping() { return sleeping; }
    /** Stand-in runtime: set when a bed is entered, cleared when the player moves off it. */
    public void setSleeping(boolean sleeping) { this.sleeping = sleeping; }

    /** Fires InventoryCloseEvent for the open inventory and goes back to the player's own view. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == craftingView) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view.getTopInventory().getViewers().remove(this);
        if (openView == view) openView = craftingView;
    }
}
