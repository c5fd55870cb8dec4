// Stand-in for Minecraft's StructureTemplateManager: loads structure templates from data-pack files.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class StructureTemplateManager {
    private ResourceManager f_230347_;

    public StructureTemplateManager(ResourceManager resourceManager) {
        this.f_230347_ = resourceManager;
    }

    /** Template "ns:path" is the gzip NBT file "ns:structures/path.nbt"; empty if missing or unreadable. */
    public Optional<StructureTemplate> loadFromResource(ResourceLocation id) {
        Optional<Resource> resource = f_230347_.m_213713_(new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt"));
        if (resource.isEmpty()) return Optional.empty();
        try (InputStream in = resource.get().m_215507_()) {
            StructureTemplate template = new StructureTemplate();
            // Unlike Minecraft, which first upgrades older structure NBT through its data fixer,
            // this stub loads the tag exactly as read.
            template.load(NbtIo.m_128939_(in));
            return Optional.of(template);
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }
}
