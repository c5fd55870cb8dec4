// Stand-in for Forge's FMLCommonSetupEvent: mod-bus setup event; enqueued work runs on the loading thread.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    /** The host's loading thread is the main thread, so the work runs right away (its failure fails loading). */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
