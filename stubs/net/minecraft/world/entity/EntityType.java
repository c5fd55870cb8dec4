// Stand-in for Minecraft's EntityType: an entity kind with its id, size and a factory making new entities of it.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Husk, zombie and the other mob types here build plain Mob objects with a fixed max health,
     * where Minecraft gives each its own entity class.
     */
    public static final EntityType<Mob> f_20458_ = mob("husk", 0.6F, 1.95F, 20);
    public static final EntityType<LightningBolt> f_20465_ = new EntityType<>("lightning_bolt", 0F, 0F, LightningBolt::new);
    public static final EntityType<Vex> f_20491_ = new EntityType<>("vex", 0.4F, 0.8F, Vex::new);
    public static final EntityType<Mob> f_20493_ = mob("vindicator", 0.6F, 1.95F, 24);
    public static final EntityType<Mob> f_20495_ = mob("witch", 0.6F, 1.95F, 26);
    public static final EntityType<Mob> f_20501_ = mob("zombie", 0.6F, 1.95F, 20);
    public static final EntityType<Mob> f_20518_ = mob("ravager", 1.95F, 2.2F, 100);
    public static final EntityType<Mob> f_20523_ = mob("silverfish", 0.4F, 0.3F, 8);
    public static final EntityType<Creeper> f_20558_ = new EntityType<>("creeper", 0.6F, 1.7F, Creeper::new);
    public static final EntityType<Mob> f_20568_ = mob("evoker", 0.6F, 1.95F, 24);
    public static final EntityType<EnderDragon> ENDER_DRAGON = new EntityType<>("ender_dragon", 16F, 8F, EnderDragon::new);
    /**
     * Creating an item or falling block through this type gives null in this stub, unlike
     * Minecraft, whose factories build the entity.
     */
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", 0.25F, 0.25F, (type, level) -> null);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = new EntityType<>("falling_block", 0.98F, 0.98F, (type, level) -> null);
    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6F, 1.8F, (type, level) -> null);

    private final String id;
    private final float width, height;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String id, float width, float height, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    private static EntityType<Mob> mob(String id, float width, float height, double maxHealth) {
        return new EntityType<>(id, width, height, (type, level) -> new Mob(type, level, maxHealth));
    }

    /** A new entity of this type in the level (not yet added to it); null for types made elsewhere. */
    public T m_20615_(Level level) { return factory.apply(this, level); }

    public float width() { return width; }

    public float height() { return height; }

    @Override public String toString() { return "minecraft:" + id; }
}
