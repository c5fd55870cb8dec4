/*
 * Patches one structure template right after the template manager loads it, but only when the raw
 * file hashes to a known SHA-256 value. The hook re-reads the file through the shadowed resource
 * manager and hashes it. It then walks the template's block infos, filtered by one block type, and
 * hands each one to MechanicalNestRepair.repair, counting how many it reports as changed. Any
 * failure is logged and never reaches the loader.
 */
package dev.ralsalin.mixin;

import dev.ralsalin.compat.MechanicalNestRepair;

import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructureTemplateManager.class)
public abstract class MechanicalNestTemplateMixin {
    @Shadow
    private ResourceManager f_230347_;

    @Inject(method = "loadFromResource", at = @At("RETURN"))
    private void luckyworld$repairMechanicalNest(ResourceLocation id, CallbackInfoReturnable<Optional<StructureTemplate>> callback) {
        // Skips other templates and lookups that found nothing; the get() calls below rely on the
        // result being present.
        if (!MechanicalNestRepair.TEMPLATE.equals(id.toString()) || callback.getReturnValue().isEmpty()) return;
        // Rebuilds the file location from the id by putting "structures/" before its second part
        // and appending ".nbt"; that file is the one the hash is checked against.
        Optional<Resource> resource = this.f_230347_.m_213713_(new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt"));
        if (resource.isEmpty()) return;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Drains the stream into a null sink only so every byte passes through the digest;
            // try-with-resources closes the stream afterwards.
            try (DigestInputStream in = new DigestInputStream(resource.get().m_215507_(), digest)) { in.transferTo(OutputStream.nullOutputStream()); }
            // HexFormat.of() yields lowercase hex, so SOURCE_SHA256 must be stored in lowercase to
            // match.
            String hash = HexFormat.of().formatHex(digest.digest());
            // Only patch the exact template file this repair was written for
            if (!MechanicalNestRepair.SOURCE_SHA256.equals(hash)) return;
            int changes = 0;
            for (StructureTemplate.StructureBlockInfo info : callback.getReturnValue().get()
                    .m_74603_(BlockPos.f_121853_, new StructurePlaceSettings(), Blocks.f_50678_)) {
                if (MechanicalNestRepair.repair(info.f_74675_(), info.f_74677_())) changes++;
            }
            // Exactly one corrected connector is the expected outcome; zero or several changes are
            // logged as a warning instead.
            if (changes == 1) {
                MechanicalNestRepair.LOGGER.info(
                        "[luckyworld] Mechanical Nest template repair: {} connector(s) corrected in {}",
                        changes, id);
            } else {
                MechanicalNestRepair.LOGGER.warn(
                        "[luckyworld] Mechanical Nest repair expected one connector but corrected {} in {}",
                        changes, id);
            }
        } catch (Exception e) {
            MechanicalNestRepair.LOGGER.warn("[luckyworld] Could not apply Mechanical Nest template correction to {}", id, e);
        }
    }
}
