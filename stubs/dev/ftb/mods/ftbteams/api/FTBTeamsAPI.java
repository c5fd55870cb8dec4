// Stand-in for FTB Teams' API entry point: the team manager, once the server has loaded it.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.data.TeamManager;

public final class FTBTeamsAPI {
    private static final API API = new API();

    public static API api() {
        return API;
    }

    public static final class API {
        private TeamManager manager;

        public boolean isManagerLoaded() {
            return manager != null;
        }

        public TeamManager getManager() {
            return manager;
        }

        public void setManager(TeamManager manager) {
            this.manager = manager;
        }
    }
}
