/*
 * Identifies packet kinds by direction and name, and maps the class names of packet objects to
 * them. Each constant in Play.Client and Play.Server is built by of(), which registers one
 * instance per DIRECTION/NAME id in BY_ID and files its name and listed class names under
 * normalized keys in ALIAS. fromHandle resolves a packet object through matchClass, which walks
 * the class hierarchy, then tries a name with common prefixes stripped, and falls back to an
 * unregistered unknown type. valueOf tries an exact id before a normalized alias. The static block
 * forces both holder classes to register before any lookup.
 */
package com.selmetix.protocol;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 包类型标识。
 *
 * <p>不使用 Minecraft 内部枚举。识别包时按 NMS packet 类名查表，
 * 失败则降级为 {@code PacketType.unknown(direction, simpleName)}，不崩溃。
 */
public final class PacketType {

    /**
     * Insertion-ordered registry keyed by ids such as CLIENT/CHAT. Only of() writes to it, so it
     * holds just the declared constants.
     */
    private static final Map<String, PacketType> BY_ID = new LinkedHashMap<>();
    /**
     * Maps normalized names and class names to types. Keys are shared across directions, so a
     * later put replaces an earlier one. For example, the name key chat ends up pointing at
     * whichever of Client.CHAT and Server.CHAT registered last, and that depends on which holder
     * class loaded first. The same applies to position, abilities, keep_alive, custom_payload,
     * transaction and close_window.
     */
    private static final Map<String, PacketType> ALIAS = new ConcurrentHashMap<>();

    private final PacketDirection direction;
    private final String name;
    private final String id;

    private PacketType(PacketDirection direction, String name) {
        this.direction = direction;
        this.name = name;
        // The id includes the direction, so Client.CHAT (CLIENT/CHAT) and Server.CHAT
        // (SERVER/CHAT) are distinct and unequal.
        this.id = direction.name() + "/" + name;
    }

    // ───────────────────────────── 常用 C→S ─────────────────────────────
    public static final class Play {

        private Play() {}

        public static final class Client {
            private Client() {}

