/*
 * Sends the packets a Bedrock client gets right after StartGame, answers its chunk radius requests
 * and later pushes real player state taken from Bukkit. afterStartGame stores the entity id and
 * radius in the shared BedrockPlaySession, then runs each send step through sendQuiet, so a step
 * that throws is logged and the next steps still run. The chunk step sends a publisher update
 * centred on the spawn block, then one empty LevelChunk packet per chunk inside a circle of the
 * radius. syncFromBukkit later replaces the default attributes, the empty main and armor
 * containers and the no-flight abilities with the player's values.
 */
package com.selmetix.bedrock;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.protocol.bedrock.BedrockServerSession;
import org.cloudburstmc.protocol.bedrock.data.Ability;
import org.cloudburstmc.protocol.bedrock.data.AbilityLayer;
import org.cloudburstmc.protocol.bedrock.data.AttributeData;
import org.cloudburstmc.protocol.bedrock.data.PlayerPermission;
import org.cloudburstmc.protocol.bedrock.data.command.CommandPermission;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.packet.AvailableEntityIdentifiersPacket;
import org.cloudburstmc.protocol.bedrock.packet.BiomeDefinitionListPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChunkRadiusUpdatedPacket;
import org.cloudburstmc.protocol.bedrock.packet.CreativeContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventoryContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemComponentPacket;
import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkChunkPublisherUpdatePacket;
import org.cloudburstmc.protocol.bedrock.packet.SetTimePacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAbilitiesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAttributesPacket;

/**
 * 基岩版 StartGame 后的最小必要下行包：物品组件、创造物品、生物群系、实体标识、
 * 时间、能力、属性、区块半径、区块发布者与空区块、空背包。
 * 空区块的数据为每个子区块一个空字节，再加一个结尾边界字节。
 */
public final class BedrockWorldPipeline {

    /** 每个子区块写入的空数据。 */
    private static final byte[] EMPTY_BIOME = { 0 };
    /** 初始视距（区块）。 */
    private static final int DEFAULT_RADIUS = 8;

    /**
     * Only static methods are offered, so instances are never made.
     */
    private BedrockWorldPipeline() {}

    /** StartGame 后调用 */
    public static void afterStartGame(Logger log,
                                      BedrockServerSession session,
                                      BedrockPlaySession play,
                                      Location spawn,
                                      long entityId,
                                      int protocol) {
        // Both ids get the same value, and syncFromBukkit later reads runtimeEntityId for its
        // attribute and ability packets.
        play.runtimeEntityId = entityId;
        play.uniqueEntityId = entityId;
        play.chunkRadius = DEFAULT_RADIUS;
        // The steps run in this fixed order, and each is wrapped on its own, so one failing step
        // does not stop the rest.
        sendQuiet(log, session, () -> sendItemComponent(session));
        sendQuiet(log, session, () -> sendCreativeContent(session));
        sendQuiet(log, session, () -> sendBiomes(session));
        sendQuiet(log, session, () -> sendEntityIdentifiers(session));
        sendQuiet(log, session, () -> sendTime(session, spawn));
        // The first abilities always deny flight, and a null player makes sendAttributes use its
        // defaults of 20 health and 20 food.
        sendQuiet(log, session, () -> sendAbilities(session, entityId, false));
        sendQuiet(log, session, () -> sendAttributes(session, entityId, null));
        sendQuiet(log, session, () -> sendChunkRadius(session, DEFAULT_RADIUS));
        // The publisher update goes out before the chunks inside the same call, and the whole step
        // is skipped when spawn is null.
        sendQuiet(log, session, () -> sendPublisherAndChunks(session, spawn, DEFAULT_RADIUS));
        sendQuiet(log, session, () -> sendEmptyInventories(session));
    }

