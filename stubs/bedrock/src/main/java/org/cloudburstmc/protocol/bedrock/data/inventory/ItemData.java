// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.data.inventory;

import org.cloudburstmc.protocol.bedrock.data.definitions.ItemDefinition;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name: an item stack as sent to the client. */
public final class ItemData {
    public static final ItemData AIR = new ItemData(ItemDefinition.AIR, 0, 0);

    /**
     * Only these three values are kept; the library's item stack also carries an NBT tag and a
     * block definition.
     */
    private final ItemDefinition definition;
    private final int damage;
    private final int count;

    private ItemData(ItemDefinition definition, int damage, int count) {
        this.definition = definition;
        this.damage = damage;
        this.count = count;
    }

    public static Builder builder() { return new Builder(); }

    public ItemDefinition getDefinition() { return definition; }

    public int getDamage() { return damage; }

    public int getCount() { return count; }

    @Override public String toString() { return definition.getIdentifier() + " x" + count; }

    public static final class Builder {
        private ItemDefinition definition = ItemDefinition.AIR;
        private int damage;
        private int count;

        public Builder definition(ItemDefinition definition) {
            this.definition = definition;
            return this;
        }

        public Builder damage(int damage) {
            this.damage = damage;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public ItemData build() { return new ItemData(definition, damage, count); }
    }
}
