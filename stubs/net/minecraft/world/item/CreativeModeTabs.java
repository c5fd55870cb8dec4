// Stand-in for Minecraft's CreativeModeTabs: the vanilla tab keys and the rebuild of every tab's contents.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> f_256968_ = register("ingredients");

    private static FeatureFlagSet builtFlags;
    private static boolean builtWithPermissions;

    /**
     * Rebuilds every tab when the flags or operator permission differ from the last build: each tab gets what mods
     * add through BuildCreativeModeTabContentsEvent on the mod bus. Returns whether it rebuilt.
     */
    public static boolean m_269226_(FeatureFlagSet flags, boolean hasPermissions, RegistryAccess registries) {
        if (flags.equals(builtFlags) && hasPermissions == builtWithPermissions) return false;
        builtFlags = flags;
        builtWithPermissions = hasPermissions;
        for (CreativeModeTab tab : BuiltInRegistries.f_279662_) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab.key());
            FMLJavaModLoadingContext.get().getModEventBus().post(event);
            List<ItemStack> stacks = new ArrayList<>();
            for (ItemLike item : event.getEntries()) stacks.add(new ItemStack(item));
            tab.setDisplayItems(stacks);
        }
        return true;
    }

    private static ResourceKey<CreativeModeTab> register(String id) {
        ResourceKey<CreativeModeTab> key = ResourceKey.m_135785_(Registries.CREATIVE_MODE_TAB, new ResourceLocation("minecraft", id));
        BuiltInRegistries.f_279662_.register(key.m_135782_(), new CreativeModeTab(key));
        return key;
    }
}
