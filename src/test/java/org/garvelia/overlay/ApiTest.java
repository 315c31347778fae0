/*
 * Runs the API helpers under Robolectric against a local stub server started before each test. It
 * checks passphrase answers and a 404, plan reading, and plan routes in plan order that drop
 * missions once marked done. It also checks the server's error messages passed through as
 * IOException text. The last test covers how UserMessageException.messageOf picks a formatted
 * string resource, a plain message or the class name.
 */
package org.garvelia.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.garvelia.overlay.api.Banner;
import org.garvelia.overlay.api.PassphraseApi;
import org.garvelia.overlay.api.PlanApi;
import org.garvelia.overlay.api.UserMessageException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    String site;

    @Before
    public void setUp() throws Exception {
        // site is the base address passed to each PlanApi call.
        site = StubServer.start();
    }

    /**
     * Collects mission ids in the map's iteration order, which is the order the list assertions
     * below compare.
     */
    static List<String> missionIds(Banner route) {
        return route.missions.values().stream().map(m -> m.id).toList();
    }

    @Test
    public void passphraseAnswersAndUnknownPassphrase() throws Exception {
        PassphraseApi.BannerAnswers answers = PassphraseApi.parse(PassphraseApi.fetchJson("harbour"));
        assertEquals("harbour-walk", answers.bannerId);
        assertEquals("tide", answers.answers.get(0).answer);
        assertEquals("HTTP 404", assertThrows(IOException.class, () -> PassphraseApi.fetchJson("nothing")).getMessage());
    }

    @Test
    public void planRouteFollowsPlanOrderAndDoneMarks() throws Exception {
        assertEquals("Weekend", PlanApi.getPlan(site, "weekend").title);
        assertEquals("This plan doesn't exist", assertThrows(IOException.class, () -> PlanApi.getPlan(site, "nope")).getMessage());
        Banner route = PlanApi.getPlanRoute(site, "weekend");
        assertEquals(List.of("pl-2", "hw-1"), missionIds(route));
        assertEquals("weekend", route.planId);
        // markDone changes the stub's state, so the next route of the same plan no longer lists
        // pl-2.
        PlanApi.markDone(site, "weekend", "pl-2");
        assertEquals(List.of("hw-1"), missionIds(PlanApi.getPlanRoute(site, "weekend")));
        // The finished plan returns both its missions, pl-1 and pl-2, in that order.
        assertEquals(List.of("pl-1", "pl-2"), missionIds(PlanApi.getPlanRoute(site, "finished")));
        assertEquals("This plan has no missions yet",
                assertThrows(IOException.class, () -> PlanApi.getPlanRoute(site, "empty")).getMessage());
    }

    @Test
    public void messageOfResourcePlainOrClassName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Plan error: boom", UserMessageException.messageOf(context, new UserMessageException(R.string.plan_error, "x", "boom")));
        assertEquals("plain", UserMessageException.messageOf(context, new UserMessageException("plain")));
        // With no resource and no message, the exception's simple class name is shown.
        assertEquals("IllegalStateException", UserMessageException.messageOf(context, new IllegalStateException()));
    }
}
