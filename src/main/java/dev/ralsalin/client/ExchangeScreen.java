/*
 * Client screen for the shared-lives exchange. It builds one row per offer line from
 * ClientRunState, split into pages that fit the window, and adds reroll, bonus and close buttons;
 * once the run is over it shows a restart prompt instead. The widgets belong to the
 * ClientRunState.seq() they were built from, and tick and render rebuild them whenever that
 * sequence changes. Between rebuilds, refreshEnabled recomputes each row's quote, label and active
 * state. A contribution click sends the quote captured at the last refresh with a new request id,
 * and SubmissionTracker blocks further contributions until the tick loop consumes the server's
 * acknowledgement for that id.
 */
package dev.ralsalin.client;

import dev.ralsalin.net.RalsaLinNet;
import dev.ralsalin.net.RunStateSyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared Life Exchange. Shows the shared lives and the current offer, and lets
 * the player contribute items, reroll the offer or claim a bonus life.
 */
public final class ExchangeScreen extends Screen {

    /**
     * Vertical pitch of one offer row; row buttons are 20 tall, which leaves a 2-pixel gap.
     */
    private static final int LINE_H = 22;
    private final Screen parent;
    private final List<Button> payButtons = new ArrayList<>();
    /**
     * Parallel to payButtons and indexed by row offset on the current page, not by offer line
     * index; an entry stays null until refreshEnabled captures a quote for it.
     */
    private final List<PaymentQuote> payQuotes = new ArrayList<>();
    private final SubmissionTracker submission = new SubmissionTracker();
    /**
     * Static, so request ids keep increasing across instances of this screen instead of restarting
     * when it is reopened.
     */
    private static final AtomicInteger NEXT_REQUEST_ID = new AtomicInteger();
    private Button rerollButton;
    private Button bonusButton;
    /**
     * Sequence number of the ClientRunState snapshot the widgets were built from; tick and render
     * compare it to trigger a rebuild.
     */
    private int builtSeq = -1;
    private int page;
    private int rowsPerPage;
    private int firstLine;
    private int panelLeft;
    private int panelWidth;
    private int footerTop;
    private int rowsTop;
    /**
     * Offer the current page belongs to; when the offer id changes, paging restarts at the first
     * page.
     */
    private UUID displayedOffer;

    private static final String[] HELP = {
            "Teammates share deposits. Every contribution is final.",
            "One free reroll before the first contribution.",
            "Recoveries are unlimited; prices rise.",
    };

