/*
 * Turns image URLs into Minecraft map items for menus. An async task downloads and scales each
 * image and stores it in images. A main-thread task then registers a map view and stores its id in
 * mapIds, under a key built from the URL, size, tile position and grid. createMapItem and
 * createMapTile rebuild the same key to find an id, start a preload when it is missing, and return
 * a bare filled map until a later call finds the finished load. Single images are centred on a
 * black 128×128 canvas. Large images are scaled to a grid of up to 4×4 maps and cut into 128-pixel
 * tiles.
 */
package com.selmetix.menu;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class MenuImageService {
    private final SelmeTix plugin;
    /**
     * Map ids by cache key, written only from main-thread tasks after a map has been registered.
     */
    private final Map<String, Integer> mapIds = new ConcurrentHashMap<>();
    /**
     * Prepared 128×128 images by the same keys, written from async tasks before registration is
     * scheduled.
     */
    private final Map<String, BufferedImage> images = new ConcurrentHashMap<>();

    public MenuImageService(SelmeTix plugin) {
        this.plugin = plugin;
    }

    /** 单张小图。 */
    public ItemStack createMapItem(String url, int mapSize, String displayName) {
        if (url == null || url.isBlank()) return null;
        // Clamps the size to 16..128, so 200 becomes 128 and 8 becomes 16.
        int size = Math.max(16, Math.min(128, mapSize));
        // key 必须与 preload(url, size, 1, 1) 的 key 完全一致
        String key = url.trim() + "|" + size + "|0|0|1|1";
        Integer id = mapIds.get(key);
        if (id == null) {
            // preload runs asynchronously, so this second lookup succeeds only if an earlier load
            // has already finished. A first request normally gets the placeholder, and every call
            // that misses schedules another download.
            preload(url, size, 1, 1);
            id = mapIds.get(key);
        }
        if (id == null) {
            ItemStack placeholder = new ItemStack(Material.FILLED_MAP);
            MapMeta meta = (MapMeta) placeholder.getItemMeta();
            if (meta != null) {
                if (displayName != null && !displayName.isBlank()) meta.setDisplayName(MessageUtil.color(displayName));
                else meta.setDisplayName(MessageUtil.color("&e图片加载中…"));
                placeholder.setItemMeta(meta);
            }
            return placeholder;
        }
        return mapStack(id, displayName);
    }

    /**
     * 多块地图拼一张大图：{@code tilesW×tilesH} ∈ 1..4（单块 128px），
     * 把 URL 缩放到 {@code tilesW*128 × tilesH*128}，按 (tileX, tileY) 切出单块。
     */
    public ItemStack createMapTile(String url, int totalPxW, int totalPxH, int tileX, int tileY, int tilesW, int tilesH, String displayName) {
        if (url == null || url.isBlank()) return null;
        // Clamping to 1..4 caps the scaled image at 512×512 pixels.
        int tw = Math.max(1, Math.min(4, tilesW));
        int th = Math.max(1, Math.min(4, tilesH));
        int snapW = tw * 128;
        int snapH = th * 128;
        // This key format must match the one built in preloadTiles, or the lookup never finds the
        // registered tile.
        String key = url.trim() + "|" + snapW + "x" + snapH + "|" + tileX + "|" + tileY + "|" + tw + "|" + th;
        Integer id = mapIds.get(key);
        if (id == null) {
            preloadTiles(url, tw, th);
            id = mapIds.get(key);
        }
        if (id == null) {
            // Returned without a map view or name while the tiles are still loading.
            return new ItemStack(Material.FILLED_MAP);
        }
        return mapStack(id, displayName);
    }

    /** 预加载并缓存按 (tilesW,tilesH) 大图分块。 */
    public void preloadTiles(String url, int tilesW, int tilesH) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                BufferedImage source = download(url);
                if (source == null) return;
                int tw = Math.max(1, Math.min(4, tilesW));
                int th = Math.max(1, Math.min(4, tilesH));
                int snapW = tw * 128;
                int snapH = th * 128;
                // Stretches the whole image to the grid size without keeping its aspect ratio; a
                // 2×3 grid gives 256×384.
                BufferedImage full = scale(source, snapW, snapH);
                for (int ty = 0; ty < th; ty++) {
                    for (int tx = 0; tx < tw; tx++) {
                        // In a 2×3 grid, tile (1,2) is the 128×128 block starting at pixel
                        // (128,256).
                        BufferedImage tile = full.getSubimage(tx * 128, ty * 128, 128, 128);
                        String key = url.trim() + "|" + snapW + "x" + snapH + "|" + tx + "|" + ty + "|" + tw + "|" + th;
                        images.put(key, tile);
                        // Map creation runs on the main thread, and the lambda reads the tile back
                        // from images by its key.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            int mapId = registerMap(key, images.get(key));
                            mapIds.put(key, mapId);
                        });
                    }
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("大图分块加载失败: " + ex.getMessage());
            }
        });
    }

    /**
     * Prepares the single-map image for createMapItem, and its key always uses tile 0,0 in a 1×1
     * grid.
     */
    public void preload(String url, int mapSize, int tileW, int tileH) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                BufferedImage source = download(url);
                if (source == null) return;
                int size = Math.max(16, Math.min(128, mapSize));
                BufferedImage scaled = scale(source, size, size);
                BufferedImage canvas = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = canvas.createGraphics();
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, 128, 128);
                // Centres the scaled image on the canvas; for size 100 the offset is 14 on each
                // axis, leaving a black border.
                int ox = (128 - size) / 2;
                int oy = (128 - size) / 2;
                g.drawImage(scaled, ox, oy, null);
                g.dispose();
                String key = url.trim() + "|" + size + "|0|0|1|1";
                images.put(key, canvas);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    int mapId = registerMap(key, canvas);
                    mapIds.put(key, mapId);
                });
            } catch (Exception ex) {
                plugin.getLogger().warning("菜单图片加载失败: " + ex.getMessage());
            }
        });
    }

    private int registerMap(String key, BufferedImage image) {
        // Maps are created in the first loaded world. With no world or no image, 0 is returned and
        // stored as the id.
        World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (world == null || image == null) return 0; // 没有世界或图片时返回 0
        MapView view = Bukkit.createMap(world);
        // Iterates over a copy so the default renderers can be removed without changing the list
        // being walked.
        for (MapRenderer r : new java.util.ArrayList<>(view.getRenderers())) {
            view.removeRenderer(r);
        }
        // This renderer is non-contextual, so all players share it. It draws the image once, and
        // later render calls leave the canvas unchanged.
        view.addRenderer(new MapRenderer(false) {
            private boolean done;
            @Override
            public void render(MapView map, MapCanvas canvas, Player player) {
                if (done) return;
                canvas.drawImage(0, 0, image);
                done = true;
            }
        });
        // Turning off position tracking keeps player markers off the picture.
        view.setTrackingPosition(false);
        view.setUnlimitedTracking(false);
        return view.getId();
    }

    private ItemStack mapStack(int mapId, String displayName) {
        ItemStack stack = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) stack.getItemMeta();
        if (meta != null) {
            try {
                // Attaches the live MapView when it exists. setMapId is used instead if the view
                // is missing or the call throws.
                MapView view = Bukkit.getMap(mapId);
                if (view != null) meta.setMapView(view);
                else meta.setMapId(mapId);
            } catch (Throwable t) {
                try { meta.setMapId(mapId); } catch (Throwable ignored) {}
            }
            if (displayName != null && !displayName.isBlank()) meta.setDisplayName(MessageUtil.color(displayName));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private java.awt.image.BufferedImage download(String url) throws Exception {
        // Only http and https URLs are accepted; any other scheme throws and is logged by the
        // caller's catch block.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IllegalArgumentException("仅支持 http/https 图片链接");
        }
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("User-Agent", "SelmeTix-MenuImage/1.0");
        conn.setInstanceFollowRedirects(true);
        try (InputStream in = conn.getInputStream()) {
            // ImageIO.read returns null for unrecognized formats, and callers then return early
            // without logging.
            return ImageIO.read(in);
        } finally {
            conn.disconnect();
        }
    }

    private static BufferedImage scale(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        // Uses bilinear interpolation; the RGB output image has no alpha channel.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }
}
