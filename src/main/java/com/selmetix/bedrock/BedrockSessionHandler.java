/*
 * Drives one Bedrock client connection from protocol negotiation to spawn, then relays its
 * movement, chat and form answers to the server. RequestNetworkSettings picks a codec and turns on
 * compression, and Login may pick it again. Login then builds and registers a BedrockPlaySession.
 * The resource pack reply leads to sendStartGame, which sends the world start, marks the session
 * spawned and attaches a Bukkit player on the main thread. The play field is shared state: it is
 * null before login and after disconnect, and the later handlers do nothing while it is null.
 * Failures disconnect the client with a reason, except in the movement and chat handlers, which
 * drop them silently.
 */
package com.selmetix.bedrock;

import com.selmetix.SelmeTix;
import com.selmetix.auth.AuthService;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.BedrockServerSession;
import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;
import org.cloudburstmc.protocol.bedrock.data.GameType;
import org.cloudburstmc.protocol.bedrock.data.PacketCompressionAlgorithm;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacketHandler;
import org.cloudburstmc.protocol.bedrock.packet.InventoryTransactionPacket;
import org.cloudburstmc.protocol.bedrock.packet.LoginPacket;
import org.cloudburstmc.protocol.bedrock.packet.ModalFormResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.NetworkSettingsPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerAuthInputPacket;
import org.cloudburstmc.protocol.bedrock.packet.RequestChunkRadiusPacket;
import org.cloudburstmc.protocol.bedrock.packet.RequestNetworkSettingsPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackClientResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePackStackPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePacksInfoPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetLocalPlayerAsInitializedPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.TextPacket;
import org.cloudburstmc.protocol.common.PacketSignal;

/**
 * Bedrock 协议分发；按客户端协议号协商编解码器。
 */
public final class BedrockSessionHandler implements BedrockPacketHandler {

    /**
     * Used for config values, logging and scheduling tasks on the Bukkit main thread.
     */
    private final SelmeTix plugin;
    /**
     * Gives access to the session registry, the auth forms and Bedrock chat broadcast.
     */
    private final BedrockBridgeService bridge;
    private final BedrockServerSession session;

    /**
     * Set only by a successful Login and cleared in onDisconnect, so every packet handler checks
     * it for null first.
     */
    private BedrockPlaySession play;
    /**
     * Holds the advertised default codec until applyClientProtocol replaces it with the codec
     * matched to the client's protocol.
     */
    private BedrockCodec codec;
    /**
     * True once any negotiation has succeeded; Login reads it to decide whether to negotiate
     * again.
     */
    private boolean negotiated;

    public BedrockSessionHandler(SelmeTix plugin, BedrockBridgeService bridge, BedrockServerSession session) {
        this.plugin = plugin;
        this.bridge = bridge;
        this.session = session;
        // Starts with the advertised codec so that Login has a codec to apply even if no earlier
        // negotiation took place.
        this.codec = BedrockCodecs.advertise();
    }

    @Override
    public PacketSignal handle(RequestNetworkSettingsPacket packet) {
        try {
            int clientProto = packet.getProtocolVersion();
            // If no codec matches, applyClientProtocol has already sent the failure status and
            // disconnected, so nothing more is sent.
            if (!applyClientProtocol(clientProto, "NetworkSettings")) {
                return PacketSignal.HANDLED;
            }
            NetworkSettingsPacket settings = new NetworkSettingsPacket();
            // A threshold of 1 with ZLIB tells the client to compress almost every packet from now
            // on.
            settings.setCompressionThreshold(1);
            settings.setCompressionAlgorithm(PacketCompressionAlgorithm.ZLIB);
            // The settings packet is sent immediately, before compression is turned on for this
            // session below.
            session.sendPacketImmediately(settings);
            try {
                session.setCompression(PacketCompressionAlgorithm.ZLIB);
            } catch (Throwable t) {
                plugin.getLogger().warning("[Bedrock] setCompression: " + t.getMessage());
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Bedrock] NetworkSettings: " + t.getMessage());
            // Protocol 0 is passed because no protocol is known at this point, so failIncompatible
            // reports it with the client-old status.
            failIncompatible(0, "network settings error");
        }
        return PacketSignal.HANDLED;
    }

