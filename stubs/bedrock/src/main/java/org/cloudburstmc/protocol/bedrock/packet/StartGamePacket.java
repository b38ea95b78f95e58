// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.GameType;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name (the plug-in sets its fields by reflection; only these are kept). */
public class StartGamePacket implements BedrockPacket {
    private long uniqueEntityId;
    private long runtimeEntityId;
    private GameType playerGameType;
    private Vector3f playerPosition;
    private long seed;
    private String levelName;
    private Vector3i defaultSpawn;
    private String vanillaVersion;

    public void setUniqueEntityId(long uniqueEntityId) { this.uniqueEntityId = uniqueEntityId; }

    public void setRuntimeEntityId(long runtimeEntityId) { this.runtimeEntityId = runtimeEntityId; }

    public void setPlayerGameType(GameType playerGameType) { this.playerGameType = playerGameType; }

    public void setPlayerPosition(Vector3f playerPosition) { this.playerPosition = playerPosition; }

    public void setSeed(long seed) { this.seed = seed; }

    public void setLevelName(String levelName) { this.levelName = levelName; }

    public void setDefaultSpawn(Vector3i defaultSpawn) { this.defaultSpawn = defaultSpawn; }

    public void setVanillaVersion(String vanillaVersion) { this.vanillaVersion = vanillaVersion; }
}
