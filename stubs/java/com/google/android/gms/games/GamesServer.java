// Part of the Play Games stand-in (Google Play services can't be had here); not a Play services
// class: the games service's memory. The game's achievements are defined here as the game's Play
// Console would define them (tests call defineAchievement); each player's achievement progress and
// best scores are kept per account name.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GamesServer {
    static final int STATUS_OK = 0;
    static final int STATUS_INTERRUPTED = 14;
    static final int STATUS_ACHIEVEMENT_UNLOCK_FAILURE = 3000;
    static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;
    static final int STATUS_ACHIEVEMENT_UNLOCKED = 3003;

    // Achievement id -> {total steps (0 for a standard one), 1 when it starts hidden}.
    private static final Map<String, int[]> s_Definitions = new LinkedHashMap<String, int[]>();
    // Account -> achievement id -> {current steps, state}.
    private static final Map<String, Map<String, int[]>> s_Progress = new HashMap<String, Map<String, int[]>>();
    // Account -> leaderboard id -> best score.
    private static final Map<String, Map<String, Long>> s_Scores = new HashMap<String, Map<String, Long>>();

    private GamesServer() {
    }

    /** Forgets the game's definitions and every player's progress and scores. */
    public static synchronized void reset() {
        s_Definitions.clear();
        s_Progress.clear();
        s_Scores.clear();
    }

    /** Defines an achievement: incremental with totalSteps steps, or standard when totalSteps is 0. */
    public static synchronized void defineAchievement(String id, int totalSteps, boolean hidden) {
        s_Definitions.put(id, new int[] { totalSteps, hidden ? 1 : 0 });
    }

    /** The player's achievement as it stands now, or null when the game has no such achievement. */
    public static synchronized Achievement getAchievement(String account, String id) {
        int[] definition = s_Definitions.get(id);
        return (definition == null) ? null : new Entry(id, definition[0], progress(account, id));
    }

    /** The player's best score on the leaderboard, or null when none was submitted. */
    public static synchronized Long getScore(String account, String leaderboardId) {
        Map<String, Long> scores = s_Scores.get(account);
        return (scores == null) ? null : scores.get(leaderboardId);
    }

    static synchronized List<Achievement> loadAchievements(String account) {
        List<Achievement> achievements = new ArrayList<Achievement>();
        for (String id : s_Definitions.keySet())
            achievements.add(getAchievement(account, id));
        return achievements;
    }

    /** Raises an incremental achievement to the steps (never lowers it); unlocks it at its total. */
    static synchronized int setSteps(String account, String id, int steps) {
        int[] definition = s_Definitions.get(id);
        if (definition == null)
            return STATUS_ACHIEVEMENT_UNKNOWN;
        if (definition[0] == 0)
            return STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
        int[] progress = progress(account, id);
        if (steps > progress[0]) {
            progress[0] = Math.min(steps, definition[0]);
            progress[1] = (progress[0] == definition[0]) ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
        }
        return (progress[1] == Achievement.STATE_UNLOCKED) ? STATUS_ACHIEVEMENT_UNLOCKED : STATUS_OK;
    }

    static synchronized int unlock(String account, String id) {
        int[] definition = s_Definitions.get(id);
        if (definition == null)
            return STATUS_ACHIEVEMENT_UNKNOWN;
        if (definition[0] != 0)
            return STATUS_ACHIEVEMENT_UNLOCK_FAILURE;
        progress(account, id)[1] = Achievement.STATE_UNLOCKED;
        return STATUS_OK;
    }

    static synchronized int submitScore(String account, String leaderboardId, long score) {
        Map<String, Long> scores = s_Scores.get(account);
        if (scores == null)
            s_Scores.put(account, scores = new HashMap<String, Long>());
        Long best = scores.get(leaderboardId);
        if (best == null || score > best)
            scores.put(leaderboardId, score);
        return STATUS_OK;
    }

    private static int[] progress(String account, String id) {
        Map<String, int[]> achievements = s_Progress.get(account);
        if (achievements == null)
            s_Progress.put(account, achievements = new HashMap<String, int[]>());
        int[] progress = achievements.get(id);
        if (progress == null) {
            boolean hidden = s_Definitions.get(id)[1] != 0;
            achievements.put(id, progress = new int[] { 0, hidden ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED });
        }
        return progress;
    }

    /** A snapshot of one player's achievement. */
    private static final class Entry implements Achievement {
        private final String m_Id;
        private final int m_TotalSteps;
        private final int m_CurrentSteps;
        private final int m_State;

        Entry(String id, int totalSteps, int[] progress) {
            m_Id = id;
            m_TotalSteps = totalSteps;
            m_CurrentSteps = progress[0];
            m_State = progress[1];
        }

        @Override public String getAchievementId() { return m_Id; }
        @Override public int getType() { return (m_TotalSteps > 0) ? TYPE_INCREMENTAL : TYPE_STANDARD; }
        @Override public int getState() { return m_State; }
        @Override public int getTotalSteps() { return m_TotalSteps; }
        @Override public int getCurrentSteps() { return m_CurrentSteps; }
    }
}
