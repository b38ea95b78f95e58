// Stand-in server runtime (stubs/): not a Minecraft server, it only keeps the state the plug-in uses.
package standin.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Stand-in server runtime: the console; one line a command (verbs of HOST.md), each run under the server lock. */
public final class Console {
    private static final String USAGE = "Verbs: join <name> [op] | quit <name> | <name>: <text> | /<command> | move <name> <x> <y> <z> [world]"
            + " | break <name> <x> <y> <z> | place <name> <x> <y> <z> <material> | use <name> <x> <y> <z> [left|right]"
            + " | hold <name> <material> [amount] [enchantment:level ...] | click <name> <slot> [right|shift] | close <name> | hit <name> <target> [crit]"
            + " | sign <name> <x> <y> <z> <line1>|<line2>|<line3>|<line4> | sneak <name> on|off | pickup <name> | drop <name>"
            + " | craft <name> <material> [amount] | fish <name> | enchant <name> <enchantment:level> | spawn <entitytype> <x> <y> <z> [world]"
            + " | brew <x> <y> <z> [world] | explode <x> <y> <z> [power] [world] | tick <n> | stop";
    private final Server server;
    private final Object lock;

    public Console(Server server, Object lock) {
        this.server = server;
        this.lock = lock;
    }

    /** Reads lines until stop or end of input. */
    public void run(InputStream in) throws java.io.IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (!handle(line) || server.isStopped()) return;
        }
    }

    /** Runs one console line; false when it was "stop". */
    public boolean handle(String line) {
        line = line.strip();
        if (line.isEmpty()) return true;
        synchronized (lock) {
            try {
                return execute(line);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("Error: " + e.getMessage());
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
                e.printStackTrace(System.out);
            }
            return true;
        }
    }

    private boolean execute(String line) {
        int colon = line.indexOf(": ");
        // Any name join accepts (non-ASCII too), but a line starting with '/' is always a command.
        if (colon > 0 && !line.startsWith("/") && line.substring(0, colon).matches("[^\\s:]{1,16}")) {
            server.chat(player(line.substring(0, colon)), line.substring(colon + 2));
            return true;
        }
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return true;
        }
        String[] a = line.split("\\s+");
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(a[1]));
            case "move" -> Actions.move(player(a[1]), num(a[2]), num(a[3]), num(a[4]), a.length > 5 ? world(a[5]) : null);
            case "break" -> Actions.breakBlock(player(a[1]), block(a[2]), block(a[3]), block(a[4]));
            case "place" -> Actions.place(player(a[1]), block(a[2]), block(a[3]), block(a[4]), material(a[5]));
            case "use" -> Actions.use(player(a[1]), block(a[2]), block(a[3]), block(a[4]),
                    a.length > 5 && a[5].equalsIgnoreCase("left"));
            case "hold" -> {
                Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
                for (int i = 4; i < a.length; i++) {
                    Map.Entry<Enchantment, Integer> e = enchantment(a[i]);
                    enchants.put(e.getKey(), e.getValue());
                }
                Actions.hold(player(a[1]), material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1, enchants);
            }
            case "sign" -> {
                String[] parts = line.split("\\s+", 6);
                Actions.sign(player(a[1]), block(a[2]), block(a[3]), block(a[4]), parts.length > 5 ? parts[5].split("\\|", -1) : new String[0]);
            }
            case "sneak" -> Actions.sneak(player(a[1]), a[2].equalsIgnoreCase("on"));
            case "pickup" -> Actions.pickup(player(a[1]));
            case "drop" -> Actions.drop(player(a[1]));
            case "craft" -> Actions.craft(player(a[1]), new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "fish" -> Actions.fish(player(a[1]));
            case "enchant" -> {
                Map.Entry<Enchantment, Integer> e = enchantment(a[2]);
                Actions.enchant(player(a[1]), e.getKey(), e.getValue());
            }
            case "spawn" -> {
                World w = a.length > 5 ? world(a[5]) : server.getDefaultWorld();
                w.spawnEntity(new Location(w, num(a[2]), num(a[3]), num(a[4])), EntityType.valueOf(a[1].toUpperCase(Locale.ROOT)), CreatureSpawnEvent.SpawnReason.NATURAL);
            }
            case "brew" -> Actions.brew((a.length > 4 ? world(a[4]) : server.getDefaultWorld()).getBlockAt(block(a[1]), block(a[2]), block(a[3])));
            case "explode" -> Actions.explode(new Location(a.length > 5 ? world(a[5]) : server.getDefaultWorld(), num(a[1]), num(a[2]), num(a[3])),
                    a.length > 4 ? Integer.parseInt(a[4]) : 3);
            case "click" -> Actions.click(player(a[1]), Integer.parseInt(a[2]),
                    a.length < 4 ? ClickType.LEFT : a[3].equalsIgnoreCase("right") ? ClickType.RIGHT : a[3].equalsIgnoreCase("shift") ? ClickType.SHIFT_LEFT : ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)));
            case "close" -> Actions.close(player(a[1]));
            case "hit" -> {
                Player attacker = player(a[1]);
                Actions.hit(attacker, target(attacker, a[2]), a.length > 3 && a[3].equalsIgnoreCase("crit"));
            }
            case "tick" -> server.tick(Integer.parseInt(a[1]));
            case "stop" -> {
                return false;
            }
            default -> System.out.println(USAGE);
        }
        return true;
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player online named " + name);
        return p;
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world named " + name);
        return w;
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private static int block(String s) { return (int) Math.floor(num(s)); }

    /** "name:level" (level 1 when left out), e.g. silk_touch:1. */
    private static Map.Entry<Enchantment, Integer> enchantment(String spec) {
        String[] s = spec.split(":");
        Enchantment e = Enchantment.getByName(s[0]);
        if (e == null) throw new IllegalArgumentException("unknown enchantment " + s[0]);
        return Map.entry(e, s.length > 1 ? Integer.parseInt(s[1]) : 1);
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

    /** A player by name, else an entity of the attacker's world by entity id, UUID, custom name or type (nearest first). */
    private Entity target(Player attacker, String spec) {
        Player p = server.getPlayerExact(spec);
        if (p != null) return p;
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : attacker.getWorld().getEntities()) {
            if (e == attacker) continue;
            boolean match = String.valueOf(e.getEntityId()).equals(spec) || e.getUniqueId().toString().equalsIgnoreCase(spec)
                    || spec.equals(e.getCustomName()) || e.getType().name().equalsIgnoreCase(spec);
            double d = e.getLocation().distanceSquared(attacker.getLocation());
            if (match && d < bestDist) {
                best = e;
                bestDist = d;
            }
        }
        if (best == null) throw new IllegalArgumentException("no target " + spec);
        return best;
    }
}
