// Stand-in for Google Play services' Play Games AchievementBuffer (Google Play services can't be
// had here): the achievements that a load delivered.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> m_Achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        m_Achievements = new ArrayList<Achievement>(achievements);
    }

    public int getCount() {
        return m_Achievements.size();
    }

    public Achievement get(int position) {
        return m_Achievements.get(position);
    }

    /** Frees what the load delivered: the buffer is empty afterwards. */
    public void release() {
        m_Achievements.clear();
    }
}