            /**
             * ServerboundPlayerInputPacket is listed here and again under STEER_VEHICLE. Since
             * STEER_VEHICLE is assigned later in this class, that class name resolves to
             * STEER_VEHICLE.
             */
            public static final PacketType FLYING                  = of(PacketDirection.CLIENT, "FLYING",
                    "PacketPlayInFlying",
                    "ServerboundMovePlayerPacket",
                    "ServerboundPlayerPositionPacket",
                    "ServerboundPlayerPosLookPacket",
                    "ServerboundPlayerRotationPacket",
                    "ServerboundPlayerInputPacket");
            /**
             * A ServerboundMovePlayerPacket$Pos object reaches POSITION through its binary name,
             * normalized to serverboundmoveplayerpacket.pos. Its simple name Pos matches no alias.
             */
            public static final PacketType POSITION                = of(PacketDirection.CLIENT, "POSITION",
                    "PacketPlayInPosition",
                    "ServerboundMovePlayerPacket$Pos");
            public static final PacketType LOOK                    = of(PacketDirection.CLIENT, "LOOK",
                    "PacketPlayInLook",
                    "ServerboundMovePlayerPacket$Rot");
            public static final PacketType POSITION_LOOK           = of(PacketDirection.CLIENT, "POSITION_LOOK",
                    "PacketPlayInPositionLook",
                    "ServerboundMovePlayerPacket$PosRot");
            public static final PacketType USE_ENTITY              = of(PacketDirection.CLIENT, "USE_ENTITY",
                    "PacketPlayInUseEntity",
                    "ServerboundInteractPacket");
            public static final PacketType ARM_ANIMATION           = of(PacketDirection.CLIENT, "ARM_ANIMATION",
                    "PacketPlayInArmAnimation",
                    "ServerboundSwingPacket");
            public static final PacketType BLOCK_DIG               = of(PacketDirection.CLIENT, "BLOCK_DIG",
                    "PacketPlayInBlockDig",
                    "ServerboundPlayerActionPacket");
            public static final PacketType BLOCK_PLACE             = of(PacketDirection.CLIENT, "BLOCK_PLACE",
                    "PacketPlayInBlockPlace",
                    "PacketPlayInUseItem",
                    "ServerboundUseItemOnPacket",
                    "ServerboundUseItemPacket");
            public static final PacketType WINDOW_CLICK            = of(PacketDirection.CLIENT, "WINDOW_CLICK",
                    "PacketPlayInWindowClick",
                    "ServerboundContainerClickPacket");
            public static final PacketType CLOSE_WINDOW            = of(PacketDirection.CLIENT, "CLOSE_WINDOW",
                    "PacketPlayInCloseWindow",
                    "ServerboundContainerClosePacket");
            public static final PacketType HELD_ITEM_SLOT          = of(PacketDirection.CLIENT, "HELD_ITEM_SLOT",
                    "PacketPlayInHeldItemSlot",
                    "ServerboundSetCarriedItemPacket");
            public static final PacketType ENTITY_ACTION           = of(PacketDirection.CLIENT, "ENTITY_ACTION",
                    "PacketPlayInEntityAction",
                    "ServerboundPlayerCommandPacket");
            public static final PacketType ABILITIES               = of(PacketDirection.CLIENT, "ABILITIES",
                    "PacketPlayInAbilities",
                    "ServerboundPlayerAbilitiesPacket");
            public static final PacketType CHAT                    = of(PacketDirection.CLIENT, "CHAT",
                    "PacketPlayInChat",
                    "ServerboundChatPacket",
                    "ServerboundChatCommandPacket");
            public static final PacketType KEEP_ALIVE              = of(PacketDirection.CLIENT, "KEEP_ALIVE",
                    "PacketPlayInKeepAlive",
                    "ServerboundKeepAlivePacket");
            public static final PacketType CUSTOM_PAYLOAD          = of(PacketDirection.CLIENT, "CUSTOM_PAYLOAD",
                    "PacketPlayInCustomPayload",
                    "ServerboundCustomPayloadPacket");
            public static final PacketType STEER_VEHICLE           = of(PacketDirection.CLIENT, "STEER_VEHICLE",
                    "PacketPlayInSteerVehicle",
                    "ServerboundPlayerInputPacket");
            public static final PacketType SPECTATE                = of(PacketDirection.CLIENT, "SPECTATE",
                    "PacketPlayInSpectate",
                    "ServerboundTeleportToEntityPacket");
            /**
             * Several unrelated class names map to TRANSACTION, so a listener that must tell them
             * apart has to look at the handle's class.
             */
            public static final PacketType TRANSACTION             = of(PacketDirection.CLIENT, "TRANSACTION",
                    "PacketPlayInTransaction",
                    "ServerboundPongPacket",
                    "ServerboundContainerAckPacket");
        }

        // ───────────────────────────── 常用 S→C ─────────────────────────────
        public static final class Server {
            private Server() {}

