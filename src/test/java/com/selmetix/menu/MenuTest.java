/*
 * Opens configured menus as players and clicks their buttons to check what each button does. Menus
 * come from a config map, from sync JSON, or, for image menus, from a picture fetched over HTTP.
 * The image test serves a PNG from a local HttpServer and waits for the map to load before it
 * reads pixels. Reloading after a config change must rebind menu commands, so names that have been
 * renamed or disabled stop resolving.
 */
package com.selmetix.menu;

import com.selmetix.Harness;
import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.MapMeta;
import org.junit.jupiter.api.Test;
import standin.server.Actions;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** /gmenu, buttons, menu images from a URL; a menu opened from a menu stays tracked, list text with ']' kept, old menu and layout commands unbound on reload. */
class MenuTest {

    /**
     * Two menus keyed by string slot numbers. In main, slot 11 runs bal and slot 13 opens sub
     * through the open: prefix, and the menu has its own command, caidan. Slot 0 of sub shows text
     * through the message: prefix.
     */
    private static final Map<String, Object> MENUS = Map.of(
            "main", Map.of("id", "main", "title", "&8主菜单", "rows", 3, "command", "caidan", "slots", Map.of(
                    "11", Map.of("material", "EMERALD", "name", "&a余额", "commands", List.of("bal")),
                    "13", Map.of("material", "CHEST", "commands", List.of("open:sub")))),
            "sub", Map.of("id", "sub", "title", "&8子菜单", "rows", 1, "slots", Map.of(
                    "0", Map.of("material", "DIAMOND", "commands", List.of("message:子菜单按钮")))));

    /**
     * Polls up to 300 times, sleeping 10 ms and advancing one tick each round, which is about 3
     * seconds, and fails with "timed out" if the condition never holds.
     */
    private static void await(Harness h, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { Thread.sleep(10); h.tick(1); }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    @Test
    void gmenuOpensAndButtonRunsItsCommand() throws Exception {
        try (Harness h = Harness.start("modules.menus.items", MENUS)) {
            Player a = h.join("Alex", false);
            // /gmenu with no argument replies with the menu's command, and the menu window is open
            // afterwards.
            assertTrue(h.run(a, "/gmenu").contains("/caidan"));
            Inventory top = a.getOpenInventory().getTopInventory();
            assertEquals(Material.EMERALD, top.getItem(11).getType());
            Actions.click(a, 11, ClickType.LEFT);
            assertTrue(Harness.shown(a).contains("你的余额"));
            // The button is still in its slot after the click, so clicking takes no item out of
            // the menu.
            assertEquals(Material.EMERALD, top.getItem(11).getType());

            Actions.close(a);
            // After the window closes, the menu's own command opens it again.
            h.run(a, "/caidan");
            assertEquals(Material.CHEST, a.getOpenInventory().getTopInventory().getItem(13).getType());
        }
    }

    @Test
    void renamedMenuCommandAndHudOffUnbindOldCommandsOnReload() throws Exception {
        try (Harness h = Harness.start("modules.menus.items", MENUS)) {
            Player a = h.join("Alex", true);
            // The config is changed directly and saved, then reloaded. The new command must open
            // main, while caidan and umenu must answer "Unknown command".
            h.plugin.getConfig().set("modules.menus.items.main.command", "zhucaidan");
            h.plugin.getConfig().set("modules.hudui.enabled", false);
            h.plugin.saveConfig();
            h.run(a, "/selmetix reload");
            h.run(a, "/zhucaidan");
            assertEquals(Material.CHEST, a.getOpenInventory().getTopInventory().getItem(13).getType());
            Actions.close(a);
            assertTrue(h.run(a, "/caidan").contains("Unknown command"));
            assertTrue(h.run(a, "/umenu").contains("Unknown command"));
        }
    }

    @Test
    void menuOpenedFromMenuKeepsWorking() throws Exception {
        try (Harness h = Harness.start("modules.menus.items", MENUS)) {
            Player a = h.join("Alex", false);
            h.run(a, "/gmenu main");
            Actions.click(a, 13, ClickType.LEFT);
            // One tick passes before the submenu's window is read.
            h.tick(1);
            Inventory sub = a.getOpenInventory().getTopInventory();
            assertEquals(Material.DIAMOND, sub.getItem(0).getType());
            a.received().clear();
            // The click is cancelled, the item stays, and the cursor is empty. The message appears
            // as well, which proves that the menu opened from another menu is still handled.
            assertFalse(Actions.click(a, 0, ClickType.LEFT));
            assertEquals(Material.DIAMOND, sub.getItem(0).getType());
            assertNull(Actions.cursor(a));
            assertTrue(Harness.shown(a).contains("子菜单按钮"));
        }
    }

    @Test
    void menuListTextWithBracketKept() throws Exception {
        try (Harness h = Harness.start()) {
            Player a = h.join("Alex", false);
            // The menu arrives as sync JSON whose lore and command text contain square brackets;
            // the lore must still come out as exactly 2 lines with the bracketed text intact.
            h.plugin.getMenuManager().applySyncJson("{\"enabled\":true,\"items\":[{\"id\":\"vip\",\"title\":\"VIP\",\"rows\":1,"
                    + "\"slots\":{\"0\":{\"material\":\"GOLD_INGOT\",\"lore\":[\"&6[VIP] 专属\",\"第二行\"],"
                    + "\"commands\":[\"message:[提示] 欢迎\"]}}}]}");
            h.run(a, "/gmenu vip");
            List<String> lore = a.getOpenInventory().getTopInventory().getItem(0).getItemMeta().getLore();
            assertEquals(2, lore.size());
            assertTrue(lore.get(0).contains("[VIP] 专属"));
            Actions.click(a, 0, ClickType.LEFT);
            assertTrue(Harness.shown(a).contains("[提示] 欢迎"));
        }
    }

    @Test
    void imageMenuDrawsPictureServedOnLoopback() throws Exception {
        // A 64 by 64 image, red on the left half and blue on the right, is encoded as PNG in
        // memory.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED); g.fillRect(0, 0, 32, 64);
        g.setColor(Color.BLUE); g.fillRect(32, 0, 32, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // Port 0 lets the system choose a free loopback port; the handler sends the PNG with its
        // exact length.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/pic.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/pic.png";
        // An image menu one map wide and one map high, loaded from the served URL.
        try (Harness h = Harness.start("modules.menus.items", Map.of("pic", Map.of("id", "pic", "type", "image",
                "image_url", url, "image_cols", 1, "image_rows", 1)))) {
            Player a = h.join("Alex", false);
            // The picture is fetched in the background, so the test waits until map 0 exists
            // before opening the menu.
            await(h, () -> Bukkit.getMap(0) != null);
            h.run(a, "/gmenu pic");
            MapMeta meta = (MapMeta) a.getOpenInventory().getTopInventory().getItem(0).getItemMeta();
            var canvas = Bukkit.getMap(meta.getMapId()).render(a);
            // On the 128-pixel-wide map canvas, x 10 lies in the left half and x 118 in the right,
            // so the two pixels must be red and blue.
            assertEquals(Color.RED.getRGB(), canvas.getPixelColor(10, 64).getRGB());
            assertEquals(Color.BLUE.getRGB(), canvas.getPixelColor(118, 64).getRGB());
        } finally {
            // The HTTP server is stopped in finally, so it shuts down even when the harness or an
            // assertion fails.
            http.stop(0);
        }
    }
}
