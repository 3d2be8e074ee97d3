/*
 * Checks what the application sets up at start: the agent text, the details query with its agent
 * encoded, the first category group holding Favorites and History under the my string, and logging
 * switched on.
 */
package com.dalvonix.hzwallpaperboxhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvonix.lib.DalvonixBaseApplication;

import org.junit.Test;

public class AppStartTest extends HostTestBase {

    @Test
    public void applicationBuildsAgentDetailsAndMyGroup() {
        DalvonixApp app = app();
        assertTrue(DalvonixBaseApplication.AGENT, DalvonixBaseApplication.AGENT.startsWith("WallpapersBox/1.0(Android "));
        String weNeed = DalvonixBaseApplication.WE_NEED;
        assertTrue(weNeed, weNeed.startsWith("app=WallpapersBox&appid=com.dalvonix.hzwallpaperboxhd&v=1.0&lang="));
        // The slash of the agent appears as %2F here, so the agent is URL-encoded inside the
        // query.
        assertTrue(weNeed, weNeed.contains("&key=wallpapersbox&agent=WallpapersBox%2F1.0"));
        assertEquals(app.getString(R.string.my), DalvonixApp.CATEGORY_TAG.get(0));
        assertEquals("Favorites", DalvonixApp.CATEGORY_CHILD.get(0).get(0).getDescription());
        assertEquals("History", DalvonixApp.CATEGORY_CHILD.get(0).get(1).getDescription());
        assertTrue(DalvonixApp.is_log);
    }
}
