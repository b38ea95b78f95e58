// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.List;
import org.cloudburstmc.protocol.bedrock.data.AbilityLayer;
import org.cloudburstmc.protocol.bedrock.data.PlayerPermission;
import org.cloudburstmc.protocol.bedrock.data.command.CommandPermission;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class UpdateAbilitiesPacket implements BedrockPacket {
    private long uniqueEntityId;
    private PlayerPermission playerPermission;
    private CommandPermission commandPermission;
    private List<AbilityLayer> abilityLayers;

    public void setUniqueEntityId(long uniqueEntityId) { this.uniqueEntityId = uniqueEntityId; }

    public void setPlayerPermission(PlayerPermission playerPermission) { this.playerPermission = playerPermission; }

    public void setCommandPermission(CommandPermission commandPermission) { this.commandPermission = commandPermission; }

    public void setAbilityLayers(List<AbilityLayer> abilityLayers) { this.abilityLayers = abilityLayers; }
}