            public static final PacketType ENTITY_TELEPORT         = of(PacketDirection.SERVER, "ENTITY_TELEPORT",
                    "PacketPlayOutEntityTeleport",
                    "ClientboundTeleportEntityPacket");
            public static final PacketType ENTITY_VELOCITY         = of(PacketDirection.SERVER, "ENTITY_VELOCITY",
                    "PacketPlayOutEntityVelocity",
                    "ClientboundSetEntityMotionPacket");
            public static final PacketType ENTITY_METADATA         = of(PacketDirection.SERVER, "ENTITY_METADATA",
                    "PacketPlayOutEntityMetadata",
                    "ClientboundSetEntityDataPacket");
            public static final PacketType ENTITY_DESTROY          = of(PacketDirection.SERVER, "ENTITY_DESTROY",
                    "PacketPlayOutEntityDestroy",
                    "ClientboundRemoveEntitiesPacket");
            public static final PacketType SPAWN_ENTITY            = of(PacketDirection.SERVER, "SPAWN_ENTITY",
                    "PacketPlayOutSpawnEntity",
                    "ClientboundAddEntityPacket");
            public static final PacketType NAMED_ENTITY_SPAWN      = of(PacketDirection.SERVER, "NAMED_ENTITY_SPAWN",
                    "PacketPlayOutNamedEntitySpawn",
                    "ClientboundAddPlayerPacket");
            public static final PacketType POSITION                = of(PacketDirection.SERVER, "POSITION",
                    "PacketPlayOutPosition",
                    "ClientboundPlayerPositionPacket");
            public static final PacketType ABILITIES               = of(PacketDirection.SERVER, "ABILITIES",
                    "PacketPlayOutAbilities",
                    "ClientboundPlayerAbilitiesPacket");
            public static final PacketType KEEP_ALIVE              = of(PacketDirection.SERVER, "KEEP_ALIVE",
                    "PacketPlayOutKeepAlive",
                    "ClientboundKeepAlivePacket");
            public static final PacketType CUSTOM_PAYLOAD          = of(PacketDirection.SERVER, "CUSTOM_PAYLOAD",
                    "PacketPlayOutCustomPayload",
                    "ClientboundCustomPayloadPacket");
            public static final PacketType TITLE                   = of(PacketDirection.SERVER, "TITLE",
                    "PacketPlayOutTitle",
                    "ClientboundSetTitleTextPacket",
                    "ClientboundSetSubtitleTextPacket",
                    "ClientboundSetTitlesAnimationPacket");
            public static final PacketType CHAT                    = of(PacketDirection.SERVER, "CHAT",
                    "PacketPlayOutChat",
                    "ClientboundSystemChatPacket",
                    "ClientboundPlayerChatPacket");
            public static final PacketType TRANSACTION             = of(PacketDirection.SERVER, "TRANSACTION",
                    "PacketPlayOutTransaction",
                    "ClientboundContainerAckPacket",
                    "ClientboundPingPacket");
            public static final PacketType EXPLOSION               = of(PacketDirection.SERVER, "EXPLOSION",
                    "PacketPlayOutExplosion",
                    "ClientboundExplodePacket");
            public static final PacketType BLOCK_CHANGE            = of(PacketDirection.SERVER, "BLOCK_CHANGE",
                    "PacketPlayOutBlockChange",
                    "ClientboundBlockUpdatePacket");
            public static final PacketType MULTI_BLOCK_CHANGE      = of(PacketDirection.SERVER, "MULTI_BLOCK_CHANGE",
                    "PacketPlayOutMultiBlockChange",
                    "ClientboundSectionBlocksUpdatePacket");
            public static final PacketType WORLD_PARTICLES         = of(PacketDirection.SERVER, "WORLD_PARTICLES",
                    "PacketPlayOutWorldParticles",
                    "ClientboundLevelParticlesPacket");
            /**
             * ClientboundMoveEntityPacket itself and its $Pos nested class both resolve here.
             * $PosRot and $Rot have their own types below.
             */
            public static final PacketType REL_ENTITY_MOVE         = of(PacketDirection.SERVER, "REL_ENTITY_MOVE",
                    "PacketPlayOutRelEntityMove",
                    "ClientboundMoveEntityPacket",
                    "ClientboundMoveEntityPacket$Pos");
            public static final PacketType REL_ENTITY_MOVE_LOOK    = of(PacketDirection.SERVER, "REL_ENTITY_MOVE_LOOK",
                    "PacketPlayOutRelEntityMoveLook",
                    "ClientboundMoveEntityPacket$PosRot");
            public static final PacketType ENTITY_LOOK             = of(PacketDirection.SERVER, "ENTITY_LOOK",
                    "PacketPlayOutEntityLook",
                    "ClientboundMoveEntityPacket$Rot");
            public static final PacketType ENTITY_HEAD_ROTATION    = of(PacketDirection.SERVER, "ENTITY_HEAD_ROTATION",
                    "PacketPlayOutEntityHeadRotation",
                    "ClientboundRotateHeadPacket");
            public static final PacketType SET_SLOT                = of(PacketDirection.SERVER, "SET_SLOT",
                    "PacketPlayOutSetSlot",
                    "ClientboundContainerSetSlotPacket");
            public static final PacketType WINDOW_ITEMS            = of(PacketDirection.SERVER, "WINDOW_ITEMS",
                    "PacketPlayOutWindowItems",
                    "ClientboundContainerSetContentPacket");
            public static final PacketType CLOSE_WINDOW            = of(PacketDirection.SERVER, "CLOSE_WINDOW",
                    "PacketPlayOutCloseWindow",
                    "ClientboundContainerClosePacket");
            public static final PacketType OPEN_WINDOW             = of(PacketDirection.SERVER, "OPEN_WINDOW",
                    "PacketPlayOutOpenWindow",
                    "ClientboundOpenScreenPacket");
            public static final PacketType PLAYER_INFO             = of(PacketDirection.SERVER, "PLAYER_INFO",
                    "PacketPlayOutPlayerInfo",
                    "ClientboundPlayerInfoUpdatePacket",
                    "ClientboundPlayerInfoRemovePacket");
            public static final PacketType RESPAWN                 = of(PacketDirection.SERVER, "RESPAWN",
                    "PacketPlayOutRespawn",
                    "ClientboundRespawnPacket");
            public static final PacketType GAME_STATE_CHANGE       = of(PacketDirection.SERVER, "GAME_STATE_CHANGE",
                    "PacketPlayOutGameStateChange",
                    "ClientboundGameEventPacket");
        }
    }