    /** 处理 {@code RequestChunkRadius}；立即用 {@code ChunkRadiusUpdated} 确认。 */
    public static void onChunkRadiusRequest(BedrockServerSession session,
                                            BedrockPlaySession play,
                                            int requestedRadius) {
        // Non-positive requests become DEFAULT_RADIUS, and the result is then clamped to 2..16;
        // for example 0 gives 8, 1 gives 2, 12 stays 12 and 40 gives 16.
        int r = Math.max(2, Math.min(16, requestedRadius <= 0 ? DEFAULT_RADIUS : requestedRadius));
        play.chunkRadius = r;
        sendChunkRadius(session, r);
        NetworkChunkPublisherUpdatePacket pub = new NetworkChunkPublisherUpdatePacket();
        // The casts truncate toward zero, so x = -3.7 becomes -3 rather than the containing block
        // -4.
        pub.setPosition(Vector3i.from((int) play.x, (int) play.y, (int) play.z));
        // Shifting by 4 turns chunks into blocks; a radius of 8 chunks is sent as 128.
        pub.setRadius(r << 4);
        session.sendPacket(pub);
    }

    /** 从 Bukkit 玩家同步属性、背包与能力。 */
    public static void syncFromBukkit(Logger log,
                                      BedrockServerSession session,
                                      BedrockPlaySession play,
                                      Player p) {
        // For a null or offline player nothing is sent.
        if (p == null || !p.isOnline()) return;
        try {
            sendAttributes(session, play.runtimeEntityId, p);
            syncInventory(session, p);
            // Abilities are resent on every sync; flight is enabled only for creative, spectator
            // or flight-allowed players.
            sendAbilities(session, play.runtimeEntityId,
                    p.getGameMode() == GameMode.CREATIVE
                    || p.getGameMode() == GameMode.SPECTATOR
                    || p.getAllowFlight());
        } catch (Throwable t) {
            // Any throw ends the whole sync, so if the main inventory send fails, the armor and
            // ability packets after it are not sent.
            if (log != null) {
                log.warning("[Bedrock] syncFromBukkit: " + t.getMessage());
            }
        }
    }

    // ---------- 内部发包 ----------

    private static void sendItemComponent(BedrockServerSession session) {
        // The packet is sent with none of its fields set.
        ItemComponentPacket pk = new ItemComponentPacket();
        session.sendPacket(pk);
    }

    private static void sendCreativeContent(BedrockServerSession session) {
        // 空的创造物品包，创造栏留空。
        CreativeContentPacket pk = new CreativeContentPacket();
        session.sendPacket(pk);
    }

    private static void sendBiomes(BedrockServerSession session) {
        BiomeDefinitionListPacket pk = new BiomeDefinitionListPacket();
        try {
            // If setting the definitions throws, the error is dropped and the packet is still
            // sent.
            pk.setDefinitions(NbtMap.EMPTY);
        } catch (Throwable ignored) {}
        session.sendPacket(pk);
    }

    private static void sendEntityIdentifiers(BedrockServerSession session) {
        AvailableEntityIdentifiersPacket pk = new AvailableEntityIdentifiersPacket();
        pk.setIdentifiers(NbtMap.EMPTY);
        session.sendPacket(pk);
    }

    private static void sendTime(BedrockServerSession session, Location spawn) {
        SetTimePacket pk = new SetTimePacket();
        int t = 1000;
        // The world time is a long and is narrowed to int, and 1000 is kept when there is no spawn
        // or world.
        if (spawn != null && spawn.getWorld() != null) t = (int) spawn.getWorld().getTime();
        pk.setTime(t);
        session.sendPacket(pk);
    }

    private static void sendAbilities(BedrockServerSession session, long entityId, boolean mayFly) {
        try {
            UpdateAbilitiesPacket pk = new UpdateAbilitiesPacket();
            pk.setUniqueEntityId(entityId);
            // The permission levels are the same for every player and do not depend on the Bukkit
            // player.
            pk.setPlayerPermission(PlayerPermission.MEMBER);
            pk.setCommandPermission(CommandPermission.ANY);
            AbilityLayer layer = new AbilityLayer();
            layer.setLayerType(AbilityLayer.Type.BASE);
            // The same set goes into both the set and the value collections, so every listed
            // ability is marked present and enabled, except flight when mayFly is false.
            Set<Ability> all = EnumSet.of(
                    Ability.BUILD, Ability.MINE,
                    Ability.DOORS_AND_SWITCHES, Ability.OPEN_CONTAINERS,
                    Ability.ATTACK_PLAYERS, Ability.ATTACK_MOBS, Ability.MAY_FLY,
                    Ability.FLYING, Ability.WALK_SPEED, Ability.FLY_SPEED);
            // abilitiesSet 与 abilityValues 同时填充同一组能力。
            layer.getAbilitiesSet().addAll(all);
            layer.getAbilityValues().addAll(all);
            // Only the value set loses MAY_FLY and FLYING; both stay in abilitiesSet, so they are
            // sent as present but off.
            if (!mayFly) layer.getAbilityValues().removeAll(EnumSet.of(Ability.MAY_FLY, Ability.FLYING));
            // The speeds are fixed constants and are not read from the player.
            layer.setWalkSpeed(0.10f);
            layer.setFlySpeed(0.05f);
            layer.setVerticalFlySpeed(1.0f);
            pk.setAbilityLayers(Collections.singletonList(layer));
            session.sendPacket(pk);
        } catch (Throwable ignored) {}
    }

