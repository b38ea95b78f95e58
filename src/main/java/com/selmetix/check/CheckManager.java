/*
 * Builds one instance of each detection once at construction and keeps it in two forms: a
 * name-keyed map for iteration, and a typed field per check for listeners that need a specific
 * handle signature. Every check is given the same plugin reference. None of them caches settings,
 * so reload has nothing to rebuild. Because the map is a LinkedHashMap, all() yields checks in
 * constructor order.
 */
package com.selmetix.check;

import com.selmetix.SelmeTix;
import com.selmetix.check.impl.AirJumpCheck;
import com.selmetix.check.impl.CriticalsCheck;
import com.selmetix.check.impl.FastBreakCheck;
import com.selmetix.check.impl.FlyCheck;
import com.selmetix.check.impl.FreeCamCheck;
import com.selmetix.check.impl.FullbrightCheck;
import com.selmetix.check.impl.GlowEspCheck;
import com.selmetix.check.impl.InventoryMoveCheck;
import com.selmetix.check.impl.JesusCheck;
import com.selmetix.check.impl.KillAuraCheck;
import com.selmetix.check.impl.MeteorClientCheck;
import com.selmetix.check.impl.NoFallCheck;
import com.selmetix.check.impl.NoSlowCheck;
import com.selmetix.check.impl.PhaseCheck;
import com.selmetix.check.impl.ReachCheck;
import com.selmetix.check.impl.ScaffoldCheck;
import com.selmetix.check.impl.SpeedCheck;
import com.selmetix.check.impl.SpiderCheck;
import com.selmetix.check.impl.StepCheck;
import com.selmetix.check.impl.StorageEspCheck;
import com.selmetix.check.impl.TimerCheck;
import com.selmetix.check.impl.VehicleFlyCheck;
import com.selmetix.check.impl.VelocityCheck;
import com.selmetix.check.impl.XrayCheck;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 检测管理器：注册所有检测模块，供监听器调用。
 */
public final class CheckManager {

    /**
     * Keys are lowercased check names. Registering two checks whose names differ only in case
     * would overwrite the first map entry, while that check's typed field would still hold the
     * first instance.
     */
    private final Map<String, Check> checks = new LinkedHashMap<>();

    private SpeedCheck speed;
    private FlyCheck fly;
    private NoFallCheck nofall;
    private TimerCheck timer;
    private ReachCheck reach;
    private KillAuraCheck killaura;
    private ScaffoldCheck scaffold;
    private JesusCheck jesus;
    private InventoryMoveCheck inventorymove;
    private VelocityCheck velocity;
    private NoSlowCheck noslow;
    private StepCheck step;
    private CriticalsCheck criticals;
    private PhaseCheck phase;
    private SpiderCheck spider;
    private AirJumpCheck airjump;
    private VehicleFlyCheck vehiclefly;
    private FastBreakCheck fastbreak;
    private StorageEspCheck storageesp;
    private GlowEspCheck glowesp;
    private FreeCamCheck freecam;
    private FullbrightCheck fullbright;
    private MeteorClientCheck meteorclient;
    private XrayCheck xray;

    /**
     * Each assignment inside register both fills the typed field and puts the same instance in the
     * map, so an accessor and all() refer to one shared object. Adding a check means adding a
     * field, a line here and an accessor.
     */
    public CheckManager(SelmeTix plugin) {
        register(speed = new SpeedCheck(plugin));
        register(fly = new FlyCheck(plugin));
        register(nofall = new NoFallCheck(plugin));
        register(timer = new TimerCheck(plugin));
        register(reach = new ReachCheck(plugin));
        register(killaura = new KillAuraCheck(plugin));
        register(scaffold = new ScaffoldCheck(plugin));
        register(jesus = new JesusCheck(plugin));
        register(inventorymove = new InventoryMoveCheck(plugin));
        register(velocity = new VelocityCheck(plugin));
        register(noslow = new NoSlowCheck(plugin));
        register(step = new StepCheck(plugin));
        register(criticals = new CriticalsCheck(plugin));
        register(phase = new PhaseCheck(plugin));
        register(spider = new SpiderCheck(plugin));
        register(airjump = new AirJumpCheck(plugin));
        register(vehiclefly = new VehicleFlyCheck(plugin));
        register(fastbreak = new FastBreakCheck(plugin));
        register(storageesp = new StorageEspCheck(plugin));
        register(glowesp = new GlowEspCheck(plugin));
        register(freecam = new FreeCamCheck(plugin));
        register(fullbright = new FullbrightCheck(plugin));
        register(meteorclient = new MeteorClientCheck(plugin));
        register(xray = new XrayCheck(plugin));
    }

    private void register(Check c) {
        // Example: a check named AirJump is stored under airjump.
        checks.put(c.getName().toLowerCase(), c);
    }

    /**
     * Calling this changes neither the map nor any field, so it is harmless to invoke at any time.
     */
    public void reload() {
        // 配置热重载由各 Check 读 plugin.getConfig() 动态读取
    }

    /**
     * Returns the map's live values view, not a copy. Removing through it would drop the entry
     * from checks, while the typed field would keep the instance.
     */
    public Collection<Check> all() {
        return checks.values();
    }

    /**
     * Typed accessors let callers reach subclass-specific methods such as handle or
     * handleClientReport without casting entries from all(). Each returns the instance assigned in
     * the constructor.
     */
    public SpeedCheck speed() { return speed; }
    public FlyCheck fly() { return fly; }
    public NoFallCheck noFall() { return nofall; }
    public TimerCheck timer() { return timer; }
    public ReachCheck reach() { return reach; }
    public KillAuraCheck killAura() { return killaura; }
    public ScaffoldCheck scaffold() { return scaffold; }
    public JesusCheck jesus() { return jesus; }
    public InventoryMoveCheck inventoryMove() { return inventorymove; }
    public VelocityCheck velocity() { return velocity; }
    public NoSlowCheck noSlow() { return noslow; }
    public StepCheck step() { return step; }
    public CriticalsCheck criticals() { return criticals; }
    public PhaseCheck phase() { return phase; }
    public SpiderCheck spider() { return spider; }
    public AirJumpCheck airJump() { return airjump; }
    public VehicleFlyCheck vehicleFly() { return vehiclefly; }
    public FastBreakCheck fastBreak() { return fastbreak; }
    public StorageEspCheck storageEsp() { return storageesp; }
    public GlowEspCheck glowEsp() { return glowesp; }
    public FreeCamCheck freeCam() { return freecam; }
    public FullbrightCheck fullbright() { return fullbright; }
    public MeteorClientCheck meteorClient() { return meteorclient; }
    public XrayCheck xray() { return xray; }
}