    /**
     * When DIRECTION/NAME is already registered, only the new aliases are added to the existing
     * instance, so one id never gets a second instance.
     */
    private static PacketType of(PacketDirection dir, String name, String... aliases) {
        String key = dir.name() + "/" + name;
        PacketType t = BY_ID.get(key);
        if (t != null) {
            for (String a : aliases) registerAlias(a, t);
            return t;
        }
        t = new PacketType(dir, name);
        BY_ID.put(key, t);
        // The constant's own name is an alias too, which lets valueOf("FLYING") and the loose
        // match in matchClass work.
        registerAlias(name, t);
        for (String a : aliases) registerAlias(a, t);
        return t;
    }

    private static void registerAlias(String raw, PacketType type) {
        // Null or blank aliases are dropped before norm runs, so norm never sees a null.
        if (raw == null || raw.isBlank()) return;
        ALIAS.put(norm(raw), type);
    }

    public PacketDirection getDirection() { return direction; }
    public String name() { return name; }
    public String getId() { return id; }

    /**
     * 根据 NMS Packet 实例识别类型。<b>不依赖枚举</b>，按类名查表。
     *
     * <p>未知类型返回 {@link #unknown(PacketDirection, String)}，<b>不抛异常</b>。
     */
    public static PacketType fromHandle(Object handle, PacketDirection direction) {
        // A null handle gives an unknown type named null instead of throwing.
        if (handle == null) return unknown(direction, "null");
        Class<?> c = handle.getClass();
        // The direction passed here also filters matches, so a class name filed under the other
        // direction yields an unknown type.
        PacketType hit = matchClass(c, direction);
        if (hit != null) return hit;
        return unknown(direction, c.getSimpleName());
    }

