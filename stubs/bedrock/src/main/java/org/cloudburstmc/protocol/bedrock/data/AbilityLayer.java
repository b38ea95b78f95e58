// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.data;

import java.util.EnumSet;
import java.util.Set;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name: which abilities a layer sets, and their values. */
public class AbilityLayer {
    private Type layerType;
    private final Set<Ability> abilitiesSet = EnumSet.noneOf(Ability.class);
    private final Set<Ability> abilityValues = EnumSet.noneOf(Ability.class);
    private float walkSpeed;
    private float flySpeed;
    private float verticalFlySpeed;

    public void setLayerType(Type layerType) { this.layerType = layerType; }

    public Set<Ability> getAbilitiesSet() { return abilitiesSet; }

    public Set<Ability> getAbilityValues() { return abilityValues; }

    public void setWalkSpeed(float walkSpeed) { this.walkSpeed = walkSpeed; }

    public void setFlySpeed(float flySpeed) { this.flySpeed = flySpeed; }

    public void setVerticalFlySpeed(float verticalFlySpeed) { this.verticalFlySpeed = verticalFlySpeed; }

    public enum Type { CACHE, BASE, SPECTATOR, COMMANDS, EDITOR }
}
