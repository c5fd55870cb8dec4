/*
 * Rebinds overlapping default keys until a marker file exists, on the first client tick end after
 * the options are ready. Every key mapping becomes a KeybindPlan.Binding, KeybindPlan.plan picks
 * new keys by mapping name, and the changes are applied and read back from options.txt before the
 * marker is written. Any failure is logged and leaves no marker, so the attempt repeats next
 * launch.
 */
package dev.ralsalin.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * One-time migration of overlapping default key bindings, recorded by a marker file under
 * config/ralsalin.
 */
@Mod.EventBusSubscriber(modid = "ralsalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PackKeybinds {
    private static boolean attempted;

    private PackKeybinds() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (attempted || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Returning here leaves attempted false, so a later tick tries again.
        if (mc.f_91066_ == null || mc.m_91265_() != null) return;
        // Set before any work, so a failure in this session is not retried until the next launch.
        attempted = true;

        Path marker = mc.f_91069_.toPath().resolve("config/ralsalin/client-keybinds-v1.txt");
        if (Files.exists(marker)) return;

        try {
            List<KeybindPlan.Binding> bindings = new ArrayList<>();
            for (KeyMapping key : mc.f_91066_.f_92059_) {
                // Each record keeps the mapping name, its key name and whether it has no modifier.
                bindings.add(new KeybindPlan.Binding(key.m_90860_(), key.getKey().m_84874_(),
                        key.getKeyModifier() == KeyModifier.NONE));
            }
            Map<String, String> changes = KeybindPlan.plan(bindings);
            List<String> report = new ArrayList<>();
            report.add("Lucky World controls migration v1. Runs once. Later Controls edits are preserved.");
            for (Map.Entry<String, String> change : changes.entrySet()) {
                for (KeyMapping key : mc.f_91066_.f_92059_) {
                    if (key.m_90860_().equals(change.getKey())) {
                        key.m_90848_(InputConstants.m_84851_(change.getValue()));
                        report.add(change.getKey() + "=" + change.getValue());
                    }
                }
            }
            if (!changes.isEmpty()) {
                KeyMapping.m_90854_();
                mc.f_91066_.m_92169_();
                // Do not present a confident setup message if the client failed to persist it.
                List<String> saved = Files.readAllLines(mc.f_91069_.toPath()
                        .resolve("options.txt"));
                for (Map.Entry<String, String> change : changes.entrySet()) {
                    if (!saved.contains("key_" + change.getKey() + ":" + change.getValue())) {
                        throw new IOException("Key binding was not persisted: "
                                + change.getKey());
                    }
                }
            }
            Files.createDirectories(marker.getParent());
            // Written even when nothing changed, so the check runs only once; CREATE_NEW fails on
            // an existing file, which ends in the warning below.
            Files.write(marker, report, StandardOpenOption.CREATE_NEW);
            LogUtils.getLogger().info(
                    "[ralsalin] Corrected {} overlapping default key bindings: {}",
                    changes.size(), changes);
        } catch (Exception failure) {
            LogUtils.getLogger().warn(
                    "[ralsalin] Could not finish one-time controls setup; check Controls.",
                    failure);
        }
    }
}
