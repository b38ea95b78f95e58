// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.attribute;

/** Stand-in for the Bukkit API type of the same name: one attribute's base value (no modifiers are used). */
public class AttributeInstance {
    private double base;

    public AttributeInstance(double base) { this.base = base; }

    public void setBaseValue(double v) { base = v; }
    /**
     * Returns the base value as is, while Bukkit's getValue applies the instance's modifiers to
     * it.
     */
    public double getValue() { return base; }
}
