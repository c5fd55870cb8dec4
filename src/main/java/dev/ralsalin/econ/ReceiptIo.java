package dev.ralsalin.econ;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Receipt persistence: a transaction's receipt id and the run id are written to the player's persistent
 * NBT under {@link #KEY_RECEIPT} / {@link #KEY_RUN}, and can be verified against the player's on-disk
 * {@code playerdata/<uuid>.dat}.
 *
 * <p>Location: {@code player.getPersistentData().PlayerPersisted} in memory, and
 * {@code ForgeData.PlayerPersisted} in the saved player file.</p>
 */
public final class ReceiptIo {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The receipt tag. */
    public static final String KEY_RECEIPT = "lucky_run_receipt";
    /** The run's own id, stored beside the receipt as an identity check on verify. */
    public static final String KEY_RUN = "lucky_run_run";

    /** Result of verifying a transaction against the player's on-disk data. Only {@link #MATCH} counts
     *  as committed. */
    public enum Verdict {
        /** The transaction's receipt UUID is on disk. */
        MATCH,
        /** The player file exists and was read, with no matching receipt. */
        ABSENT,
        /** playerdata/<uuid>.dat does not exist at verify time. Logged loudly; never treated as a refund. */
        FILE_MISSING,
        /** Exists but could not be read or parsed. Logged loudly; no refund, no commit. */
        UNREADABLE
    }

    private ReceiptIo() {}

    /** Write the receipt and run id into the player's PlayerPersisted data (memory only). */
    public static void writeInMemory(Player player, UUID receiptId, UUID runId) {
        CompoundTag forgeData = player.getPersistentData();
        CompoundTag persisted = forgeData.m_128469_(Player.PERSISTED_NBT_TAG);
        // The receipt and run id are written together so verifyOnDisk can check both against one
        // transaction.
        persisted.m_128362_(KEY_RECEIPT, receiptId);
        persisted.m_128362_(KEY_RUN, runId);
        // Stored back under the same key so the edited compound is the one held in the persistent
        // data.
        forgeData.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    /** Erase the receipt keys (memory only). */
    public static void clearInMemory(Player player) {
        CompoundTag forgeData = player.getPersistentData();
        // When the tag is absent there is nothing to clear, and the data is left untouched.
        if (!forgeData.m_128441_(Player.PERSISTED_NBT_TAG)) return;
        CompoundTag persisted = forgeData.m_128469_(Player.PERSISTED_NBT_TAG);
        persisted.m_128473_(KEY_RECEIPT);
        persisted.m_128473_(KEY_RUN);
        forgeData.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    /** The receipt id present in the player's in-memory data, or null. This does NOT answer "is the
     *  receipt on disk yet" — see {@link #readOnDisk}. */
    public static UUID readInMemory(Player player) {
        CompoundTag forgeData = player.getPersistentData();
        // Returns null without touching the data when the tag is absent.
        if (!forgeData.m_128441_(Player.PERSISTED_NBT_TAG)) return null;
        CompoundTag persisted = forgeData.m_128469_(Player.PERSISTED_NBT_TAG);
        return persisted.m_128403_(KEY_RECEIPT) ? persisted.m_128342_(KEY_RECEIPT) : null;
    }

    /**
     * Read the player's on-disk data and verify it carries this transaction's receipt and run. See
     * {@link Verdict}: only {@code MATCH} counts as committed.
     */
    public static Verdict verifyOnDisk(MinecraftServer server, UUID playerUuid, UUID receiptId, UUID runId) {
        Path dat = PlayerDataAccess.playerFile(server, playerUuid);
        // A missing file is reported as FILE_MISSING rather than ABSENT, so a caller cannot read
        // it as "receipt never written".
        if (!Files.exists(dat)) {
            Path old = PlayerDataAccess.playerOldFile(server, playerUuid);
            LOGGER.error("[ralsalin] playerdata/{}.dat is MISSING while verifying txn {} (.dat_old {}). "
                    + "Vanilla's rename chain was interrupted; this is never treated as a refund.",
                    playerUuid, receiptId, Files.exists(old) ? "present" : "absent");
            return Verdict.FILE_MISSING;
        }
        CompoundTag root;
        try (InputStream in = Files.newInputStream(dat)) {
            root = NbtIo.m_128939_(in);
        } catch (Throwable t) {
            LOGGER.error("[ralsalin] playerdata/{}.dat could not be read/parsed while verifying txn {}. "
                    + "Treating as UNREADABLE (no refund, no commit).", playerUuid, receiptId, t);
            return Verdict.UNREADABLE;
        }
        if (root == null) return Verdict.UNREADABLE;
        // In the saved file the persisted data sits under "ForgeData" in the root compound.
        CompoundTag forgeData = root.m_128469_("ForgeData");
        CompoundTag persisted = forgeData.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!persisted.m_128403_(KEY_RECEIPT)) return Verdict.ABSENT;
        UUID onDisk = persisted.m_128342_(KEY_RECEIPT);
        // Only an exact receipt id counts. A receipt from another transaction is ABSENT for this
        // one.
        if (!onDisk.equals(receiptId)) {
            // A receipt exists, but belongs to another transaction: this one's write has not landed.
            LOGGER.warn("[ralsalin] playerdata/{}.dat holds receipt {} but the pending transaction is {}; "
                    + "treating as ABSENT for this transaction.", playerUuid, onDisk, receiptId);
            return Verdict.ABSENT;
        }
        // The run check applies only when a run id is passed and one is stored. A receipt stored
        // without a run id still matches.
        if (runId != null && persisted.m_128403_(KEY_RUN)
                && !persisted.m_128342_(KEY_RUN).equals(runId)) {
            LOGGER.warn("[ralsalin] playerdata/{}.dat receipt {} belongs to run {} but this run is {}; "
                    + "treating as ABSENT.", playerUuid, onDisk, persisted.m_128342_(KEY_RUN), runId);
            return Verdict.ABSENT;
        }
        return Verdict.MATCH;
    }

    /** Best-effort read of the receipt id from the player's on-disk file; {@code null} when the file is
     *  missing, unreadable or carries no receipt. */
    public static UUID readOnDisk(MinecraftServer server, UUID playerUuid) {
        // Missing, unreadable and receipt-less files all collapse to null here. Only verifyOnDisk
        // tells them apart.
        Path dat = PlayerDataAccess.playerFile(server, playerUuid);
        if (!Files.exists(dat)) return null;
        try (InputStream in = Files.newInputStream(dat)) {
            CompoundTag root = NbtIo.m_128939_(in);
            if (root == null) return null;
            CompoundTag persisted = root.m_128469_("ForgeData").m_128469_(Player.PERSISTED_NBT_TAG);
            return persisted.m_128403_(KEY_RECEIPT) ? persisted.m_128342_(KEY_RECEIPT) : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