    private static void sendAttributes(BedrockServerSession session, long entityId, Player p) {
        UpdateAttributesPacket pk = new UpdateAttributesPacket();
        pk.setRuntimeEntityId(entityId);
        List<AttributeData> list = new ArrayList<>();
        // When p is null, health, max health and food all default to 20.
        float health = p != null ? (float) p.getHealth() : 20f;
        float maxH = p != null ? (float) p.getMaxHealth() : 20f;
        float food = p != null ? (float) p.getFoodLevel() : 20f;
        // Each AttributeData takes name, minimum, maximum and current value, in that order.
        list.add(new AttributeData("minecraft:health", 0f, maxH, health));
        list.add(new AttributeData("minecraft:player.hunger", 0f, 20f, food));
        // Saturation, exhaustion, movement, level and experience are fixed values even when a
        // player is given; only health, max health and food come from p.
        list.add(new AttributeData("minecraft:player.saturation", 0f, 20f, 5f));
        list.add(new AttributeData("minecraft:player.exhaustion", 0f, 20f, 0f));
        list.add(new AttributeData("minecraft:movement", 0f, 0.5f, 0.1f));
        list.add(new AttributeData("minecraft:player.level", 0f, 24791f, 0f));
        list.add(new AttributeData("minecraft:player.experience", 0f, 1f, 0f));
        pk.setAttributes(list);
        session.sendPacket(pk);
    }

    private static void sendChunkRadius(BedrockServerSession session, int radius) {
        ChunkRadiusUpdatedPacket pk = new ChunkRadiusUpdatedPacket();
        pk.setRadius(radius);
        session.sendPacket(pk);
    }