    @Override
    public PacketSignal handle(LoginPacket packet) {
        try {
            int loginProto = 0;
            try {
                // If the getter throws, loginProto stays 0 and the codec already chosen is kept.
                loginProto = packet.getProtocolVersion();
            } catch (Throwable ignored) {
            }
            // Negotiates again when the login reports a protocol and either none was negotiated
            // yet or it differs from the current codec. For example, if NetworkSettings settled on
            // 800 and Login also reports 800, the else branch only applies the codec again.
            if (loginProto > 0 && (!negotiated || codec.getProtocolVersion() != loginProto)) {
                if (!applyClientProtocol(loginProto, "Login")) {
                    return PacketSignal.HANDLED;
                }
            } else {
                session.setCodec(codec);
            }

            String jwt = "";
            String extra = "";
            try {
                // Both login strings default to empty, and each getter is wrapped on its own, so
                // one failing getter does not stop the other from being read.
                jwt = String.valueOf(packet.getClientJwt());
            } catch (Throwable ignored) {
            }
            try {
                Object auth = packet.getAuthPayload();
                if (auth != null) {
                    extra = String.valueOf(auth);
                }
            } catch (Throwable ignored) {
            }

            BedrockLoginInfo info = BedrockLoginInfo.parse(jwt, extra);
            boolean requireXbox = plugin.getConfig().getBoolean("modules.bedrockbridge.require-xbox-auth", false);
            // A xuid of 0 means the parsed login carried no Xbox identity; that is rejected only
            // when the config option is on.
            if (requireXbox && info.xuid == 0L) {
                session.disconnect("Xbox authentication required", false);
                return PacketSignal.HANDLED;
            }
            String prefix = plugin.getConfig().getString("modules.bedrockbridge.username-prefix", ".");
            String bukkitName = BedrockIds.sanitizeName(info.displayName, prefix);
            // Players with a xuid get a UUID from it, so it stays the same if they change name;
            // others get a UUID from their sanitized name.
            UUID uuid = info.xuid != 0L
                    ? BedrockIds.uuidFromXuid(info.xuid)
                    : BedrockIds.uuidFromName(bukkitName);

            PlayStatusPacket ok = new PlayStatusPacket();
            ok.setStatus(PlayStatusPacket.Status.LOGIN_SUCCESS);
            session.sendPacket(ok);

            // An empty pack list is sent, and the client's ResourcePackClientResponse then moves
            // the handshake forward.
            ResourcePacksInfoPacket infoPk = new ResourcePacksInfoPacket();
            session.sendPacket(infoPk);

            // The session is registered here, before the game starts, so registry lookups and
            // onDisconnect cleanup work from this point on.
            play = new BedrockPlaySession(session, uuid, info.displayName, bukkitName, info.xuid);
            bridge.registry().register(play);
            plugin.getLogger().info("[Bedrock] 登录成功: " + bukkitName
                    + " xuid=" + info.xuid + " " + BedrockCodecs.humanLabel(codec)
                    + (BedrockCodecs.isLikelyExperimental(codec.getProtocolVersion()) ? " [实验协议]" : ""));
        } catch (Throwable t) {
            plugin.getLogger().warning("[Bedrock] Login 失败: " + t.getMessage());
            session.disconnect("Login failed", false);
        }
        return PacketSignal.HANDLED;
    }

    @Override
    public PacketSignal handle(ResourcePackClientResponsePacket packet) {
        try {
            ResourcePackClientResponsePacket.Status st = packet.getStatus();
            // HAVE_ALL_PACKS and SEND_PACKS get the pack stack; COMPLETED starts the game; REFUSED
            // disconnects; any other status is ignored.
            if (st == ResourcePackClientResponsePacket.Status.COMPLETED
                    || st == ResourcePackClientResponsePacket.Status.HAVE_ALL_PACKS
                    || st == ResourcePackClientResponsePacket.Status.SEND_PACKS) {
                if (st == ResourcePackClientResponsePacket.Status.HAVE_ALL_PACKS
                        || st == ResourcePackClientResponsePacket.Status.SEND_PACKS) {
                    ResourcePackStackPacket stack = new ResourcePackStackPacket();
                    stack.setForcedToAccept(false);
                    stack.setGameVersion(codec.getMinecraftVersion());
                    session.sendPacket(stack);
                }
                if (st == ResourcePackClientResponsePacket.Status.COMPLETED) {
                    sendStartGame();
                }
            } else if (st == ResourcePackClientResponsePacket.Status.REFUSED) {
                session.disconnect("Resource pack refused", false);
            }
        } catch (Throwable t) {
            // If reading or answering the response throws, the game is started anyway so the login
            // does not stall.
            sendStartGame();
        }
        return PacketSignal.HANDLED;
    }

