// Stand-in for Minecraft's DamageSources: a level's factory of damage sources; English death messages go into the language map.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    static {
        // Puts English death messages into the translation map, unlike Minecraft, which reads them
        // from language files; putIfAbsent keeps any text already there.
        TranslatableContents.LANG.putIfAbsent("death.attack.generic", "%1$s died");
        TranslatableContents.LANG.putIfAbsent("death.attack.genericKill", "%1$s was killed");
        TranslatableContents.LANG.putIfAbsent("death.attack.player", "%1$s was slain by %2$s");
        TranslatableContents.LANG.putIfAbsent("death.attack.lightningBolt", "%1$s was struck by lightning");
        TranslatableContents.LANG.putIfAbsent("death.attack.anvil", "%1$s was squashed by a falling anvil");
        TranslatableContents.LANG.putIfAbsent("death.attack.explosion", "%1$s blew up");
        TranslatableContents.LANG.putIfAbsent("death.attack.starve", "%1$s starved to death");
        TranslatableContents.LANG.putIfAbsent("death.attack.fall", "%1$s hit the ground too hard");
        TranslatableContents.LANG.putIfAbsent("death.attack.lava", "%1$s tried to swim in lava");
        TranslatableContents.LANG.putIfAbsent("death.attack.drown", "%1$s drowned");
        TranslatableContents.LANG.putIfAbsent("death.attack.inFire", "%1$s went up in flames");
    }

    public DamageSource m_269264_() { return new DamageSource("generic", null); }

    public DamageSource m_287172_() { return new DamageSource("genericKill", null); }

    public DamageSource m_269075_(Player attacker) { return new DamageSource("player", attacker); }

    public DamageSource source(String msgId, Entity attacker) { return new DamageSource(msgId, attacker); }
}
