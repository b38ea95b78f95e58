/*
 * Turns config text naming an item, either a Chinese name from a fixed table or an English
 * material id, into a Bukkit Material. A static initializer fills one shared insertion-ordered map
 * through put, which drops any entry whose id the running server does not know; after class
 * loading the map is only read. resolve tries that map exactly, then with ASCII and full-width
 * spaces removed, then Bukkit's own name matching, then its legacy-name matching. toId and
 * normalizeLootLine build on resolve to rewrite config values into English ids for storage, and
 * chineseMap exposes the table read-only.
 */
package com.selmetix.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

/**
 * Bukkit has no Chinese material names. This map links plugin config (Chinese/English)
 * to Material. Matching order: exact CN → compact CN → English UPPER_SNAKE → matchMaterial.
 */
public final class MaterialNames {

    /**
     * Keys are the Chinese names plus the lower-cased copies that put adds. Several keys share one
     * Material, such as the two keys mapped to COAL_ORE. LinkedHashMap keeps the table's insertion
     * order for anyone iterating chineseMap.
     */
    private static final Map<String, Material> CN = new LinkedHashMap<>();

    static {
        // Minerals & blocks
        put("钻石", "DIAMOND");
        put("钻石块", "DIAMOND_BLOCK");
        put("铁锭", "IRON_INGOT");
        put("铁块", "IRON_BLOCK");
        put("金锭", "GOLD_INGOT");
        put("金块", "GOLD_BLOCK");
        put("铜锭", "COPPER_INGOT");
        put("铜块", "COPPER_BLOCK");
        put("下界合金锭", "NETHERITE_INGOT");
        put("下界合金", "NETHERITE_INGOT");
        put("下界合金块", "NETHERITE_BLOCK");
        put("绿宝石", "EMERALD");
        put("绿宝石块", "EMERALD_BLOCK");
        put("青金石", "LAPIS_LAZULI");
        put("青金石块", "LAPIS_BLOCK");
        put("红石", "REDSTONE");
        put("红石粉", "REDSTONE");
        put("红石块", "REDSTONE_BLOCK");
        put("煤炭", "COAL");
        put("木炭", "CHARCOAL");
        put("煤矿", "COAL_ORE");
        put("煤矿石", "COAL_ORE");
        put("深层煤矿石", "DEEPSLATE_COAL_ORE");
        put("铁矿", "IRON_ORE");
        put("铁矿石", "IRON_ORE");
        put("金矿", "GOLD_ORE");
        put("金矿石", "GOLD_ORE");
        put("钻石矿", "DIAMOND_ORE");
        put("钻石矿石", "DIAMOND_ORE");
        put("绿宝石矿", "EMERALD_ORE");
        put("下界石英", "QUARTZ");
        put("石英", "QUARTZ");
        put("下界岩", "NETHERRACK");
        put("黑曜石", "OBSIDIAN");
        put("哭泣的黑曜石", "CRYING_OBSIDIAN");
        put("远古残骸", "ANCIENT_DEBRIS");
        put("下界合金碎片", "NETHERITE_SCRAP");
        put("荧石", "GLOWSTONE");
        put("荧石粉", "GLOWSTONE_DUST");

        // Combat & mobs
        put("末影珍珠", "ENDER_PEARL");
        put("末影之眼", "ENDER_EYE");
        put("烈焰棒", "BLAZE_ROD");
        put("烈焰粉", "BLAZE_POWDER");
        put("恶魂之泪", "GHAST_TEAR");
        put("岩浆膏", "MAGMA_CREAM");
        put("下界之星", "NETHER_STAR");
        put("鞘翅", "ELYTRA");
        put("图腾", "TOTEM_OF_UNDYING");
        put("不死图腾", "TOTEM_OF_UNDYING");
        put("潜影壳", "SHULKER_SHELL");
        put("潜影盒", "SHULKER_BOX");
        put("紫颂果", "CHORUS_FRUIT");

        // Blocks & decor
        put("圆石", "COBBLESTONE");
        put("石头", "STONE");
        put("平滑石头", "SMOOTH_STONE");
        put("石头砖", "STONE_BRICKS");
        put("深板岩", "DEEPSLATE");
        put("泥土", "DIRT");
        put("草方块", "GRASS_BLOCK");
        put("沙子", "SAND");
        put("红沙", "RED_SAND");
        put("砂砾", "GRAVEL");
        put("粘土", "CLAY");
        put("粘土块", "CLAY");
        put("玻璃", "GLASS");
        put("玻璃板", "GLASS_PANE");
        put("冰", "ICE");
        put("浮冰", "PACKED_ICE");
        put("蓝冰", "BLUE_ICE");
        put("雪块", "SNOW_BLOCK");
        put("基岩", "BEDROCK");
        put("基岩块", "BEDROCK");
        put("海绵", "SPONGE");
        put("书架", "BOOKSHELF");
        put("附魔台", "ENCHANTING_TABLE");
        put("铁砧", "ANVIL");
        put("末影箱", "ENDER_CHEST");
        put("箱子", "CHEST");

        // Utility
        put("桶", "BUCKET");
        put("水桶", "WATER_BUCKET");
        put("岩浆桶", "LAVA_BUCKET");
        put("牛奶桶", "MILK_BUCKET");
        put("漏斗", "HOPPER");
        put("发射器", "DISPENSER");
        put("投掷器", "DROPPER");
        put("活塞", "PISTON");
        put("粘性活塞", "STICKY_PISTON");
        // This key is ASCII, so put also stores a lower-case alias "tnt" for it. For the Chinese
        // keys, lower-casing changes nothing and putIfAbsent adds no entry.
        put("TNT", "TNT");
        put("炸药", "TNT");

        // Light
        put("火把", "TORCH");
        put("营火", "CAMPFIRE");
        put("灵魂营火", "SOUL_CAMPFIRE");
        put("灯笼", "LANTERN");
        put("海晶灯", "SEA_LANTERN");
        put("信标", "BEACON");

        // Auto farming
        put("刷怪笼", "SPAWNER");
        put("刷怪箱", "SPAWNER");

        // Wood
        put("橡木原木", "OAK_LOG");
        put("橡木", "OAK_LOG");
        put("橡木木板", "OAK_PLANKS");
        put("白桦原木", "BIRCH_LOG");
        put("白桦木", "BIRCH_LOG");
        put("云杉原木", "SPRUCE_LOG");
        put("丛林原木", "JUNGLE_LOG");
        put("深色橡木原木", "DARK_OAK_LOG");
        put("金合欢原木", "ACACIA_LOG");
        put("樱花原木", "CHERRY_LOG");
        put("红树木原木", "MANGROVE_LOG");
        put("木棍", "STICK");
        put("木板", "OAK_PLANKS");

        // Food
        put("面包", "BREAD");
        put("苹果", "APPLE");
        put("金苹果", "GOLDEN_APPLE");
        put("附魔金苹果", "ENCHANTED_GOLDEN_APPLE");
        put("附魔金苹", "ENCHANTED_GOLDEN_APPLE");
        put("缺口的西瓜", "GLISTERING_MELON_SLICE");
        put("西瓜片", "MELON_SLICE");
        put("西瓜", "MELON");
        put("胡萝卜", "CARROT");
        put("金胡萝卜", "GOLDEN_CARROT");
        put("土豆", "POTATO");
        put("烤土豆", "BAKED_POTATO");
        put("甜菜根", "BEETROOT");
        put("面包干", "COOKIE");
        put("曲奇", "COOKIE");
        put("南瓜派", "PUMPKIN_PIE");
        put("蛋糕", "CAKE");
        put("生牛肉", "BEEF");
        put("牛排", "COOKED_BEEF");
        put("熟牛肉", "COOKED_BEEF");
        put("生猪肉", "PORKCHOP");
        put("熟猪肉", "COOKED_PORKCHOP");
        put("猪排", "COOKED_PORKCHOP");
        put("生鸡肉", "CHICKEN");
        put("熟鸡肉", "COOKED_CHICKEN");
        put("生羊肉", "MUTTON");
        put("熟羊肉", "COOKED_MUTTON");
        put("生兔肉", "RABBIT");
        put("熟兔肉", "COOKED_RABBIT");
        put("生鳕鱼", "COD");
        put("熟鳕鱼", "COOKED_COD");
        put("生鲑鱼", "SALMON");
        put("熟鲑鱼", "COOKED_SALMON");
        put("干海带", "DRIED_KELP");
        put("蘑菇煲", "MUSHROOM_STEW");
        put("兔肉煲", "RABBIT_STEW");
        put("甜浆果", "SWEET_BERRIES");
        put("发光浆果", "GLOW_BERRIES");
        put("蜂蜜瓶", "HONEY_BOTTLE");
        put("牛奶", "MILK_BUCKET");

        // Tools & weapons
        put("木剑", "WOODEN_SWORD");
        put("石剑", "STONE_SWORD");
        put("铁剑", "IRON_SWORD");
        put("金剑", "GOLDEN_SWORD");
        put("钻石剑", "DIAMOND_SWORD");
        put("下界合金剑", "NETHERITE_SWORD");
        put("木镐", "WOODEN_PICKAXE");
        put("石镐", "STONE_PICKAXE");
        put("铁镐", "IRON_PICKAXE");
        put("金镐", "GOLDEN_PICKAXE");
        put("钻石镐", "DIAMOND_PICKAXE");
        put("下界合金镐", "NETHERITE_PICKAXE");
        put("木斧", "WOODEN_AXE");
        put("石斧", "STONE_AXE");
        put("铁斧", "IRON_AXE");
        put("金斧", "GOLDEN_AXE");
        put("钻石斧", "DIAMOND_AXE");
        put("下界合金斧", "NETHERITE_AXE");
        put("木铲", "WOODEN_SHOVEL");
        put("石铲", "STONE_SHOVEL");
        put("铁铲", "IRON_SHOVEL");
        put("钻石铲", "DIAMOND_SHOVEL");
        put("木锄", "WOODEN_HOE");
        put("弓", "BOW");
        put("弩", "CROSSBOW");
        put("三叉戟", "TRIDENT");
        put("箭", "ARROW");
        put("光灵箭", "SPECTRAL_ARROW");
        put("盾牌", "SHIELD");
        put("钓鱼竿", "FISHING_ROD");
        put("打火石", "FLINT_AND_STEEL");
        put("剪刀", "SHEARS");
        put("指南针", "COMPASS");
        put("钟", "CLOCK");
        put("命名牌", "NAME_TAG");
        put("鞍", "SADDLE");

        // Armor
        put("皮革帽子", "LEATHER_HELMET");
        put("皮革胸甲", "LEATHER_CHESTPLATE");
        put("皮革裤子", "LEATHER_LEGGINGS");
        put("皮革靴子", "LEATHER_BOOTS");
        put("铁头盔", "IRON_HELMET");
        put("铁胸甲", "IRON_CHESTPLATE");
        put("铁护腿", "IRON_LEGGINGS");
        put("铁靴子", "IRON_BOOTS");
        put("钻石头盔", "DIAMOND_HELMET");
        put("钻石胸甲", "DIAMOND_CHESTPLATE");
        put("钻石护腿", "DIAMOND_LEGGINGS");
        put("钻石靴子", "DIAMOND_BOOTS");
        put("下界合金头盔", "NETHERITE_HELMET");
        put("下界合金胸甲", "NETHERITE_CHESTPLATE");
        put("下界合金护腿", "NETHERITE_LEGGINGS");
        put("下界合金靴子", "NETHERITE_BOOTS");
        put("金头盔", "GOLDEN_HELMET");
        put("金胸甲", "GOLDEN_CHESTPLATE");
        put("金护腿", "GOLDEN_LEGGINGS");
        put("金靴子", "GOLDEN_BOOTS");
        put("锁链头盔", "CHAINMAIL_HELMET");
        put("锁链胸甲", "CHAINMAIL_CHESTPLATE");
        put("锁链护腿", "CHAINMAIL_LEGGINGS");
        put("锁链靴子", "CHAINMAIL_BOOTS");
        put("海龟壳", "TURTLE_HELMET");

        // Potions & items
        put("经验瓶", "EXPERIENCE_BOTTLE");
        put("附魔之瓶", "EXPERIENCE_BOTTLE");
        put("玻璃瓶", "GLASS_BOTTLE");
        put("水瓶", "POTION");
        put("书", "BOOK");
        put("书与笔", "WRITABLE_BOOK");
        put("附魔书", "ENCHANTED_BOOK");
        put("纸", "PAPER");
        put("线", "STRING");
        put("羽毛", "FEATHER");
        put("皮革", "LEATHER");
        put("骨头", "BONE");
        put("骨粉", "BONE_MEAL");
        put("火药", "GUNPOWDER");
        put("火药粉", "GUNPOWDER");
        put("燧石", "FLINT");
        put("糖", "SUGAR");
        put("鸡蛋", "EGG");
        put("雪球", "SNOWBALL");
        put("史莱姆球", "SLIME_BALL");
        put("蜘蛛眼", "SPIDER_EYE");
        put("发酵蜘蛛眼", "FERMENTED_SPIDER_EYE");
        put("黏液块", "SLIME_BLOCK");
        put("蜂蜜块", "HONEY_BLOCK");
        put("蜜脾", "HONEYCOMB");
        put("唱片", "MUSIC_DISC_CAT");
        put("烟花火箭", "FIREWORK_ROCKET");
        put("烟花", "FIREWORK_ROCKET");
        put("烟火之星", "FIREWORK_STAR");
        put("地图", "MAP");
        put("空地图", "MAP");
        put("画", "PAINTING");
        put("物品展示框", "ITEM_FRAME");
        put("荧光物品展示框", "GLOW_ITEM_FRAME");
        put("盔甲架", "ARMOR_STAND");
        put("拴绳", "LEAD");
        put("碗", "BOWL");

        // Materials & dye
        put("砖", "BRICK");
        put("砖块", "BRICKS");
        put("下界砖", "NETHER_BRICK");
        put("下界砖块", "NETHER_BRICKS");
        put("末地石", "END_STONE");
        put("紫珀块", "PURPUR_BLOCK");
        put("海晶石", "PRISMARINE");
        put("暗海晶石", "DARK_PRISMARINE");
        put("海晶碎片", "PRISMARINE_SHARD");
        put("海晶砂粒", "PRISMARINE_CRYSTALS");
        put("鹦鹉螺壳", "NAUTILUS_SHELL");
        put("海洋之心", "HEART_OF_THE_SEA");
        put("潮涌核心", "CONDUIT");
        put("紫水晶碎片", "AMETHYST_SHARD");
        put("紫水晶块", "AMETHYST_BLOCK");
        put("铜喇叭", "GOAT_HORN");
        put("回响碎片", "ECHO_SHARD");
        put("锻造模板", "NETHERITE_UPGRADE_SMITHING_TEMPLATE");

        // Farming crops & seeds
        put("小麦", "WHEAT");
        put("小麦种子", "WHEAT_SEEDS");
        put("种子", "WHEAT_SEEDS");
        put("南瓜种子", "PUMPKIN_SEEDS");
        put("西瓜种子", "MELON_SEEDS");
        put("南瓜", "PUMPKIN");
        put("甘蔗", "SUGAR_CANE");
        put("仙人掌", "CACTUS");
        put("竹子", "BAMBOO");
        put("可可豆", "COCOA_BEANS");
        put("下界疣", "NETHER_WART");
        put("地狱疣", "NETHER_WART");

        put("白色染料", "WHITE_DYE");
        put("黑色染料", "BLACK_DYE");
        put("红色染料", "RED_DYE");
        put("蓝色染料", "BLUE_DYE");
        put("绿色染料", "GREEN_DYE");
        put("黄色染料", "YELLOW_DYE");
        put("橙色染料", "ORANGE_DYE");
        put("粉色染料", "PINK_DYE");
        put("紫色染料", "PURPLE_DYE");
        put("青色染料", "CYAN_DYE");
        put("淡蓝色染料", "LIGHT_BLUE_DYE");
        put("灰色染料", "GRAY_DYE");
        put("淡灰色染料", "LIGHT_GRAY_DYE");
        put("棕色染料", "BROWN_DYE");
        put("品红色染料", "MAGENTA_DYE");
        put("黄绿色染料", "LIME_DYE");

        put("白色羊毛", "WHITE_WOOL");
        put("羊毛", "WHITE_WOOL");
        put("红色羊毛", "RED_WOOL");
        put("黑色羊毛", "BLACK_WOOL");
        put("白色床", "WHITE_BED");
        put("床", "RED_BED");
        put("红色床", "RED_BED");

        // Nuggets & raw ores
        put("金粒", "GOLD_NUGGET");
        put("铁粒", "IRON_NUGGET");
        put("生铁", "RAW_IRON");
        put("粗铁", "RAW_IRON");
        put("生金", "RAW_GOLD");
        put("粗金", "RAW_GOLD");
        put("生铜", "RAW_COPPER");
        put("粗铜", "RAW_COPPER");
        put("钻石粒", "DIAMOND");
    }