    /**
     * Walks from the concrete class up to, but not including, Object, checking the simple name and
     * then the binary name without its package (Outer$Inner for nested classes). A hit with the
     * wrong direction is passed over rather than returned; a null direction accepts any.
     */
    private static PacketType matchClass(Class<?> c, PacketDirection direction) {
        for (Class<?> cur = c; cur != null && cur != Object.class; cur = cur.getSuperclass()) {
            PacketType t = ALIAS.get(norm(cur.getSimpleName()));
            if (t != null && (direction == null || t.direction == direction)) return t;
            // lastIndexOf('.') + 1 cuts off the package. For a class in the default package it
            // returns -1, and the whole name is kept.
            t = ALIAS.get(norm(cur.getName().substring(cur.getName().lastIndexOf('.') + 1)));
            if (t != null && (direction == null || t.direction == direction)) return t;
        }
        // 宽松匹配：去掉 PacketPlayIn/PacketPlayOut/Serverbound/Clientbound/Packet 再试
        String sn = c.getSimpleName();
        // Only the concrete class is tried this way, and every occurrence of each prefix is
        // removed. Example: an unregistered ServerboundTransactionPacket becomes Transaction. Its
        // key transaction is a shared name alias, so the match succeeds only if that entry
        // currently belongs to the requested direction.
        String loose = sn.replace("PacketPlayIn", "")
                .replace("PacketPlayOut", "")
                .replace("Serverbound", "")
                .replace("Clientbound", "")
                .replace("Packet", "");
        PacketType t = ALIAS.get(norm(loose));
        // A direction mismatch here leaves no match at all, and fromHandle then builds an unknown
        // type.
        if (t != null && (direction == null || t.direction == direction)) return t;
        return null;
    }

    /**
     * The result is not registered, so it is absent from values() and valueOf, and each call makes
     * a new object. Two unknowns with the same direction and name still compare equal through
     * their id. A null direction becomes SERVER, e.g. unknown(null, "Foo") has id
     * SERVER/UNKNOWN:Foo.
     */
    public static PacketType unknown(PacketDirection direction, String simpleName) {
        return new PacketType(direction == null ? PacketDirection.SERVER : direction,
                "UNKNOWN:" + (simpleName == null ? "?" : simpleName));
    }

    public static PacketType valueOf(String id) {
        // The exact id lookup is case sensitive: CLIENT/CHAT matches, but client/chat does not,
        // and ids are not stored in ALIAS either.
        PacketType t = BY_ID.get(id);
        if (t != null) return t;
        // Accepts a name or class name in any case. A name used by both directions, such as CHAT,
        // returns whichever type last took that alias.
        t = ALIAS.get(norm(id));
        if (t != null) return t;
        throw new IllegalArgumentException("Unknown PacketType: " + id);
    }

    public static Set<PacketType> values() {
        // Set.copyOf has no defined iteration order, so the registration order of BY_ID is not
        // kept in this snapshot.
        return Collections.unmodifiableSet(Set.copyOf(BY_ID.values()));
    }

    private static String norm(String s) {
        // Example: ServerboundMovePlayerPacket$Pos becomes serverboundmoveplayerpacket.pos, and
        // a-b becomes a_b.
        return s.toLowerCase(Locale.ROOT).replace('$', '.').replace('-', '_').trim();
    }

    // 提前触发 Play.Client 与 Play.Server 的静态字段注册
    static {
        // Must stay below the BY_ID and ALIAS initializers: forcing Play.Client and Play.Server
        // here calls of(), which needs both maps already assigned.
        // When the first access came through Play.Client or Play.Server, that class is still
        // initialising here and its fields read null, so they are only touched, not checked.
        Object warm = Play.Client.FLYING;
        warm = Play.Server.CHAT;
    }

    @Override
    public String toString() { return id; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality and hashCode use only the id, so both constants and unknown types compare by
        // DIRECTION/NAME.
        if (o instanceof PacketType that) return Objects.equals(id, that.id);
        return false;
    }

    @Override
    public int hashCode() { return id.hashCode(); }
}
