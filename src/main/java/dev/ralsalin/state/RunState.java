/*
 * Holds the persistent state of one run and converts it to and from an NBT compound. That state
 * covers membership sets, a per-player death ledger, the win flag, restore snapshots, dedupe
 * flags, a bonus-life offer with per-line deposit progress and a pending payment intent, and a
 * capped audit log. save writes every field, with paidLines recomputed from deposits. load reads
 * the tag leniently after checking the kinds of the payment-related tags, then migrates older
 * schemas and validates, locking the run and recording semanticError instead of throwing.
 * setLineDeposit and resetLineDeposits keep paidLines in step with lineDeposits, and
 * validateForPersistence and pendingIntentError state the invariants that bind the offer, the
 * deposits and the pending intent together.
 */
package dev.ralsalin.state;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * The per-run state aggregate and its NBT round-trip ({@link #save()} / {@link #load(CompoundTag)}).
 *
 * Loading validates the payment structures; state that cannot be migrated or
 * validated is put into {@link State#LOCKED} and the reason is kept in
 * {@link #semanticError()}.
 */
public final class RunState {

    /**
     * Version that save always writes; load migrates lower versions, and a higher version locks
     * the run as a future schema.
     */
    public static final int SCHEMA_VERSION = 5;
    /**
     * validateForPersistence rejects an offer with zero lines or with more than this many.
     */
    public static final int MAX_OFFER_LINES = 64;
    /**
     * addCommittedTxn evicts the oldest ids beyond this cap, so isCommittedTxn only recognises the
     * most recent 256 commits.
     */
    public static final int MAX_COMMITTED_TXN_IDS = 256;
    /**
     * addAudit drops the oldest lines once the log grows past this many entries.
     */
    public static final int MAX_AUDIT_LINES = 400;
    /**
     * PREPARED and DEBITED are the only phases pendingIntentError accepts. A pending tag without a
     * phase loads as PREPARED.
     */
    public static final String TXN_PREPARED = "PREPARED";
    public static final String TXN_DEBITED = "DEBITED";

    /**
     * load maps a stored name that is not one of these constants to LOCKED. Any structure,
     * migration or validation failure during load also forces LOCKED.
     */
    public enum State {
        ACTIVE, ENDED, RETIRED,
        /** Integrity lock: set when loaded state is unknown or fails migration/validation. */
        LOCKED
    }

    // --- schema + identity ---
    /** Runtime value is always {@link #SCHEMA_VERSION}. */
    public int schemaVersion = SCHEMA_VERSION;
    /**
     * validateForPersistence requires this. save omits the key when it is null, and load leaves it
     * null when the key is absent or unreadable as a UUID.
     */
    public UUID runId;
    public State state = State.ACTIVE;

    // --- membership areas ---
    /** Who the run includes (current participants). */
    public final LinkedHashSet<UUID> roster = new LinkedHashSet<>();
    /** Historical contributors; legacy states seed them from the roster. */
    public final LinkedHashSet<UUID> contributors = new LinkedHashSet<>();
    /** Observers of the run. */
    public final LinkedHashSet<UUID> observers = new LinkedHashSet<>();

    // --- death ledger ---
    public final Map<UUID, DeathRecord> playerDeaths = new LinkedHashMap<>();
    /** True for older states (schema below 4) lacking vanilla death baselines, or when recorded as partial. */
    public boolean deathHistoryPartial = false;
    /**
     * Values below are written and read back as plain fields, with no range checks on load.
     */
    public String lastDeathMessage = "";
    public int recoveries = 0;
    public int bonusLives = 0;
    public int adminGrants = 0;
    /**
     * Ordered oldest first. addCommittedTxn does not reject duplicates, so the same id can occupy
     * several of the 256 slots.
     */
    public final List<UUID> committedTxnIds = new ArrayList<>();
    /**
     * Looked up by claimId alone through hasBonusClaim.
     */
    public final List<BonusClaim> bonusClaims = new ArrayList<>();

    // --- win ---
    /** True once the main goal is recorded. */
    public boolean won = false;
    /** Time the win was recorded. */
    public long wonAt = 0L;

    // --- restore / handoff ---
    /** Snapshots owed back to players on reappearance. */
    public final Map<UUID, PlayerSnapshot> pendingRestore = new LinkedHashMap<>();

    // --- dedupe ---
    public final LinkedHashSet<String> stageFlags = new LinkedHashSet<>();
    /** True if this RunState was restored from a backup. */
    public boolean recoveredFromBackup = false;

    // --- ancillary ---
    public int runCount = 0;
    /** Shared quest party. */
    @Nullable
    public UUID sharedTeamId = null;

    // --- bonus life offer ---
    @Nullable public Offer currentOffer = null;
    /** Exact deposit progress per requirement line. */
    public final List<Integer> lineDeposits = new ArrayList<>();
    /** Synchronized projection of completed lines; canonical state is lineDeposits. */
    public final List<Integer> paidLines = new ArrayList<>();
    /**
     * Must refer to currentOffer, runId and the current deposit of its line, as checked by
     * pendingIntentError.
     */
    @Nullable public PendingTxn pendingTxn = null;
    /**
     * Saved and loaded as-is, with no validation.
     */
    @Nullable public ContinueOp continueOp = null;
    /** Facts frozen at the end of the run. */
    @Nullable public EndedSnapshot endedSnapshot = null;

    // --- LT recovery shadow ---
    public LtShadow ltShadow = new LtShadow();

    // --- audit ---
    public final List<String> auditLog = new ArrayList<>();

    /**
     * Set only by load when payment migration or validation fails. It stays null for states that
     * load cleanly.
     */
    @Nullable
    private String semanticError;

    /**
     * A fresh state has no offer, so both deposit lists are empty and it passes
     * validateForPersistence as long as runId is non-null.
     */
    public static RunState newActive(UUID runId) {
        RunState s = new RunState();
        s.runId = runId;
        s.state = State.ACTIVE;
        s.addAudit("run created (ACTIVE), runId=" + runId);
        return s;
    }

    /**
     * Each entry is prefixed with the ISO-8601 form of the current instant. Trimming always
     * happens from the front, so the newest lines survive.
     */
    public void addAudit(String message) {
        auditLog.add(Instant.now() + " " + message);
        while (auditLog.size() > MAX_AUDIT_LINES) auditLog.remove(0);
    }

    /**
     * Appends and then trims oldest first, keeping the list at or below MAX_COMMITTED_TXN_IDS.
     */
    public void addCommittedTxn(UUID txnId) {
        committedTxnIds.add(txnId);
        while (committedTxnIds.size() > MAX_COMMITTED_TXN_IDS) committedTxnIds.remove(0);
    }

    /**
     * Linear scan over at most 256 ids.
     */
    public boolean isCommittedTxn(UUID txnId) {
        return committedTxnIds.contains(txnId);
    }

    /** Returns whether one current requirement line is exactly complete. */
    public boolean isLinePaid(int lineIdx) {
        // Completion needs an exact match with the required count. Both lists are bounds-checked,
        // so an out-of-range index or a short lineDeposits list yields false instead of throwing.
        // Example: if a line requires 16, a deposit of 16 is paid and 15 is not.
        return currentOffer != null
            && lineIdx >= 0
            && lineIdx < currentOffer.lines.size()
            && lineIdx < lineDeposits.size()
            && lineDeposits.get(lineIdx) == currentOffer.lines.get(lineIdx).count;
    }

    /**
     * Returns 0 for an index outside lineDeposits, which is also what an unpaid line reports.
     */
    public int lineDeposit(int lineIdx) {
        return lineIdx >= 0 && lineIdx < lineDeposits.size() ? lineDeposits.get(lineIdx) : 0;
    }

    /**
     * Requires an offer, a valid line index and a deposit from 0 up to the line's count.
     * lineDeposits must already hold one entry per line, as resetLineDeposits arranges; otherwise
     * the set call throws.
     */
    public void setLineDeposit(int lineIdx, int deposited) {
        if (currentOffer == null || lineIdx < 0 || lineIdx >= currentOffer.lines.size()) {
            throw new IllegalArgumentException("line index out of range: " + lineIdx);
        }
        int required = currentOffer.lines.get(lineIdx).count;
        if (deposited < 0 || deposited > required) {
            throw new IllegalArgumentException("deposit out of range: " + deposited + "/" + required);
        }
        lineDeposits.set(lineIdx, deposited);
        // Recomputed after each write so paidLines never lags behind the canonical deposits.
        refreshPaidLinesProjection();
    }

    /**
     * Call this after currentOffer changes. It sizes lineDeposits to one zero per line, and with
     * no offer it leaves both lists empty, which is the shape validateForPersistence expects.
     */
    public void resetLineDeposits() {
        lineDeposits.clear();
        paidLines.clear();
        if (currentOffer != null) {
            for (int i = 0; i < currentOffer.lines.size(); i++) {
                lineDeposits.add(0);
            }
        }
    }

    /** Returns whether every current requirement line is exactly complete. */
    public boolean allLinesPaid() {
        // An absent or empty offer counts as not fully paid, so an offer with zero lines is never
        // vacuously complete.
        if (currentOffer == null || currentOffer.lines.isEmpty()) return false;
        for (int i = 0; i < currentOffer.lines.size(); i++) {
            if (!isLinePaid(i)) return false;
        }
        return true;
    }

    /**
     * Any partial deposit counts. It reads lineDeposits directly, without consulting currentOffer.
     */
    public boolean anyLinePaid() {
        for (int deposited : lineDeposits) {
            if (deposited > 0) return true;
        }
        return false;
    }

    /** Reject live durable state that cannot safely survive schema/file migration. */
    public void validateForPersistence() {
        // Checks run in order and the first failure throws IllegalStateException with its reason.
        // load turns that reason into semanticError.
        if (runId == null) throw new IllegalStateException("missing runId");
        // With no offer, any leftover deposit or paid entry is inconsistent.
        if (currentOffer == null) {
            if (!lineDeposits.isEmpty()) throw new IllegalStateException("lineDeposits without currentOffer");
            if (!paidLines.isEmpty()) throw new IllegalStateException("paidLines without currentOffer");
        } else {
            if (currentOffer.offerId == null) throw new IllegalStateException("currentOffer missing offerId");
            // The index must be non-negative and the line count must be between 1 and
            // MAX_OFFER_LINES.
            if (currentOffer.index < 0 || currentOffer.lines.isEmpty()
                || currentOffer.lines.size() > MAX_OFFER_LINES) {
                throw new IllegalStateException("currentOffer index/line count out of range");
            }
            if (lineDeposits.size() != currentOffer.lines.size()) {
                throw new IllegalStateException("lineDeposits length does not match currentOffer lines");
            }
            // Recomputes the set of completed lines from deposits, so the stored paidLines can be
            // checked against it.
            LinkedHashSet<Integer> derivedPaid = new LinkedHashSet<>();
            for (int i = 0; i < currentOffer.lines.size(); i++) {
                Line line = currentOffer.lines.get(i);
                // Each line needs an item id that parses as a resource location and a positive
                // count.
                if (line == null || ResourceLocation.m_135820_(line.itemId) == null || line.count <= 0) {
                    throw new IllegalStateException("invalid offer line " + i);
                }
                int deposited = lineDeposits.get(i);
                if (deposited < 0 || deposited > line.count) {
                    throw new IllegalStateException("invalid deposit " + deposited + " for line " + i);
                }
                if (deposited == line.count) derivedPaid.add(i);
            }
            // paidLines must hold distinct in-range indices whose set equals derivedPaid. Order is
            // not compared. Example: with counts [4,2] and deposits [4,1], derivedPaid is {0}, so
            // paidLines [0] passes and [0,1] fails.
            LinkedHashSet<Integer> recordedPaid = new LinkedHashSet<>();
            for (Integer index : paidLines) {
                if (index == null || index < 0 || index >= currentOffer.lines.size() || !recordedPaid.add(index)) {
                    throw new IllegalStateException("invalid or duplicate paidLines index " + index);
                }
            }
            if (!recordedPaid.equals(derivedPaid)) {
                throw new IllegalStateException("paidLines does not match completed deposits");
            }
        }
        // The pending intent is checked last. With no offer, a pending intent still fails here
        // through its offerId check.
        String pendingError = pendingIntentError();
        if (pendingError != null) throw new IllegalStateException(pendingError);
    }

    /**
     * Returns the first failing reason, or null when there is no intent or it is consistent. The
     * offer is checked for existence before lineIdx is used to index into it, so the checks cannot
     * throw.
     */
    @Nullable
    public String pendingIntentError() {
        PendingTxn p = pendingTxn;
        if (p == null) return null;
        if (p.txnId == null || p.playerUuid == null || p.runId == null || p.offerId == null) {
            return "pending intent has a missing id";
        }
        // The intent must belong to this run and to the offer currently shown.
        if (!p.runId.equals(runId)) return "pending runId mismatch";
        if (currentOffer == null || !p.offerId.equals(currentOffer.offerId)) {
            return "pending offerId mismatch";
        }
        if (p.lineIdx < 0 || p.lineIdx >= currentOffer.lines.size()) {
            return "pending lineIdx out of range";
        }
        if (!TXN_PREPARED.equals(p.phase) && !TXN_DEBITED.equals(p.phase)) {
            return "pending phase invalid";
        }
        Line line = currentOffer.lines.get(p.lineIdx);
        // The intent's item must parse and must equal the item of the line it pays into.
        if (ResourceLocation.m_135820_(p.itemId) == null || !p.itemId.equals(line.itemId)) {
            return "pending item mismatch";
        }
        if (p.amount <= 0 || p.expectedDeposited < 0) {
            return "pending amount/progress is not positive";
        }
        // The intent is bound to the deposit progress it was planned against. If the line's
        // deposit moved since then, the intent is stale.
        if (p.expectedDeposited != lineDeposit(p.lineIdx)) {
            return "pending expectedDeposited mismatch";
        }
        // Summed as long so a large amount cannot wrap past the int range. Example: with count 10
        // and deposit 6, an amount of 4 reaches 10 and passes, while 5 reaches 11 and is rejected.
        long resulting = (long) p.expectedDeposited + p.amount;
        if (resulting > line.count) {
            return "pending amount exceeds remaining requirement";
        }
        if (p.plannedRemovals.isEmpty()) return "pending removal plan is empty";
        // Records the slots already seen, so the same slot cannot be planned twice.
        Set<Integer> slots = new HashSet<>();
        long sum = 0;
        // The slot test binds as slot < 0 or (slot > 35 and slot != 40). Each removal must also
        // take a positive count of the intent's own item.
        for (Removal removal : p.plannedRemovals) {
            // Valid slots: main inventory 0..35 and slot 40.
            if (removal == null || removal.slot < 0 || removal.slot > 35 && removal.slot != 40) {
                return "pending removal slot out of range";
            }
            if (!slots.add(removal.slot)) return "pending removal slot duplicated";
            if (removal.count <= 0 || !p.itemId.equals(removal.itemId)) {
                return "pending removal item/count mismatch";
            }
            // The running total is a long and is capped at Integer.MAX_VALUE, so it can be
            // compared exactly with the int amount.
            sum += removal.count;
            if (sum > Integer.MAX_VALUE) return "pending removal sum overflow";
        }
        // Example: an amount of 5 planned as 3 from slot 0 and 2 from slot 40 sums to 5 and
        // passes.
        if (sum != p.amount) return "pending removal sum does not equal amount";
        return null;
    }

    /**
     * Rebuilds paidLines in ascending index order from lineDeposits. With no offer it leaves
     * paidLines empty.
     */
    private void refreshPaidLinesProjection() {
        paidLines.clear();
        if (currentOffer == null) return;
        for (int i = 0; i < currentOffer.lines.size(); i++) {
            if (isLinePaid(i)) paidLines.add(i);
        }
    }

    /**
     * Matches on claimId only; the claim's uuid is ignored.
     */
    public boolean hasBonusClaim(String claimId) {
        for (BonusClaim c : bonusClaims) {
            if (c.claimId.equals(claimId)) return true;
        }
        return false;
    }

    // ===================================================================
    // NBT round-trip of run.dat (schema SCHEMA_VERSION).
    // ===================================================================

    public CompoundTag save() {
        // Writes SCHEMA_VERSION itself, not the schemaVersion field.
        CompoundTag root = new CompoundTag();
        root.m_128405_("schemaVersion", SCHEMA_VERSION);
        // Optional UUIDs are omitted when null, and load reads an absent key back as null.
        if (runId != null) root.m_128362_("runId", runId);
        root.m_128359_("state", state.name());
        root.m_128365_("roster", uuidList(roster));
        root.m_128365_("contributors", uuidList(contributors));
        root.m_128365_("observers", uuidList(observers));
        // Each death record is its own compound with the player's uuid added, stored in a list.
        ListTag deaths = new ListTag();
        playerDeaths.forEach((id, record) -> {
            CompoundTag tag = record.save();
            tag.m_128362_("uuid", id);
            deaths.add(tag);
        });
        root.m_128365_("playerDeaths", deaths);
        root.m_128379_("deathHistoryPartial", deathHistoryPartial);
        root.m_128359_("lastDeathMessage", lastDeathMessage);
        root.m_128405_("recoveries", recoveries);
        root.m_128405_("bonusLives", bonusLives);
        root.m_128405_("adminGrants", adminGrants);
        root.m_128379_("won", won);
        root.m_128356_("wonAt", wonAt);
        root.m_128379_("recoveredFromBackup", recoveredFromBackup);
        root.m_128405_("runCount", runCount);
        if (sharedTeamId != null) root.m_128362_("sharedTeamId", sharedTeamId);

        // Stage flags are written as a list of strings under stageFlags only; load also reads the
        // stagesReached key.
        ListTag stagesTag = new ListTag();
        for (String stage : stageFlags) stagesTag.add(StringTag.m_129297_(stage));
        root.m_128365_("stageFlags", stagesTag);

        root.m_128365_("committedTxnIds", uuidList(committedTxnIds));

        ListTag claims = new ListTag();
        for (BonusClaim c : bonusClaims) claims.add(c.save());
        root.m_128365_("bonusClaims", claims);

        ListTag restore = new ListTag();
        for (Map.Entry<UUID, PlayerSnapshot> e : pendingRestore.entrySet()) {
            CompoundTag pc = e.getValue().save();
            pc.m_128362_("uuid", e.getKey());
            restore.add(pc);
        }
        root.m_128365_("pendingRestore", restore);

        // The offer key is omitted when there is no offer. lineDeposits is always written, even
        // when empty, because a current-schema load requires the key.
        if (currentOffer != null) root.m_128365_("currentOffer", currentOffer.save());
        int[] deposits = new int[lineDeposits.size()];
        for (int i = 0; i < deposits.length; i++) deposits[i] = lineDeposits.get(i);
        root.m_128385_("lineDeposits", deposits);
        // paidLines is recomputed from deposits rather than copied, so the file always stores a
        // projection consistent with lineDeposits.
        List<Integer> completed = new ArrayList<>();
        if (currentOffer != null) {
            for (int i = 0; i < currentOffer.lines.size(); i++) {
                if (isLinePaid(i)) completed.add(i);
            }
        }
        int[] paid = new int[completed.size()];
        for (int i = 0; i < paid.length; i++) paid[i] = completed.get(i);
        root.m_128385_("paidLines", paid);
        if (pendingTxn != null) root.m_128365_("pendingTxn", pendingTxn.save());
        if (continueOp != null) root.m_128365_("continueOp", continueOp.save());
        if (endedSnapshot != null) root.m_128365_("endedSnapshot", endedSnapshot.save());
        // ltShadow is never null here because the field starts initialised.
        root.m_128365_("ltShadow", ltShadow.save());

        ListTag audit = new ListTag();
        for (String line : auditLog) audit.add(StringTag.m_129297_(line));
        root.m_128365_("auditLog", audit);

        return root;
    }

    /**
     * Reads every field it can and never throws for a malformed payment structure, a bad schema or
     * a failed validation. Such problems leave the state LOCKED with semanticError set, while the
     * fields already read stay available.
     */
    public static RunState load(CompoundTag root) {
        RunState s = new RunState();
        String paymentStructureError = null;
        final int fileSchema;
        // With no schemaVersion, the file is legacy schema 1 unless it carries modern payment
        // fields. In that case it is treated as current, but the error is recorded so the run
        // locks. Example: lineDeposits without a schemaVersion gives fileSchema 5 and then LOCKED.
        if (!root.m_128441_("schemaVersion")) {
            fileSchema = hasModernPaymentMarkers(root) ? SCHEMA_VERSION : 1; paymentStructureError = fileSchema == SCHEMA_VERSION ? "missing schemaVersion on state with modern payment fields" : null;
        } else if (root.m_128423_("schemaVersion").m_7060_() != 3) {
            // A schemaVersion stored as anything other than an int tag is always an error, and the
            // schema guess only decides which migrations run.
            fileSchema = hasModernPaymentMarkers(root) ? SCHEMA_VERSION : 1; paymentStructureError = "schemaVersion has wrong tag type";
        } else fileSchema = root.m_128451_("schemaVersion");
        // Tag kinds are checked only when no error has been recorded yet. The first exception
        // message becomes the error that later locks the run.
        if (paymentStructureError == null) try { validatePaymentTagStructure(root, fileSchema); } catch (RuntimeException exception) { paymentStructureError = exception.getMessage(); }
        // The in-memory version is always current, whatever the file said.
        s.schemaVersion = SCHEMA_VERSION;
        if (root.m_128403_("runId")) s.runId = root.m_128342_("runId");
        try {
            // Any name that isn't a State constant locks the run but leaves semanticError unset.
            s.state = State.valueOf(root.m_128461_("state"));
        } catch (IllegalArgumentException e) {
            s.state = State.LOCKED; // unknown state => integrity lock
        }
        readUuids(root, "roster", s.roster);
        readUuids(root, "contributors", s.contributors);
        readUuids(root, "observers", s.observers);
        // Entries without a readable uuid are skipped.
        for (Tag t : root.m_128437_("playerDeaths", 10)) {
            CompoundTag tag = (CompoundTag) t;
            if (tag.m_128403_("uuid")) s.playerDeaths.put(tag.m_128342_("uuid"), DeathRecord.load(tag));
        }
        // Files below schema 4 predate vanilla death baselines, so their history is always marked
        // partial.
        s.deathHistoryPartial = fileSchema < 4 || root.m_128471_("deathHistoryPartial");
        s.lastDeathMessage = root.m_128461_("lastDeathMessage");
        s.recoveries = root.m_128451_("recoveries");
        s.bonusLives = root.m_128451_("bonusLives");
        s.adminGrants = root.m_128451_("adminGrants");
        s.won = root.m_128471_("won");
        s.wonAt = root.m_128454_("wonAt");
        s.recoveredFromBackup = root.m_128471_("recoveredFromBackup");
        s.runCount = root.m_128451_("runCount");
        if (root.m_128403_("sharedTeamId")) s.sharedTeamId = root.m_128342_("sharedTeamId");
        // Flags from both keys merge into one insertion-ordered set, so a flag present under both
        // collapses into one entry.
        for (Tag t : root.m_128437_("stageFlags", 8)) s.stageFlags.add(t.m_7916_());
        // Legacy states persisted stage flags under stagesReached.
        for (Tag t : root.m_128437_("stagesReached", 8)) s.stageFlags.add(t.m_7916_());
        ListTag txnTag = root.m_128437_("committedTxnIds", 11);
        for (Tag t : txnTag) s.committedTxnIds.add(NbtUtils.m_129233_(t));

        for (Tag t : root.m_128437_("bonusClaims", 10)) {
            s.bonusClaims.add(BonusClaim.load((CompoundTag) t));
        }
        for (Tag t : root.m_128437_("pendingRestore", 10)) {
            CompoundTag pc = (CompoundTag) t;
            if (pc.m_128403_("uuid")) {
                s.pendingRestore.put(pc.m_128342_("uuid"), PlayerSnapshot.load(pc));
            }
        }
        // The offer is kept only if its tag passes validateOfferTag; otherwise it stays null. A
        // bad offer tag for an in-range schema has already recorded an error at the structure
        // check.
        if (root.m_128425_("currentOffer", 10) && structurallyValid(() -> validateOfferTag(root.m_128469_("currentOffer")))) s.currentOffer = Offer.load(root.m_128469_("currentOffer"));
        // Raw values are copied without range checks; validateForPersistence checks them
        // afterwards.
        if (root.m_128425_("lineDeposits", 11)) for (int value : root.m_128465_("lineDeposits")) s.lineDeposits.add(value);
        if (root.m_128425_("paidLines", 11)) for (int v : root.m_128465_("paidLines")) s.paidLines.add(v);
        // The pending intent is loaded only if its tag passes the schema-dependent structure
        // check.
        if (root.m_128425_("pendingTxn", 10) && structurallyValid(() -> validatePendingTag(root.m_128469_("pendingTxn"), fileSchema))) s.pendingTxn = PendingTxn.load(root.m_128469_("pendingTxn"));
        if (root.m_128425_("continueOp", 10)) s.continueOp = ContinueOp.load(root.m_128469_("continueOp"));
        if (root.m_128425_("endedSnapshot", 10)) s.endedSnapshot = EndedSnapshot.load(root.m_128469_("endedSnapshot"));
        if (root.m_128425_("ltShadow", 10)) s.ltShadow = LtShadow.load(root.m_128469_("ltShadow"));

        ListTag audit = root.m_128437_("auditLog", 8);
        for (Tag t : audit) s.auditLog.add(t.m_7916_());

        // For schema 1, contributors are seeded from the roster. If the run has an ended snapshot
        // and nothing is queued for restore, its per-player snapshots become the restore queue.
        if (fileSchema < 2) {
            // Schema 1 had no contributors; seed them from the roster.
            s.contributors.addAll(s.roster);
            if (s.endedSnapshot != null && s.pendingRestore.isEmpty()) {
                s.pendingRestore.putAll(s.endedSnapshot.perPlayer);
            }
            s.addAudit("migrated run.dat schema " + fileSchema + " -> " + SCHEMA_VERSION
                + " (contributors seeded from roster: " + s.contributors.size() + ")");
        }
        if (fileSchema < 3) {
            s.addAudit("migrated shared quest party field to schema " + 3);
        }

        // Unknown, corrupt, or unmigratable state locks the run.
        try {
            // Steps run in order: the recorded structure error, the schema range, legacy payment
            // migration, full validation, then the projection refresh. The first failure locks the
            // run, and audit entries added before it remain in the log.
            if (paymentStructureError != null) throw new IllegalStateException(paymentStructureError); if (fileSchema < 1) throw new IllegalStateException("unsupported schema "+fileSchema);
            if (fileSchema > SCHEMA_VERSION) throw new IllegalStateException("future schema "+fileSchema);
            // Legacy files never carry lineDeposits, because the structure check rejects modern
            // fields in legacy schemas, so migration starts from an empty list.
            if (fileSchema < SCHEMA_VERSION) s.migrateLegacyPayments(fileSchema);
            s.validateForPersistence();
            // Validation compared paidLines only as a set. Rebuilding it here also puts it in
            // ascending order.
            s.refreshPaidLinesProjection();
        } catch (RuntimeException e) {
            s.state = State.LOCKED;
            s.semanticError = "schema " + fileSchema + " payment migration/validation failed: " + e.getMessage();
        }
        return s;
    }

    /**
     * Returns true when lineDeposits is present, when pendingTxn is a compound holding any field
     * that only the current schema writes, or when pendingTxn exists as some other tag kind.
     */
    private static boolean hasModernPaymentMarkers(CompoundTag root) {
        if (root.m_128441_("lineDeposits")) {
            return true;
        }
        Tag pending = root.m_128423_("pendingTxn");
        if (pending instanceof CompoundTag txn) {
            return txn.m_128441_("runId")
                || txn.m_128441_("item")
                || txn.m_128441_("amount")
                || txn.m_128441_("expectedDeposited");
        }
        return pending != null;
    }

    /** Validate exact NBT tag kinds before list reads can coerce them. */
    private static void validatePaymentTagStructure(CompoundTag root, int schema) {
        // Rejects a schema outside 1 through SCHEMA_VERSION before looking at any tags.
        if (schema < 1 || schema > SCHEMA_VERSION) {
            throw new IllegalStateException(schema > SCHEMA_VERSION
                ? "future schema " + schema : "unsupported schema " + schema);
        }
        // Ids 10 and 11 are the NBT compound and int-array tag kinds. Where these keys are
        // present, they must have exactly those kinds for every schema.
        requireOptionalType(root, "currentOffer", 10);
        requireOptionalType(root, "paidLines", 11);
        requireOptionalType(root, "pendingTxn", 10);
        // The current schema must carry both arrays, and a legacy schema must carry none of the
        // modern payment markers.
        if (schema >= SCHEMA_VERSION) {
            requireType(root, "lineDeposits", 11);
            requireType(root, "paidLines", 11);
        } else if (hasModernPaymentMarkers(root)) {
            throw new IllegalStateException(
                "legacy schema " + schema + " contains modern payment fields");
        }
        if (root.m_128425_("currentOffer", 10)) {
            validateOfferTag(root.m_128469_("currentOffer"));
        }
        if (root.m_128425_("pendingTxn", 10)) {
            validatePendingTag(root.m_128469_("pendingTxn"), schema);
        }
    }

    /**
     * Requires offerId, an int index and a long seed, with the reroll fields optional. The lines
     * key must exist but may be empty; an empty offer is rejected later by validateForPersistence.
     */
    private static void validateOfferTag(CompoundTag offer) {
        requireUuid(offer, "offerId");
        requireType(offer, "index", 3);
        requireType(offer, "seed", 4);
        requireOptionalType(offer, "rerollUsed", 1);
        requireOptionalType(offer, "rerollCount", 3);
        requireCompoundList(offer, "lines", true);
        // Safe to cast each entry, because requireCompoundList already proved that any elements
        // are compounds.
        for (Tag entry : offer.m_128437_("lines", 10)) {
            CompoundTag line = (CompoundTag) entry;
            requireType(line, "item", 8);
            requireType(line, "count", 3);
        }
    }

    /**
     * For the current schema every field is required. Legacy intents may omit runId, item, amount
     * and expectedDeposited, since migrateLegacyPayments fills them in.
     */
    private static void validatePendingTag(CompoundTag txn, int schema) {
        requireUuid(txn, "txnId");
        requireUuid(txn, "playerUuid");
        requireUuid(txn, "offerId");
        requireType(txn, "lineIdx", 3);
        requireCompoundList(txn, "plannedRemovals", true);
        requireOptionalType(txn, "phase", 8);
        requireOptionalType(txn, "locked", 1);
        requireOptionalType(txn, "retryCount", 3);
        requireOptionalType(txn, "createdAt", 4);
        if (schema >= SCHEMA_VERSION) {
            requireUuid(txn, "runId");
            requireType(txn, "item", 8);
            requireType(txn, "amount", 3);
            requireType(txn, "expectedDeposited", 3);
            requireType(txn, "phase", 8);
            requireType(txn, "locked", 1);
            requireType(txn, "retryCount", 3);
            requireType(txn, "createdAt", 4);
        } else {
            requireOptionalUuid(txn, "runId");
            requireOptionalType(txn, "item", 8);
            requireOptionalType(txn, "amount", 3);
            requireOptionalType(txn, "expectedDeposited", 3);
        }
        for (Tag entry : txn.m_128437_("plannedRemovals", 10)) {
            CompoundTag removal = (CompoundTag) entry;
            requireType(removal, "slot", 3);
            requireType(removal, "count", 3);
            requireType(removal, "item", 8);
        }
    }

    /**
     * Converts a throwing check into a boolean, so load can skip a malformed section without
     * aborting.
     */
    private static boolean structurallyValid(Runnable validation) {
        try {
            validation.run();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * When the key is absent, this fails only if required is set. An empty list passes whatever
     * element kind it was created with.
     */
    private static void requireCompoundList(
        CompoundTag tag, String key, boolean required) {
        Tag value = tag.m_128423_(key);
        if (value == null) {
            if (required) throw new IllegalStateException("missing " + key);
            return;
        }
        if (!(value instanceof ListTag list)) {
            throw new IllegalStateException(key + " has wrong tag type");
        }
        if (!list.isEmpty() && list.m_7264_() != 10) {
            throw new IllegalStateException(key + " has wrong element type");
        }
    }

    /**
     * The key must be present and readable as a UUID.
     */
    private static void requireUuid(CompoundTag tag, String key) {
        if (!tag.m_128403_(key)) {
            throw new IllegalStateException("missing or malformed " + key);
        }
    }

    /**
     * An absent key is accepted; a key that is present but not readable as a UUID fails.
     */
    private static void requireOptionalUuid(CompoundTag tag, String key) {
        if (tag.m_128441_(key) && !tag.m_128403_(key)) {
            throw new IllegalStateException("malformed " + key);
        }
    }

    /**
     * Requires an exact tag kind. Example: a count stored as a long instead of an int fails.
     */
    private static void requireType(CompoundTag tag, String key, int type) {
        Tag value = tag.m_128423_(key);
        if (value == null) throw new IllegalStateException("missing " + key);
        if (value.m_7060_() != type) {
            throw new IllegalStateException(key + " has wrong tag type");
        }
    }

    /**
     * An absent key passes, and a present key must have the given kind.
     */
    private static void requireOptionalType(CompoundTag tag, String key, int type) {
        Tag value = tag.m_128423_(key);
        if (value != null && value.m_7060_() != type) {
            throw new IllegalStateException(key + " has wrong tag type");
        }
    }

    /**
     * Non-null only when load locked the run for a structure, schema, migration or validation
     * failure.
     */
    @Nullable public String semanticError() { return semanticError; }

    /**
     * Legacy files recorded only whole paid lines, so each listed index becomes a full deposit.
     * Example: with counts [3,5] and paidLines [1], lineDeposits becomes [0,5].
     */
    private void migrateLegacyPayments(int fileSchema) {
        if (currentOffer == null) {
            if (!paidLines.isEmpty()) throw new IllegalStateException("legacy paidLines without offer");
        } else {
            // Starts every line at zero before applying the legacy paid indices.
            for (int i = 0; i < currentOffer.lines.size(); i++) lineDeposits.add(0);
            Set<Integer> seen = new HashSet<>();
            for (Integer index : paidLines) {
                if (index == null || index < 0 || index >= currentOffer.lines.size() || !seen.add(index)) {
                    throw new IllegalStateException("legacy paidLines invalid or duplicate");
                }
                Line line = currentOffer.lines.get(index);
                if (ResourceLocation.m_135820_(line.itemId) == null || line.count <= 0) {
                    throw new IllegalStateException("legacy paid line is invalid");
                }
                lineDeposits.set(index, line.count);
            }
        }
        // A legacy intent is turned into a whole-line payment against zero progress: the run's id,
        // the line's item and the full count are filled in.
        if (pendingTxn != null) {
            PendingTxn p = pendingTxn;
            if (currentOffer == null || p.lineIdx < 0 || p.lineIdx >= currentOffer.lines.size()) {
                throw new IllegalStateException("legacy pending line is invalid");
            }
            Line line = currentOffer.lines.get(p.lineIdx);
            p.runId = runId;
            p.itemId = line.itemId;
            p.amount = line.count;
            p.expectedDeposited = 0;
            // A legacy intent cannot target a line that is already fully paid, since it would then
            // exceed the requirement.
            if (lineDeposit(p.lineIdx) != 0) throw new IllegalStateException("legacy pending line already paid");
        }
        // paidLines is rebuilt from the new deposits before validateForPersistence compares them.
        refreshPaidLinesProjection();
        auditPaymentMigration(fileSchema);
    }

    /**
     * Records the migration only when the file schema is older than the current one.
     */
    private void auditPaymentMigration(int fileSchema) {
        if (fileSchema < SCHEMA_VERSION) {
            addAudit("migrated run.dat schema " + fileSchema + " -> " + SCHEMA_VERSION + " (partial-payment quantities)");
        }
    }

    /**
     * Writes each UUID as one list element, in the form readUuids parses back.
     */
    private static ListTag uuidList(Iterable<UUID> ids) {
        ListTag out = new ListTag();
        for (UUID id : ids) out.add(NbtUtils.m_129226_(id));
        return out;
    }

    /**
     * Reads only list elements of the UUID array kind; elements of any other kind are not read.
     */
    private static void readUuids(CompoundTag root, String key, Collection<UUID> into) {
        for (Tag t : root.m_128437_(key, 11)) into.add(NbtUtils.m_129233_(t));
    }

    // ===================== nested section types =====================

    /** Per-player persistent death ledger entry. */
    public static final class DeathRecord {
        /**
         * Player name and death count. The deaths field is clamped to zero or more on load.
         */
        public String name = "";
        public int deaths;
        /** Vanilla death statistic baseline. Negative means unknown. */
        public int lastVanillaDeaths = -1;

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("name", name);
            tag.m_128405_("deaths", deaths);
            tag.m_128405_("lastVanillaDeaths", lastVanillaDeaths);
            return tag;
        }
        public static DeathRecord load(CompoundTag tag) {
            DeathRecord record = new DeathRecord();
            record.name = tag.m_128461_("name");
            record.deaths = Math.max(0,tag.m_128451_("deaths"));
            // A record without a stored baseline loads as -1, meaning unknown.
            record.lastVanillaDeaths = tag.m_128441_("lastVanillaDeaths") ? tag.m_128451_("lastVanillaDeaths") : -1;
            return record;
        }
    }

    /**
     * The uuid is optional in both directions, and claimId defaults to the empty string.
     */
    public static final class BonusClaim {
        public UUID uuid; public String claimId = "";
        public BonusClaim() {}
        public BonusClaim(UUID uuid, String claimId) {
            this.uuid = uuid; this.claimId = claimId;
        }
        public CompoundTag save() { CompoundTag t = new CompoundTag();
            if (uuid != null) t.m_128362_("uuid", uuid); t.m_128359_("claimId", claimId);
            return t; }
        public static BonusClaim load(CompoundTag t) { BonusClaim c = new BonusClaim();
            if (t.m_128403_("uuid")) c.uuid = t.m_128342_("uuid"); c.claimId = t.m_128461_("claimId");
            return c; }
    }

    /** One item requirement line of an offer. */
    public static final class Line {
        /**
         * The item id must parse as a resource location and the count must be positive for the
         * line to pass validation.
         */
        public String itemId = ""; public int count = 0;
        public Line() {} public Line(String itemId, int count) { this.itemId = itemId; this.count = count; }
        public CompoundTag save() { CompoundTag t = new CompoundTag();
            t.m_128359_("item", itemId); t.m_128405_("count", count); return t; }
        public static Line load(CompoundTag t) { Line l = new Line();
            l.itemId = t.m_128461_("item"); l.count = t.m_128451_("count"); return l; }
    }

    /**
     * save writes rerollUsed as a boolean only. load also treats a positive rerollCount as a used
     * reroll, so older tags carry over.
     */
    public static final class Offer {
        public UUID offerId; public int index; public long seed;
        public boolean rerollUsed = false;
        public final List<Line> lines = new ArrayList<>();
        public CompoundTag save() { CompoundTag t = new CompoundTag();
            if (offerId != null) t.m_128362_("offerId", offerId); t.m_128405_("index", index);
            t.m_128356_("seed", seed); t.m_128379_("rerollUsed", rerollUsed);
            ListTag l = new ListTag(); for (Line line : lines) l.add(line.save());
            t.m_128365_("lines", l); return t; }
        public static Offer load(CompoundTag t) { Offer o = new Offer();
            if (t.m_128403_("offerId")) o.offerId = t.m_128342_("offerId"); o.index = t.m_128451_("index");
            o.seed = t.m_128454_("seed"); o.rerollUsed = t.m_128471_("rerollUsed")||t.m_128451_("rerollCount")>0;
            for (Tag e : t.m_128437_("lines", 10)) o.lines.add(Line.load((CompoundTag)e));
            return o; }
    }

    /** Payment intent for one offer line. */
    public static final class PendingTxn {
        /**
         * The ids, line, item, amount and expectedDeposited all have to agree with the run's
         * current offer and deposits, as checked by pendingIntentError. plannedRemovals must sum
         * exactly to amount.
         */
        public UUID txnId; public UUID playerUuid; public UUID runId; public UUID offerId;
        public int lineIdx = 0; public String itemId = ""; public int amount = 0;
        public int expectedDeposited = 0;
        public String phase = TXN_PREPARED; public boolean locked = false;
        public int retryCount = 0; public long createdAt = 0L;
        public final List<Removal> plannedRemovals = new ArrayList<>();
        public CompoundTag save() { CompoundTag t = new CompoundTag();
            if (txnId != null) t.m_128362_("txnId", txnId);
            if (playerUuid != null) t.m_128362_("playerUuid", playerUuid);
            if (runId != null) t.m_128362_("runId", runId);
            if (offerId != null) t.m_128362_("offerId", offerId);
            t.m_128405_("lineIdx", lineIdx); t.m_128359_("item", itemId);
            t.m_128405_("amount", amount);
            t.m_128405_("expectedDeposited", expectedDeposited);
            t.m_128359_("phase", phase); t.m_128379_("locked", locked);
            t.m_128405_("retryCount", retryCount); t.m_128356_("createdAt", createdAt);
            ListTag l = new ListTag(); for (Removal r : plannedRemovals) l.add(r.save());
            t.m_128365_("plannedRemovals", l); return t; }
        public static PendingTxn load(CompoundTag t) { PendingTxn p = new PendingTxn();
            if (t.m_128403_("txnId")) p.txnId = t.m_128342_("txnId");
            if (t.m_128403_("playerUuid")) p.playerUuid = t.m_128342_("playerUuid");
            if (t.m_128403_("runId")) p.runId = t.m_128342_("runId");
            if (t.m_128403_("offerId")) p.offerId = t.m_128342_("offerId");
            p.lineIdx = t.m_128451_("lineIdx"); p.itemId = t.m_128461_("item");
            p.amount = t.m_128451_("amount");
            p.expectedDeposited = t.m_128451_("expectedDeposited");
            // A tag without a phase loads as PREPARED.
            p.phase = t.m_128441_("phase") ? t.m_128461_("phase") : TXN_PREPARED;
            p.locked = t.m_128471_("locked"); p.retryCount = t.m_128451_("retryCount");
            p.createdAt = t.m_128454_("createdAt");
            for (Tag e : t.m_128437_("plannedRemovals", 10)) p.plannedRemovals.add(Removal.load((CompoundTag)e));
            return p; }
    }

    /** Exact slot-local removal of an item count. */
    public static final class Removal {
        /**
         * Slot index, count taken and item id. pendingIntentError bounds each of them.
         */
        public int slot; public int count; public String itemId = "";
        public Removal() {} public Removal(int slot, int count, String itemId) {
            this.slot = slot; this.count = count; this.itemId = itemId; }
        public CompoundTag save() { CompoundTag t = new CompoundTag();
            t.m_128405_("slot", slot); t.m_128405_("count", count); t.m_128359_("item", itemId); return t; }
        public static Removal load(CompoundTag t) { Removal r = new Removal();
            r.slot = t.m_128451_("slot"); r.count = t.m_128451_("count"); r.itemId = t.m_128461_("item"); return r; }
    }

    /** In-flight continue operation. */
    public static final class ContinueOp {
        /**
         * Plain data with no invariants enforced in this class.
         */
        public int seq; public int usedTarget; public int grantDelta; public boolean committed;
        public ContinueOp() {}
        public ContinueOp(int seq, int usedTarget, int grantDelta, boolean committed) {
            this.seq=seq; this.usedTarget=usedTarget; this.grantDelta=grantDelta; this.committed=committed; }
        public CompoundTag save() { CompoundTag t = new CompoundTag();
            t.m_128405_("seq", seq); t.m_128405_("usedTarget", usedTarget);
            t.m_128405_("grantDelta", grantDelta); t.m_128379_("committed", committed); return t; }
        public static ContinueOp load(CompoundTag t) { ContinueOp c = new ContinueOp();
            c.seq = t.m_128451_("seq"); c.usedTarget = t.m_128451_("usedTarget");
            c.grantDelta = t.m_128451_("grantDelta"); c.committed = t.m_128471_("committed"); return c; }
    }

    /** Facts frozen at the end of the run. */
    public static final class EndedSnapshot {
        /**
         * Besides the cause, count and timestamp, it holds per-player snapshots keyed by uuid.
         * Schema 1 migration can copy these into pendingRestore.
         */
        public String cause = ""; public int usedAtEnd = 0; public long timestamp = 0L;
        public final Map<UUID, PlayerSnapshot> perPlayer = new LinkedHashMap<>();
        public CompoundTag save() { CompoundTag t = new CompoundTag();
            t.m_128359_("cause", cause); t.m_128405_("usedAtEnd", usedAtEnd);
            t.m_128356_("timestamp", timestamp);
            ListTag players = new ListTag();
            for (Map.Entry<UUID, PlayerSnapshot> e : perPlayer.entrySet()) {
                CompoundTag pc = e.getValue().save(); pc.m_128362_("uuid", e.getKey()); players.add(pc);
            }
            t.m_128365_("perPlayer", players); return t; }
        public static EndedSnapshot load(CompoundTag t) { EndedSnapshot s = new EndedSnapshot();
            s.cause = t.m_128461_("cause"); s.usedAtEnd = t.m_128451_("usedAtEnd");
            s.timestamp = t.m_128454_("timestamp");
            for (Tag e : t.m_128437_("perPlayer", 10)) {
                CompoundTag pc = (CompoundTag) e;
                if (pc.m_128403_("uuid")) s.perPlayer.put(pc.m_128342_("uuid"), PlayerSnapshot.load(pc));
            }
            return s; }
    }

    /** Per-player frozen facts. */
    public static final class PlayerSnapshot {
        /**
         * The position fields are meaningful only when hasPosition is set, which the five-argument
         * constructor does.
         */
        public String gameMode = "SURVIVAL"; public String dim = "";
        public double x, y, z; public boolean hasPosition = false;
        public PlayerSnapshot() {} public PlayerSnapshot(String gameMode) { this.gameMode = gameMode; }
        public PlayerSnapshot(String gameMode, String dim, double x, double y, double z) {
            this.gameMode = gameMode; this.dim = dim; this.x = x; this.y = y; this.z = z; this.hasPosition = true; }
        public CompoundTag save() { CompoundTag t = new CompoundTag();
            t.m_128359_("gameMode", gameMode); t.m_128359_("dim", dim);
            t.m_128347_("x", x); t.m_128347_("y", y); t.m_128347_("z", z);
            t.m_128379_("hasPosition", hasPosition); return t; }
        public static PlayerSnapshot load(CompoundTag t) { PlayerSnapshot p = new PlayerSnapshot();
            p.gameMode = t.m_128461_("gameMode"); p.dim = t.m_128461_("dim");
            p.x = t.m_128459_("x"); p.y = t.m_128459_("y"); p.z = t.m_128459_("z");
            // A tag without hasPosition counts as having a position when it has a non-empty
            // dimension.
            p.hasPosition = t.m_128471_("hasPosition") || (!p.dim.isEmpty() && !t.m_128441_("hasPosition"));
            return p; }
    }

    /**
     * Holds a single used count, saved and loaded without checks.
     */
    public static final class LtShadow {
        public int used = 0;
        public CompoundTag save() { CompoundTag t = new CompoundTag(); t.m_128405_("used", used); return t; }
        public static LtShadow load(CompoundTag t) { LtShadow s = new LtShadow();
            s.used = t.m_128451_("used"); return s; }
    }
}
