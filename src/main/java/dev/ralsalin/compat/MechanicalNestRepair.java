package dev.ralsalin.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Dungeons Arise mechanical_nest_towers_1 template has a single broken jigsaw
 * connection: it requests the decoration pool instead of decorations. This repair
 * rewrites that one jigsaw's pool in the parsed template tag.
 */
public final class MechanicalNestRepair {
    /**
     * Shared logger; nothing shown in this class writes to it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MechanicalNestRepair.class);
    public static final String TEMPLATE = "dungeons_arise:mechanical_nest/mechanical_nest_towers_1";

    /** SHA-256 of the source template file. */
    public static final String SOURCE_SHA256 =
            "158c9996afcd6ddf6e998e702e971056246843dfeae20c2bf6e87c88d6ab4f42";

    /**
     * The two pool ids differ only by the trailing "s" of CORRECT_POOL.
     */
    public static final String BROKEN_POOL = "dungeons_arise:mechanical_nest/mechanical_nest_decoration";
    public static final String CORRECT_POOL = "dungeons_arise:mechanical_nest/mechanical_nest_decorations";

    private MechanicalNestRepair() {
    }

    /** Repair one parsed jigsaw block. Returns whether this is the known broken connection. */
    public static boolean repair(BlockPos position, CompoundTag tag) {
        // Every check must match, or the tag is left untouched. After the rewrite the pool no
        // longer equals BROKEN_POOL, so a second call returns false. A null tag returns false, but
        // a null position throws.
        if (tag == null
                || !position.equals(new BlockPos(14, 12, 3))
                || !"minecraft:jigsaw".equals(tag.m_128461_("id"))
                || !BROKEN_POOL.equals(tag.m_128461_("pool"))
                || !"dungeons_arise:mechanical_nest_deco_1_library".equals(tag.m_128461_("name"))
                || !"dungeons_arise:mechanical_nest_deco_0_library".equals(tag.m_128461_("target"))) {
            return false;
        }
        // Edits the caller's tag in place.
        tag.m_128359_("pool", CORRECT_POOL);
        return true;
    }

}
