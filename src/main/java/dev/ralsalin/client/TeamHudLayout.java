/*
 * Fits the team list to the screen. The scale is capped so a 196×108 panel fits, rows are limited
 * by the scaled height, and the page is clamped to the page count, with start the first member
 * index.
 */
package dev.ralsalin.client;

/** Pure geometry for the team HUD layout. */
public record TeamHudLayout(float scale, int rows, int page, int start, int pages) {

    public static TeamHudLayout fit(int width, int height, double requestedScale, int requestedRows,
            int members, int requestedPage) {
        float scale = (float) Math.max(0.10D, Math.min(requestedScale, Math.min(width / 196.0D, height / 108.0D)));
        int scaledHeight = (int) (height / scale);
        // Example: height 216, scale 0.85 gives 254 scaled pixels, and (254−84)/24 gives 7 rows; 5
        // requested rows with 12 members gives 3 pages.
        int availableRows = Math.max(1, (scaledHeight - 84) / 24);
        int rows = Math.max(1, Math.min(Math.min(20, requestedRows), availableRows));
        int pages = Math.max(1, (members + rows - 1) / rows);
        int page = Math.max(0, Math.min(pages - 1, requestedPage));
        return new TeamHudLayout(scale, rows, page, page * rows, pages);
    }
}