    public ExchangeScreen(Screen parent) {
        super(Component.m_237113_("Lucky World - Life Exchange"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        payButtons.clear();
        payQuotes.clear();
        builtSeq = ClientRunState.seq();
        bonusButton = null;
        rerollButton = null;

        if (endedRun()) {
            panelWidth = Math.min(360, f_96543_ - 20);
            panelLeft = (f_96543_ - panelWidth) / 2;
            Button retry = m_142416_(Button.m_253074_(
                    Component.m_237113_("Try Again"), b -> confirmRestart())
                    .m_252987_(f_96543_ / 2 - 105, f_96544_ - 42, 100, 20).m_253136_());
            // Try Again is clickable only for a player who passes the level-2 permission check,
            // and only while the run is neither locked nor won.
            retry.f_93623_ = f_96541_ != null && f_96541_.f_91074_ != null
                    && f_96541_.f_91074_.m_20310_(2)
                    && !ClientRunState.isLocked() && !ClientRunState.won();
            m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                    .m_252987_(f_96543_ / 2 + 5, f_96544_ - 42, 100, 20).m_253136_());
            return;
        }

        panelWidth = Math.min(360, f_96543_ - 20);
        panelLeft = (f_96543_ - panelWidth) / 2;
        footerTop = f_96544_ - 76;
        // Rows fit between y=88 and 8 pixels above the footer; for a height of 300, footerTop is
        // 224 and (224-96)/22 gives 5 rows, and very short windows still get 1.
        rowsPerPage = Math.max(1, (footerTop - 8 - 88) / LINE_H);
        List<RunStateSyncPacket.OfferLine> lines = ClientRunState.lines();
        if (!Objects.equals(displayedOffer, ClientRunState.offerId())) page = 0;
        displayedOffer = ClientRunState.offerId();
        // Ceiling division with at least one page, so 11 lines at 5 per page give 3 pages and an
        // empty offer gives 1.
        int pages = Math.max(1, (lines.size() + rowsPerPage - 1) / rowsPerPage);
        // Clamps the page in case the offer shrank since the last build or the Previous/Next
        // handlers moved it out of range.
        page = Math.max(0, Math.min(page, pages - 1));
        firstLine = page * rowsPerPage;
        // With paging, the Previous/Next buttons take y=64, so rows start lower.
        rowsTop = pages > 1 ? 88 : 70;
        // Pushes the footer below the last row when the minimum of one row would overlap it; for a
        // height of 150, footerTop 74 becomes 70+22+4=96.
        footerTop = Math.max(footerTop, rowsTop + rowsPerPage * LINE_H + 4);
        if (pages > 1) {
            Button prev = m_142416_(Button.m_253074_(Component.m_237113_("Previous"), b -> {
                page--; m_232761_();
            }).m_252987_(panelLeft, 64, 70, 20).m_253136_());
            prev.f_93623_ = page > 0;
            Button next = m_142416_(Button.m_253074_(Component.m_237113_("Next"), b -> {
                page++; m_232761_();
            }).m_252987_(panelLeft + panelWidth - 70, 64, 70, 20).m_253136_());
            next.f_93623_ = page < pages - 1;
        }

        for (int i = firstLine; i < Math.min(lines.size(), firstLine + rowsPerPage); i++) {
            final int idx = i;
            // Placeholder label; refreshEnabled, called at the end of this method, sets the real
            // amount or state text.
            Button b = Button.m_253074_(Component.m_237113_("Contribute 0"),
                            btn -> pay(idx))
                    .m_252987_(panelLeft + panelWidth - 96, rowsTop + (i - firstLine) * LINE_H,
                            96, 20).m_253136_();
            payButtons.add(m_142416_(b));
            payQuotes.add(null);
        }

        int gap = 5;
        // Three equal action buttons with two gaps; a 360-wide panel gives (360-10)/3 = 116 each.
        int actionWidth = (panelWidth - gap * 2) / 3;
        int y = footerTop;
        rerollButton = m_142416_(Button.m_253074_(Component.m_237113_("Free reroll"), btn -> {
            // Run and offer ids are null until the server has synced, so a click before then sends
            // nothing.
            if (ClientRunState.runId() != null && ClientRunState.offerId() != null) {
                RalsaLinNet.sendReroll(ClientRunState.runId(), ClientRunState.offerId());
            }
        }).m_252987_(panelLeft, y, actionWidth, 20).m_253136_());

        bonusButton = m_142416_(Button.m_253074_(Component.m_237113_("Bonus life"), btn -> {
            if (ClientRunState.runId() != null) RalsaLinNet.sendClaimBonus(ClientRunState.runId());
        }).m_252987_(panelLeft + actionWidth + gap, y, actionWidth, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(panelLeft + (actionWidth + gap) * 2, y, actionWidth, 20).m_253136_());
        refreshEnabled();
    }

    private static boolean endedRun() {
        return "ENDED".equals(ClientRunState.state()) || "RETIRED".equals(ClientRunState.state());
    }

    /**
     * The callback first returns to this screen, then checks the ended state, the permission and
     * the connection again, because they can change while the dialog is open; only then does it
     * send the restart command.
     */
    private void confirmRestart() {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new ConfirmScreen(
                confirmed -> {
                    mc.m_91152_(this);
                    if (confirmed && endedRun()
                            && mc.f_91074_ != null && mc.f_91074_.m_20310_(2)
                            && mc.m_91403_() != null) {
                        mc.m_91403_().m_246623_("ralsalin restart");
                    }
                },
                Component.m_237113_("Start a fresh Lucky World?"),
                Component.m_237113_("A 15-second countdown precedes the server restart. "
                        + "The old world is archived. A new seed resets everyone's "
                        + "inventory, quests and lives. Reconnect after restart. "
                        + "Requires managed host restart support."),
                Component.m_237113_("Start countdown"),
                Component.m_237113_("Keep this run")));
    }

    /**
     * idx is the absolute offer line, converted to the row offset used by payQuotes; clicks for
     * rows that are gone, or made while another contribution is outstanding, are ignored.
     */
    private void pay(int idx) {
        int buttonIndex = idx - firstLine;
        if (buttonIndex < 0 || buttonIndex >= payQuotes.size() || submission.isOutstanding()) return;
        PaymentQuote quote = payQuotes.get(buttonIndex);
        if (quote == null || quote.requestedAmount() <= 0) return;
        int requestId = nextRequestId();
        // Drops any acknowledgement already stored under this id, since ids wrap and could be
        // reused.
        ClientRunState.discardPaymentAcknowledgement(requestId);
        if (!submission.start(requestId, quote)) return;
        // Disables every contribute button before the packet goes out, so a second click cannot
        // start another request.
        refreshEnabled();
        // Sends the deposited count, recovery count and amount the player saw, so the server can
        // compare them against its own state.
        RalsaLinNet.sendPayLine(quote.runId(), quote.offerId(), quote.lineIdx(),
                quote.itemId(), quote.requestedAmount(), quote.expectedDeposited(),
                quote.expectedRecoveries(), requestId);
    }

    @Override
    public void m_86600_() {
        // Polls for the server's answer to the outstanding request; acknowledging clears the
        // tracker and enables the contribute buttons again.
        int outstandingId = submission.requestId();
        Boolean acknowledgement = ClientRunState.consumePaymentAcknowledgement(outstandingId);
        if (acknowledgement != null) submission.acknowledge(outstandingId, acknowledgement);
        // A new snapshot can change the line count and the page count, so it needs a full rebuild,
        // not just a refresh.
        if (ClientRunState.seq() != builtSeq) m_232761_();
        else refreshEnabled();
    }

    /**
     * These controls only prevent obvious impossible clicks; the server may
     * still reject a contribution.
     */
    private void refreshEnabled() {
        // Contributions and rerolls need a synced, ACTIVE, unlocked run and roster membership; the
        // bonus button checks only sync and claimability.
        boolean active = ClientRunState.isSynced()
                && "ACTIVE".equals(ClientRunState.state())
                && !ClientRunState.isLocked()
                && ClientRunState.isRosterMember();
        List<RunStateSyncPacket.OfferLine> lines = ClientRunState.lines();
        for (int i = 0; i < payButtons.size() && firstLine + i < lines.size(); i++) {
            RunStateSyncPacket.OfferLine line = lines.get(firstLine + i);
            // Offers the smaller of the eligible stacks held and what the line still needs;
            // holding 40 with 16 remaining offers 16.
            int amount = Math.min(countPlain(line.itemId()), line.remaining());
            PaymentQuote quote = PaymentQuote.capture(
                    ClientRunState.runId(), ClientRunState.offerId(), firstLine + i, line,
                    amount, ClientRunState.recoveries(), ClientRunState.seq());
            // The quote is recaptured on every refresh, so pay always sends the latest values
            // shown on the button.
            payQuotes.set(i, quote);
            // Matches on run, offer, line and item, not on amount, so the row keeps showing
            // "Submitting..." even if the player's count changes meanwhile.
            boolean submitting = submission.matches(quote);
            payButtons.get(i).f_93623_ = active && !line.complete() && amount > 0
                    && !submission.isOutstanding();
            payButtons.get(i).m_93666_(Component.m_237113_(
                    submitting ? "Submitting..."
                            : line.complete() ? "Complete" : ("Contribute " + amount)));
        }
        if (rerollButton != null) rerollButton.f_93623_ = active && ClientRunState.rerollAvailable();
        if (bonusButton != null) {
            bonusButton.f_93623_ = ClientRunState.isSynced() && ClientRunState.bonusClaimable();
        }
    }

    private static int nextRequestId() {
        // Starts at 0, so the first id is 1; after Integer.MAX_VALUE it wraps to 1, never
        // producing 0 or a negative id, which start rejects.
        return NEXT_REQUEST_ID.updateAndGet(value -> value == Integer.MAX_VALUE ? 1 : value + 1);
    }

    /** What the player saw when the contribution was requested. */
    record PaymentQuote(UUID runId, UUID offerId, int lineIdx,
            String itemId, int requestedAmount, int expectedDeposited,
            int expectedRecoveries, int snapshotSeq) {
        /**
         * Returns null when ids or the line are missing, which leaves that row unpayable; eligible
         * is clamped into 0..remaining, so -3 becomes 0, and 50 with 12 remaining becomes 12.
         */
        static PaymentQuote capture(UUID runId, UUID offerId, int lineIdx,
                RunStateSyncPacket.OfferLine line, int eligible,
                int expectedRecoveries, int snapshotSeq) {
            if (runId == null || offerId == null || line == null || lineIdx < 0) return null;
            int amount = Math.min(Math.max(0, eligible), line.remaining());
            return new PaymentQuote(runId, offerId, lineIdx, line.itemId(), amount,
                    line.deposited(), expectedRecoveries, snapshotSeq);
        }
    }

    /** Prevents duplicate clicks and maps server acknowledgements to one quote. */
    static final class SubmissionTracker {
        private int requestId;
        private PaymentQuote quote;
        private Boolean accepted;

        /**
         * Refuses to start while a quote is outstanding, for a non-positive id or for a zero
         * amount; the caller must then skip sending.
         */
        boolean start(int id, PaymentQuote captured) {
            if (id <= 0 || captured == null || captured.requestedAmount() <= 0
                    || quote != null) return false;
            requestId = id;
            quote = captured;
            accepted = null;
            return true;
        }

        /**
         * Ignores acknowledgements for any other id; a match records the result, readable through
         * lastAccepted, and clears the outstanding quote.
         */
        boolean acknowledge(int id, boolean success) {
            if (quote == null || id != requestId) return false;
            accepted = success;
            quote = null;
            requestId = 0;
            return true;
        }

        boolean isOutstanding() { return quote != null; }
        int requestId() { return requestId; }
        boolean matches(PaymentQuote candidate) {
            return quote != null && candidate != null
                    && quote.runId().equals(candidate.runId())
                    && quote.offerId().equals(candidate.offerId())
                    && quote.lineIdx() == candidate.lineIdx()
                    && quote.itemId().equals(candidate.itemId());
        }
        Boolean lastAccepted() { return accepted; }
    }

    /** Counts matching stacks without tags in the main inventory and offhand. */
    static int countPlain(String itemId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return 0;
        Inventory inv = mc.f_91074_.m_150109_();
        long total = 0;
        for (ItemStack stack : inv.f_35974_) {
            if (matches(stack, itemId)) total = Math.min(Integer.MAX_VALUE,
                    total + stack.m_41613_());
        }
        for (ItemStack stack : inv.f_35976_) {
            if (matches(stack, itemId)) total = Math.min(Integer.MAX_VALUE,
                    total + stack.m_41613_());
        }
        return (int) total;
    }

    private static boolean matches(ItemStack stack, String itemId) {
        // Empty stacks and stacks with tag data are skipped, so only plain items are counted.
        if (stack == null || stack.m_41619_() || stack.m_41782_()) return false;
        ResourceLocation key =
                ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Compares the full registry key text, such as "minecraft:diamond", with the server's
        // identifier.
        return key != null && key.toString().equals(itemId);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // A sync may arrive between ticks; lay out again so drawing uses the layout of this state.
        if (ClientRunState.seq() != builtSeq) m_232761_();
        m_280273_(graphics);
        int cx = f_96543_ / 2;

        if (endedRun()) {
            graphics.m_280137_(f_96547_, "RUN OVER", cx, 24, 0xFF5555);
            graphics.m_280137_(f_96547_,
                    "Shared lives " + ClientRunState.livesText(), cx, 42, 0xFFFFFF);
            graphics.m_280554_(f_96547_, Component.m_237113_(
                    "Try Again starts a fresh seed after a 15-second countdown. "
                            + "The finished world is archived; inventories, quests "
                            + "and lives reset."), panelLeft, 66, panelWidth, 0xFFFFFF);
            graphics.m_280554_(f_96547_, Component.m_237113_(
                            "Operator only. Managed host restart required."),
                    panelLeft, f_96544_ - 66, panelWidth, 0xAAAAAA);
            super.m_88315_(graphics, mouseX, mouseY, partial);
            return;
        }

        graphics.m_280653_(f_96547_, f_96539_, cx, 12, 0xFFFFFF);

        String state = ClientRunState.isSynced() ? ClientRunState.state() : "syncing";
        // Red for locked or finished runs; orange when 0 or 1 lives remain; otherwise green,
        // including negative remaining values.
        int color = ClientRunState.isLocked() || "ENDED".equals(state)
                || "RETIRED".equals(state) ? 0xFF5555
                : (ClientRunState.remaining() >= 0
                && ClientRunState.remaining() <= 1 ? 0xFFAA00 : 0x55FF55);
        graphics.m_280137_(f_96547_,
                "Shared lives " + ClientRunState.livesText()
                        + "   [" + state + "]" + (ClientRunState.won() ? "   VICTORY" : ""),
                cx, 26, color);
        graphics.m_280137_(f_96547_,
                ClientRunState.contributorAllowanceText()
                        + " + " + ClientRunState.bonusLives() + " bonus + "
                        + ClientRunState.recoveries() + " recovered + "
                        + ClientRunState.adminGrants() + " granted", cx, 38, 0xAAAAAA);

        List<RunStateSyncPacket.OfferLine> lines = ClientRunState.lines();
        Component hovered = null;
        if (lines.isEmpty()) {
            graphics.m_280554_(f_96547_, Component.m_237113_(
                            ClientRunState.isSynced()
                                    ? "No offer is open. One appears when the run is active."
                                    : "Waiting for the server..."), panelLeft, rowsTop + 6,
                    panelWidth, 0xAAAAAA);
        } else {
            graphics.m_280137_(f_96547_,
                    "Offer #" + (ClientRunState.offerIndex() + 1)
                            + " - all ingredients = one life", cx, 54, 0xFFFF55);
            // Recomputed with the same formula as the layout, so the page label agrees with the
            // built buttons.
            int pages = Math.max(1, (lines.size() + rowsPerPage - 1) / rowsPerPage);
            if (pages > 1) {
                graphics.m_280137_(f_96547_, "Page " + (page + 1) + " of " + pages,
                        cx, 70, 0xAAAAAA);
            }
            for (int i = firstLine; i < Math.min(lines.size(), firstLine + rowsPerPage); i++) {
                RunStateSyncPacket.OfferLine line = lines.get(i);
                // The +6 places text inside the 20-pixel button row; the hover test below spans
                // row-6 to row+14, which is the same band.
                int row = rowsTop + (i - firstLine) * LINE_H + 6;
                int have = countPlain(line.itemId());
                Component full = ItemLabels.name(line.itemId()).m_6881_().m_7220_(Component.m_237113_(
                        " \u2014 " + line.deposited() + "/" + line.required()
                                + " deposited \u2014 " + line.remaining() + " remaining"));
                // Leaves 188 pixels at the right for the "Have" count at -184 and the button at
                // -96.
                int labelWidth = panelWidth - 188;
                String clipped = full.getString();
                // Trims the label to fit and appends "..."; the untrimmed text stays in full and
                // appears as the tooltip when hovered.
                if (f_96547_.m_92895_(clipped) > labelWidth) {
                    clipped = f_96547_.m_92834_(clipped, labelWidth - f_96547_.m_92895_("..."))
                            + "...";
                }
                graphics.m_280488_(f_96547_, clipped, panelLeft, row,
                        line.complete() ? 0x55FF55 : 0xFFFFFF);
                graphics.m_280488_(f_96547_, "Have " + have + " eligible",
                        panelLeft + panelWidth - 184, row,
                        line.complete() || have > 0 ? 0x55FF55 : 0xFF5555);
                if (mouseX >= panelLeft && mouseX < panelLeft + labelWidth
                        && mouseY >= row - 6 && mouseY < row + 14) hovered = full;
            }
        }

        int y = footerTop + 26;
        for (String line : HELP) {
            for (FormattedCharSequence wrapped
                    : f_96547_.m_92923_(Component.m_237113_(line), panelWidth)) {
                // Wrapped help lines that would pass the bottom edge are skipped; y no longer
                // advances, so later lines are skipped as well.
                if (y + f_96547_.f_92710_ > f_96544_ - 2) break;
                graphics.m_280648_(f_96547_, wrapped, panelLeft, y, 0xAAAAAA);
                y += f_96547_.f_92710_ + 1;
            }
        }
        String note = ClientRunState.note();
        // The note is shown only if room remains below the help text, trimmed to the panel width,
        // with the full text as a tooltip.
        if (note != null && !note.isEmpty() && y + f_96547_.f_92710_ <= f_96544_ - 2) {
            graphics.m_280488_(f_96547_, f_96547_.m_92834_(note, panelWidth),
                    panelLeft, y, 0xFFAA00);
            if (mouseX >= panelLeft && mouseX < panelLeft + panelWidth
                    && mouseY >= y && mouseY < y + f_96547_.f_92710_) {
                hovered = Component.m_237113_(note);
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partial);
        // Drawn after the widgets so the tooltip appears above the buttons.
        if (hovered != null) graphics.m_280557_(f_96547_, hovered, mouseX, mouseY);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the screen that opened this one instead of leaving the screen empty.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
