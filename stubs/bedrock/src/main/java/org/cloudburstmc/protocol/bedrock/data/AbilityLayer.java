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

    public Type getLayerType() { return layerType; }

    public void setLayerType(Type layerType) { this.layerType = layerType; }

    public Set<Ability> getAbilitiesSet() { return abilitiesSet; }

    public Set<Ability> getAbilityValues() { return abilityValues; }

    public float getWalkSpeed() { return walkSpeed; }

    public void setWalkSpeed(float walkSpeed) { this.walkSpeed = walkSpeed; }

    public float getFlySpeed() { return flySpeed; }

    public void setFlySpeed(float flySpeed) { this.flySpeed = flySpeed; }

    public float getVerticalFlySpeed() { return verticalFlySpeed; }

    public void setVerticalFlySpeed(float verticalFlySpeed) { this.verticalFlySpeed = verticalFlySpeed; }

    public enum Type { CACHE, BASE, SPECTATOR, COMMANDS, EDITOR }
}