    private static void sendPublisherAndChunks(BedrockServerSession session,
                                               Location spawn,
                                               int radius) {
        // A null spawn sends neither the publisher update nor any chunks.
        if (spawn == null) return;
        int bx = spawn.getBlockX();
        int by = spawn.getBlockY();
        int bz = spawn.getBlockZ();
        // The arithmetic shift rounds toward negative infinity, so block -1 is in chunk -1 and
        // block 17 is in chunk 1.
        int cx = bx >> 4;
        int cz = bz >> 4;

        // 告知客户端发布者中心与半径
        NetworkChunkPublisherUpdatePacket pub = new NetworkChunkPublisherUpdatePacket();
        pub.setPosition(org.cloudburstmc.math.vector.Vector3i.from(bx, by, bz));
        pub.setRadius(radius << 4); // 方块单位
        session.sendPacket(pub);

        // 发送圆形范围内的空区块，子区块数按世界高度计算。
        int subChunks = 24;
        // Without a world, 24 sub-chunks are assumed.
        World w = spawn.getWorld();
        if (w != null) {
            int minY = w.getMinHeight();
            int maxY = w.getMaxHeight();
            // The height range divided by 16, but never below 16; a world from -64 to 320 gives
            // 384 >> 4 = 24, and a range of 128 gives 8, which is raised to 16.
            subChunks = Math.max(16, (maxY - minY) >> 4);
        }
        // One payload array is built once and shared by every chunk packet in the loop.
        byte[] payload = emptyChunkPayload(subChunks);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only chunks with dx² + dz² ≤ radius² are sent; for radius 8 that is 197 chunks
                // instead of the 289 in the 17×17 square.
                if (dx * dx + dz * dz > radius * radius) continue;
                sendEmptyChunk(session, cx + dx, cz + dz, payload);
            }
        }
    }

    private static void sendEmptyChunk(BedrockServerSession session, int chunkX, int chunkZ, byte[] payload) {
        LevelChunkPacket pk = new LevelChunkPacket();
        pk.setChunkX(chunkX);
        pk.setChunkZ(chunkZ);
        // Each chunk goes out uncached with a sub-chunk count of zero, and its only content is the
        // shared payload.
        pk.setSubChunksLength(0);
        pk.setCachingEnabled(false);
        // A failure to set the dimension is ignored and the packet is still sent.
        try { pk.setDimension(0); } catch (Throwable ignored) {}
        // The buffer wraps the shared array instead of copying it, so every packet refers to the
        // same bytes.
        ByteBuf buf = Unpooled.wrappedBuffer(payload);
        pk.setData(buf);
        session.sendPacket(pk);
    }

    private static byte[] emptyChunkPayload(int subChunkCount) {
        // 每个子区块重复一次 EMPTY_BIOME，至少一个。
        int n = Math.max(1, subChunkCount);
        // With EMPTY_BIOME one byte long, 24 sub-chunks give 25 bytes, and since new arrays start
        // zeroed, every byte is 0.
        byte[] data = new byte[EMPTY_BIOME.length * n + 1]; // + 1 字节结尾边界
        for (int i = 0; i < n; i++) {
            System.arraycopy(EMPTY_BIOME, 0, data, i * EMPTY_BIOME.length, EMPTY_BIOME.length);
        }
        data[data.length - 1] = 0; // boundaryLen varuint = 0
        return data;
    }

    private static void sendEmptyInventories(BedrockServerSession session) {
        // 0 = 玩家主容器 36 格，另有 119（1 格）、120（4 格）、124（4 格）。
        // 先发送空内容（后续由 syncInventory 填充主容器）。
        sendAirContainer(session, 0, 36);
        sendAirContainer(session, 119, 1);
        sendAirContainer(session, 120, 4);
        sendAirContainer(session, 124, 4);
    }

    /**
     * The packet holds exactly size AIR entries, one per slot of the container.
     */
    private static void sendAirContainer(BedrockServerSession session, int containerId, int size) {
        InventoryContentPacket pk = new InventoryContentPacket();
        pk.setContainerId(containerId);
        List<ItemData> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) items.add(ItemData.AIR);
        pk.setContents(items);
        session.sendPacket(pk);
    }

    /**
     * The caller has already checked that p is not null and is online.
     */
    private static void syncInventory(BedrockServerSession session, Player p) {
        PlayerInventory inv = p.getInventory();
        // 主容器
        InventoryContentPacket pk = new InventoryContentPacket();
        pk.setContainerId(0);
        List<ItemData> items = new ArrayList<>(36);
        for (int i = 0; i < 36; i++) {
            // Slots 0 to 35 are mapped one by one, so list index i always matches Bukkit slot i.
            items.add(BedrockItemMapper.toBedrock(inv.getItem(i)));
        }
        pk.setContents(items);
        session.sendPacket(pk);
        // 护甲
        InventoryContentPacket armor = new InventoryContentPacket();
        armor.setContainerId(120);
        List<ItemData> arm = new ArrayList<>(4);
        // The order helmet, chestplate, leggings, boots fills the four armor slots; containers 119
        // and 124 are not updated here.
        arm.add(BedrockItemMapper.toBedrock(inv.getHelmet()));
        arm.add(BedrockItemMapper.toBedrock(inv.getChestplate()));
        arm.add(BedrockItemMapper.toBedrock(inv.getLeggings()));
        arm.add(BedrockItemMapper.toBedrock(inv.getBoots()));
        armor.setContents(arm);
        // Only a failed armor send is swallowed here; if the main container send throws, the error
        // reaches syncFromBukkit and the armor packet is never sent.
        try {
            session.sendPacket(armor);
        } catch (Throwable ignored) {}
    }

    /**
     * Failures are logged at FINE, which the default INFO level of java.util.logging does not
     * show, and nothing is logged when log is null.
     */
    private static void sendQuiet(Logger log, BedrockServerSession session, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            if (log != null) {
                log.fine("[Bedrock] pipeline skip: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
    }
}