    private MaterialNames() {
    }

    /**
     * Looks the id up with Material.matchMaterial at load time, so a name whose id is missing on
     * the running server version is skipped instead of failing class initialization. A later put
     * with the same Chinese key would overwrite the earlier one, while the lower-case alias goes
     * in only if no key already holds that text.
     */
    private static void put(String cn, String material) {
        Material m = Material.matchMaterial(material);
        if (m != null) {
            CN.put(cn, m);
            CN.putIfAbsent(cn.toLowerCase(Locale.ROOT), m);
        }
    }

    /**
     * Returns null for null or blank input and for any name that none of the four lookups
     * recognizes. The input is trimmed before every step, so surrounding whitespace never affects
     * the match.
     */
    public static Material resolve(String raw) {
        if (raw == null) {
            return null;
        }
        String name = raw.trim();
        if (name.isEmpty()) {
            return null;
        }
        // Exact match comes first, so a configured Chinese name or a lower-case alias such as
        // "tnt" resolves without calling into Bukkit.
        Material byCn = CN.get(name);
        if (byCn != null) {
            return byCn;
        }
        // Removes ASCII spaces and U+3000 ideographic spaces from inside the name, so a value
        // typed with spacing between its characters still hits the table. Case is left as typed,
        // so "T N T" compacts to "TNT" and matches the upper-case key.
        String compact = name.replace(" ", "").replace("\u3000", "");
        byCn = CN.get(compact);
        if (byCn != null) {
            return byCn;
        }
        // Builds an enum-style id: "diamond sword" and "diamond-sword" both become DIAMOND_SWORD
        // before Bukkit matching.
        String id = name.toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        Material m = Material.matchMaterial(id);
        if (m != null) {
            return m;
        }
        // The last resort passes true to matchMaterial, which makes Bukkit look the id up among
        // legacy material names. If that also fails, the result is null.
        return Material.matchMaterial(id, true);
    }