    private void sendStartGame() {
        // The spawned flag makes sure StartGame is sent only once per session, and a missing play
        // session means login never finished.
        if (play == null || play.spawned.get()) {
            return;
        }
        try {
            org.bukkit.Location spawn = bridge.registry().spawnLocation();
            if (spawn == null) {
                session.disconnect("Server has no world", false);
                return;
            }
            // The session position starts at the world spawn, so movement and chunk code have a
            // position before the client moves.
            play.x = spawn.getX();
            play.y = spawn.getY();
            play.z = spawn.getZ();
            play.yaw = spawn.getYaw();
            play.pitch = spawn.getPitch();

            StartGamePacket start = new StartGamePacket();
            // The id falls between 1 and Integer.MAX_VALUE minus 1, and the same value is used as
            // both the runtime and the unique entity id.
            long eid = ThreadLocalRandom.current().nextLong(1, Integer.MAX_VALUE);
            play.runtimeEntityId = eid;
            play.uniqueEntityId = eid;
            // Each field is set through trySet, so a setter this packet class lacks is skipped and
            // does not abort the start.
            trySet(start, "setUniqueEntityId", eid);
            trySet(start, "setRuntimeEntityId", eid);
            trySet(start, "setPlayerGameType", GameType.SURVIVAL);
            // The 1.62 added to y here is the same offset applyMove subtracts from client
            // positions, so the stored y stays on the spawn's scale.
            trySet(start, "setPlayerPosition", Vector3f.from(play.x, play.y + 1.62, play.z));
            trySet(start, "setRotation", Vector3f.from(play.pitch, play.yaw, 0));
            trySet(start, "setSeed", spawn.getWorld().getSeed());
            trySet(start, "setDimensionId", 0);
            trySet(start, "setLevelId", "SelmeTix");
            trySet(start, "setLevelName", spawn.getWorld().getName());
            trySet(start, "setDefaultSpawn", Vector3i.from(spawn.getBlockX(), spawn.getBlockY(), spawn.getBlockZ()));
            try {
                // The enum is looked up by name; if the class or constant is absent, the movement
                // mode is left unset.
                Class<?> amm = Class.forName("org.cloudburstmc.protocol.bedrock.data.AuthoritativeMovementMode");
                Object clientMode = Enum.valueOf(amm.asSubclass(Enum.class), "CLIENT");
                trySet(start, "setAuthoritativeMovementMode", clientMode);
            } catch (Throwable ignored) {
            }
            trySet(start, "setServerEngine", "SelmeTix");
            // Codecs at protocol 776 or above get the flag set to true, and lower ones get false.
            trySet(start, "setBlockNetworkIdsHashed", codec.getProtocolVersion() >= 776);
            trySet(start, "setVanillaVersion", codec.getMinecraftVersion());
            trySet(start, "setEnchantmentSeed", ThreadLocalRandom.current().nextInt());
            trySet(start, "setCurrentTick", spawn.getWorld().getFullTime());
            trySet(start, "setDayCycleStopTime", 0);

            session.sendPacket(start);
            // World data follows StartGame and comes before PLAYER_SPAWN, which tells the client
            // it may spawn.
            BedrockWorldPipeline.afterStartGame(plugin.getLogger(), session, play, spawn, eid, codec.getProtocolVersion());

            PlayStatusPacket spawnPk = new PlayStatusPacket();
            spawnPk.setStatus(PlayStatusPacket.Status.PLAYER_SPAWN);
            session.sendPacket(spawnPk);
            // The flag is set only after the spawn status has gone out, so a failure earlier
            // leaves sendStartGame able to run again.
            play.spawned.set(true);

            // Joining a Bukkit player must happen on the main thread, so it runs in a scheduled
            // task. The auth prompt goes out even when tryJoin returns null.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player p = BedrockNmsPlayerFactory.tryJoin(
                        plugin,
                        play.uuid,
                        play.bukkitName,
                        spawn);
                play.bukkitPlayer = p;
                if (p != null) {
                    BedrockWorldPipeline.syncFromBukkit(plugin.getLogger(), session, play, p);
                }
                bridge.authForms().onSpawned(play);
            });
        } catch (Throwable t) {
            plugin.getLogger().warning("[Bedrock] StartGame: " + t.getMessage());
            session.disconnect("Failed to start game", false);
        }
    }

    @Override
    public PacketSignal handle(RequestChunkRadiusPacket packet) {
        if (play != null) {
            // The requested radius is handed to the world pipeline only once a play session
            // exists.
            BedrockWorldPipeline.onChunkRadiusRequest(session, play, packet.getRadius());
        }
        return PacketSignal.HANDLED;
    }

    @Override
    public PacketSignal handle(InventoryTransactionPacket packet) {
        // 暂不修改 Bukkit 背包
        return PacketSignal.HANDLED;
    }

    @Override
    public PacketSignal handle(SetLocalPlayerAsInitializedPacket packet) {
        // The login/register prompt is sent once, by authForms().onSpawned after spawn.
        return PacketSignal.HANDLED;
    }

    @Override
    public PacketSignal handle(MovePlayerPacket packet) {
        if (play == null) {
            return PacketSignal.HANDLED;
        }
        try {
            // Rotation Y is passed as yaw and X as pitch, which matches how PlayerAuthInput
            // unpacks its rotation below.
            applyMove(packet.getPosition(), packet.getRotation().getY(), packet.getRotation().getX());
        } catch (Throwable ignored) {
        }
        return PacketSignal.HANDLED;
    }

    @Override
    public PacketSignal handle(PlayerAuthInputPacket packet) {
        if (play == null) {
            return PacketSignal.HANDLED;
        }
        try {
            Vector3f rot = packet.getRotation();
            // A missing rotation becomes yaw 0 and pitch 0, while the position is still applied.
            float pitch = rot != null ? rot.getX() : 0;
            float yaw = rot != null ? rot.getY() : 0;
            applyMove(packet.getPosition(), yaw, pitch);
        } catch (Throwable ignored) {
        }
        return PacketSignal.HANDLED;
    }

    /**
     * Stores the client position in the play session, lowered by the offset added in
     * sendStartGame. A Bukkit teleport follows only when the registry marks the player as authed,
     * the Bukkit player is online, and the auth service does not still need a login.
     */
    private void applyMove(Vector3f pos, float yaw, float pitch) {
        // A null position leaves the stored coordinates unchanged.
        if (pos == null) {
            return;
        }
        // Players the registry has not authed still get their position tracked, but their Bukkit
        // player is never moved.
        if (!bridge.registry().isAuthed(play.uuid)) {
            play.x = pos.getX();
            play.y = pos.getY() - 1.62;
            play.z = pos.getZ();
            play.yaw = yaw;
            play.pitch = pitch;
            return;
        }
        play.x = pos.getX();
        play.y = pos.getY() - 1.62;
        play.z = pos.getZ();
        play.yaw = yaw;
        play.pitch = pitch;
        Player p = play.bukkitPlayer;
        if (p != null && p.isOnline()) {
            com.selmetix.auth.AuthService auth = bridge.registry().auth();
            // With auth enabled and login required, a player who has not logged in in Bukkit is
            // not teleported yet.
            if (auth != null && auth.enabled() && auth.requireLogin() && !auth.isLoggedIn(p)) {
                return;
            }
            Location loc = new Location(p.getWorld(), play.x, play.y, play.z, play.yaw, play.pitch);
            // The teleport runs on the main thread, and a failed teleport is dropped.
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    p.teleport(loc);
                } catch (Throwable ignored) {
                }
            });
        }
    }

    @Override
    public PacketSignal handle(TextPacket packet) {
        if (play == null) {
            return PacketSignal.HANDLED;
        }
        try {
            // Only plain chat is handled; other text types are ignored.
            if (packet.getType() != TextPacket.Type.CHAT) {
                return PacketSignal.HANDLED;
            }
            String msg = packet.getMessage();
            if (msg == null || msg.isBlank()) {
                return PacketSignal.HANDLED;
            }
            String trimmed = msg.trim();
            // Slash commands go to the auth forms before any auth check, so /login and /register
            // work while the player is locked out.
            if (trimmed.startsWith("/")) {
                bridge.authForms().handleCommand(play, trimmed.substring(1));
                return PacketSignal.HANDLED;
            }
            // Chat is blocked with a tip until the registry marks the player as authed.
            if (!bridge.registry().isAuthed(play.uuid)) {
                bridge.authForms().sendTip(play, "请先登录（表单或 /login /register）");
                return PacketSignal.HANDLED;
            }
            Player p = play.bukkitPlayer;
            if (p != null && p.isOnline()) {
                com.selmetix.auth.AuthService auth = bridge.registry().auth();
                // Even when the registry marks the player as authed, chat also waits until the
                // auth service reports the Bukkit player as logged in.
                if (auth != null && !auth.isLoggedIn(p)) {
                    bridge.authForms().sendTip(play, "请先 /login 或 /register");
                    return PacketSignal.HANDLED;
                }
                // A joined player chats through Bukkit on the main thread, so normal chat handling
                // applies.
                Bukkit.getScheduler().runTask(plugin, () -> p.chat(trimmed));
            } else {
                // Without an online Bukkit player, the line is broadcast to Bukkit and to other
                // Bedrock sessions through the bridge.
                String line = play.bukkitName + ": " + trimmed;
                Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(line));
                bridge.broadcastBedrockChat(line, play);
            }
        } catch (Throwable ignored) {
        }
        return PacketSignal.HANDLED;
    }

    @Override
    public PacketSignal handle(ModalFormResponsePacket packet) {
        if (play != null) {
            // Form answers go to the auth forms and are ignored before login.
            bridge.authForms().handleFormResponse(play, packet);
        }
        return PacketSignal.HANDLED;
    }

    @Override
    public void onDisconnect(CharSequence reason) {
        if (play != null) {
            // The bridge is told first, then play is cleared so that any packets still arriving
            // are ignored.
            bridge.onSessionClosed(play);
            play = null;
        }
    }

    /** @return false 若协议不支持并已断开 */
    private boolean applyClientProtocol(int clientProto, String stage) {
        // The distance read from config, 40 by default, is passed to the codec lookup together
        // with the client protocol.
        int distance = plugin.getConfig().getInt("modules.bedrockbridge.protocol-match-distance", 40);
        BedrockCodec match = BedrockCodecs.forClient(clientProto, distance);
        if (match == null) {
            plugin.getLogger().warning("[Bedrock] " + stage + " 不支持: " + BedrockCodecs.describeMatch(clientProto, null));
            failIncompatible(clientProto, "unsupported protocol");
            return false;
        }
        // On a match the codec field, the negotiated flag and the session codec are all updated
        // together, so that Login and sendStartGame use the same codec.
        codec = match;
        negotiated = true;
        session.setCodec(match);
        plugin.getLogger().info("[Bedrock] " + stage + " 协商: " + BedrockCodecs.describeMatch(clientProto, match));
        return true;
    }

    /**
     * Sends a failure status right away, ignoring any error in doing so, then disconnects with a
     * message giving the supported protocol range.
     */
    private void failIncompatible(int clientProto, String detail) {
        try {
            PlayStatusPacket fail = new PlayStatusPacket();
            // A protocol below the minimum gets client-old, above the maximum gets server-old, and
            // anything else, including 0 or a protocol within the range that matched no codec,
            // also gets client-old.
            if (clientProto > 0 && clientProto < BedrockCodecs.minProtocol()) {
                fail.setStatus(PlayStatusPacket.Status.LOGIN_FAILED_CLIENT_OLD);
            } else if (clientProto > BedrockCodecs.maxProtocol()) {
                fail.setStatus(PlayStatusPacket.Status.LOGIN_FAILED_SERVER_OLD);
            } else {
                fail.setStatus(PlayStatusPacket.Status.LOGIN_FAILED_CLIENT_OLD);
            }
            session.sendPacketImmediately(fail);
        } catch (Throwable ignored) {
        }
        String msg = "Unsupported Bedrock protocol " + clientProto
                + ". Supported: " + BedrockCodecs.minProtocol() + "-" + BedrockCodecs.maxProtocol()
                + " (" + detail + ")";
        session.disconnect(msg, false);
    }

    /**
     * Calls the first public one-argument method with the given name whose parameter type accepts
     * arg. If none fits or the call throws, nothing happens.
     */
    private static void trySet(Object target, String method, Object arg) {
        try {
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(method) || m.getParameterCount() != 1) {
                    continue;
                }
                Class<?> t = m.getParameterTypes()[0];
                // Numbers are accepted for primitive int, long, float or double parameters; a
                // Boolean is accepted for boolean.
                if (arg == null || t.isInstance(arg) || t.isPrimitive()
                        || (t == boolean.class && arg instanceof Boolean)
                        || (t == int.class && arg instanceof Number)
                        || (t == long.class && arg instanceof Number)
                        || (t == float.class && arg instanceof Number)
                        || (t == double.class && arg instanceof Number)) {
                    Object use = arg;
                    // Numbers are converted to the parameter's primitive type; for example
                    // setDimensionId(0) passes an Integer, which becomes a long if the setter
                    // takes long.
                    if (t.isPrimitive() && arg instanceof Number n) {
                        if (t == int.class) {
                            use = n.intValue();
                        } else if (t == long.class) {
                            use = n.longValue();
                        } else if (t == float.class) {
                            use = n.floatValue();
                        } else if (t == double.class) {
                            use = n.doubleValue();
                        }
                    }
                    m.invoke(target, use);
                    // Only the first accepted method is invoked, even if other overloads would
                    // also fit.
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
