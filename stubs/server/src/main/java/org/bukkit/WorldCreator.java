// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.generator.ChunkGenerator;

/** Stand-in for the Bukkit API type of the same name: options for a new (or already loaded) world. */
public class WorldCreator {
    /**
     * Reads only layer objects written with "block" before "height", while Bukkit parses the whole
     * settings JSON, so any other key order gives no layers here.
     */
    private static final Pattern LAYER = Pattern.compile("\"block\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"height\"\\s*:\\s*(\\d+)");
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;
    private ChunkGenerator generator;
    private String generatorSettings = "";
    private boolean generateStructures = true;

    public WorldCreator(String name) { this.name = name; }

    public WorldCreator environment(World.Environment env) { environment = env; return this; }

    public WorldCreator type(WorldType type) { this.type = type; return this; }

    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }

    public WorldCreator generatorSettings(String settings) { generatorSettings = settings; return this; }

    /**
     * Stored only: createWorld never uses it, unlike Bukkit, where it decides whether structures
     * generate.
     */
    public WorldCreator generateStructures(boolean generate) { generateStructures = generate; return this; }

    /**
     * Returns the loaded world of that name, or makes the world and registers it with the server (which makes its
     * folder). A FLAT world honours the "layers" of the generator settings.
     */
    public World createWorld() {
        World existing = Bukkit.getWorld(name);
        if (existing != null) return existing;
        World w = new World(name, environment, generator, name.hashCode() * 31L + System.nanoTime());
        w.worldType = type;
        if (type == WorldType.FLAT && generator == null) {
            List<Material> layers = new ArrayList<>();
            Matcher m = LAYER.matcher(generatorSettings);
            while (m.find()) {
                Material mat = Material.matchMaterial(m.group(1));
                for (int i = 0; i < Integer.parseInt(m.group(2)) && mat != null; i++) layers.add(mat);
            }
            if (!layers.isEmpty()) w.setFlatLayers(layers.toArray(new Material[0]));
        }
        Bukkit.getServer().addWorld(w);
        return w;
    }
}