    /**
     * Returns Material.name() for YAML storage (English); unresolved input is returned
     * trimmed and upper-cased.
     */
    public static String toId(String raw) {
        // A blank string resolves to nothing and falls through to the fallback, which then returns
        // an empty string.
        Material m = resolve(raw);
        // In the fallback, "my item" becomes "MY_ITEM". Hyphens are kept here, unlike in the id
        // built inside resolve, so "my-item" stays "MY-ITEM".
        return m != null ? m.name() : raw.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Normalize one loot line: "材料" or "材料:min:max" (CN or EN id).
     * Unknown Chinese material is kept as-is (no guess).
     */
    public static String normalizeLootLine(String line) {
        if (line == null) {
            return null;
        }
        String t = line.trim();
        // Blank lines and lines starting with # come back trimmed but otherwise untouched, so
        // comments in the loot list survive normalization.
        if (t.isEmpty() || t.startsWith("#")) {
            return t;
        }
        // Splits at whichever colon, ASCII or full-width, appears first.
        int colon = indexOfSeparator(t);
        if (colon < 0) {
            // With no amount part, the whole line is a material name. An unknown name is returned
            // trimmed, as typed.
            Material m = resolve(t);
            return m != null ? m.name() : t;
        }
        String head = t.substring(0, colon).trim();
        // rest keeps the separator itself, so the amounts are reattached with their leading colon
        // and no separator has to be inserted.
        String rest = t.substring(colon);
        Material m = resolve(head);
        // For an unknown material, the line is returned trimmed with its full-width colons left in
        // place.
        if (m == null) {
            return t;
        }
        // Every full-width colon in the amount part becomes ASCII. For example, "diamond : 2：5"
        // splits at index 8 into head "diamond" and rest ": 2：5". The result is "DIAMOND: 2:5",
        // with the space after the first colon kept.
        String normalizedRest = rest.replace('：', ':');
        if (normalizedRest.startsWith("：")) {
            normalizedRest = ":" + normalizedRest.substring(1);
        }
        return m.name() + normalizedRest.replace('：', ':');
    }

    /**
     * Returns -1 when the text has neither colon; otherwise it returns the smaller index of the
     * two.
     */
    private static int indexOfSeparator(String t) {
        int asciiColon = t.indexOf(':');
        int fullWidthColon = t.indexOf('：');
        if (asciiColon < 0) {
            return fullWidthColon;
        }
        if (fullWidthColon < 0) {
            return asciiColon;
        }
        return Math.min(asciiColon, fullWidthColon);
    }

    /**
     * Read-only view over the live table, including the lower-case aliases, iterated in insertion
     * order. Any attempt to modify it throws UnsupportedOperationException.
     */
    public static Map<String, Material> chineseMap() {
        return Collections.unmodifiableMap(CN);
    }
}
