// Stand-in host console's content actions: blocks set, used and mined by players, the level random, chest loot and mobs by id.
package host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

final class ContentVerbs {
    private ContentVerbs() {}

    private static BlockPos pos(String[] a, int at) {
        return new BlockPos(Integer.parseInt(a[at]), Integer.parseInt(a[at + 1]), Integer.parseInt(a[at + 2]));
    }

    /** setblock x y z block [player]: in the player's level, else the overworld. */
    static void setblock(Level level, String[] a) {
        ResourceLocation id = new ResourceLocation(a[4]);
        if (!ForgeRegistries.BLOCKS.containsKey(id)) throw new IllegalArgumentException("Unknown block " + id);
        level.m_7731_(pos(a, 1), ForgeRegistries.BLOCKS.getValue(id).m_49966_(), 3);
        System.out.println("Block at " + pos(a, 1) + " in " + level + ": " + level.m_8055_(pos(a, 1)));
    }

    /** use name x y z: the player right-clicks the block through the block's own use method. */
    static void use(ServerPlayer player, String[] a) {
        BlockPos pos = pos(a, 2);
        Level level = player.m_9236_();
        System.out.println("Use " + level.m_8055_(pos) + ": " + level.m_8055_(pos).m_60664_(level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)) + "; now " + level.m_8055_(pos));
    }

    /** mine name x y z: the player breaks the block as its game mode allows. */
    static void mine(ServerPlayer player, String[] a) {
        BlockPos pos = pos(a, 2);
        Level level = player.m_9236_();
        String before = level.m_8055_(pos).toString();
        System.out.println("Mine " + before + ": " + (player.f_8941_.m_9280_(pos) ? "broken" : "refused") + "; now " + level.m_8055_(pos));
    }

    /** seed n: every level's random restarts from the seed; prints the first roll below 100 it gives. */
    static void seed(Host host, long seed) {
        for (ServerLevel level : host.server.levels()) level.f_46441_.m_188584_(seed);
        System.out.println("Level random seeded with " + seed + "; next roll below 100: " + RandomSource.m_216335_(seed).m_188503_(100));
    }

    /** loot table [item*count ...]: the table's base loot after the global loot modifiers, from the overworld's random. */
    static void loot(Host host, String[] a) {
        List<ItemStack> base = new ArrayList<>();
        for (int i = 2; i < a.length; i++) {
            String[] part = a[i].split("\\*");
            ResourceLocation id = new ResourceLocation(part[0]);
            if (!ForgeRegistries.ITEMS.containsKey(id)) throw new IllegalArgumentException("Unknown item " + id);
            base.add(new ItemStack(ForgeRegistries.ITEMS.getValue(id), part.length > 1 ? Integer.parseInt(part[1]) : 1));
        }
        System.out.println("Loot " + a[1] + ": " + show(host.data.loot(new ResourceLocation(a[1]), base, host.server.m_129783_().f_46441_)));
    }

    private static List<String> show(List<ItemStack> stacks) {
        return stacks.stream().map(s -> s.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(s.m_41720_())).toList();
    }

    /** entities: every entity of every level with the first 8 characters of its UUID as its id. */
    static void entities(Host host) {
        for (ServerLevel level : host.server.levels())
            for (Entity e : level.m_8583_())
                System.out.println(e.m_20148_().toString().substring(0, 8) + " " + level.m_46472_().m_135782_() + " " + e.m_6095_() + " \"" + e.name() + "\""
                        + (e instanceof LivingEntity l ? " health=" + l.m_21223_() + "/" + l.m_21233_() : "")
                        + (e instanceof ItemEntity i ? " item=" + show(List.of(i.m_32055_())).get(0) : "")
                        + " at " + e.m_20183_().m_123341_() + " " + e.m_20183_().m_123342_() + " " + e.m_20183_().m_123343_());
    }

    static Entity entity(Host host, String id) {
        for (ServerLevel level : host.server.levels())
            for (Entity e : level.m_8583_()) if (e.m_20148_().toString().startsWith(id)) return e;
        throw new IllegalArgumentException("No entity " + id);
    }

    /** hurt id amount: generic damage; kill id: the kill damage. */
    static void hurt(Host host, String[] a) {
        LivingEntity living = (LivingEntity) entity(host, a[1]);
        float before = living.m_21223_();
        if (a[0].equals("kill")) living.m_6074_();
        else living.m_6469_(living.m_9236_().m_269111_().m_269264_(), Float.parseFloat(a[2]));
        System.out.println(living.name() + " health " + before + " -> " + living.m_21223_() + (living.m_21224_() ? " (dead)" : ""));
    }

    /** convert id: the mob turns into a zombie (as a husk does under water) unless the conversion is canceled. */
    static void convert(Host host, String id) {
        Mob mob = (Mob) entity(host, id);
        Mob zombie = mob.convertTo(EntityType.f_20501_);
        System.out.println(mob.name() + (zombie == null ? " did not convert" : " converted into " + zombie.m_6095_()));
    }
}
