/*
 * Checks that starting the app logs "Crashlytics is ON" under the app's tag, and that
 * MusicaLog.logError produces exactly one Crashlytics log entry whose throwable message is the tag
 * and the message joined by " : ".
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.music.library.manager.musicaf.media.MusicaLog;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import java.util.List;

public class CrashReportingTest extends AppTestBase {

    @Test
    public void appStartsCrashReportingAndLoggedErrorsReachIt() throws Exception {
        start();
        assertTrue(ShadowLog.getLogsForTag("MusicaApplication").stream()
                .anyMatch(item -> item.msg.equals("Crashlytics is ON")));

        MusicaLog.logError("MusicaPlayerService", "stop failed");

        List<LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
        // Exactly one report means the error is passed on once and nothing else reported an error
        // during the start.
        assertEquals(1, reports.size());
        assertEquals("MusicaPlayerService : stop failed", reports.get(0).throwable.getMessage());
    }
}
