/*
 * Unit checks for step progress in MissionState and link parsing in CodeParser. at builds a
 * one-mission banner whose four steps lie on longitude 0, places the user at a chosen latitude and
 * runs updateProgress, so visitedSteps shows which steps count as reached for each mission type.
 */
package org.garvelia.overlay;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

import app.overlay.CodeParser;
import app.overlay.MissionState;

import org.garvelia.overlay.api.Banner;
import org.garvelia.overlay.api.Mission;
import org.garvelia.overlay.api.MissionStep;
import org.garvelia.overlay.api.MissionType;
import org.garvelia.overlay.api.POI;
import org.garvelia.overlay.api.POIType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a step at the given latitude on longitude 0, so distances follow from latitude alone.
     */
    static MissionStep step(POIType type, double latitude) {
        MissionStep step = new MissionStep();
        step.poi = new POI();
        step.poi.type = type;
        step.poi.latitude = latitude;
        step.poi.longitude = 0.0;
        return step;
    }

    static MissionState at(MissionType type, double latitude) {
        Mission mission = new Mission();
        mission.type = type;
        // step 1 is 1.1 km away from the others
        mission.steps = List.of(step(POIType.portal, 0.0), step(POIType.portal, 0.01), step(POIType.unavailable, 0.0), step(POIType.portal, 0.0));
        Banner banner = new Banner();
        banner.missions = Map.of(0, mission);
        Location location = new Location("fused");
        location.setLatitude(latitude);
        return new MissionState(banner, 0, true, false, location, ImmutableSet.of(), true, 0).updateProgress();
    }

    @Test
    public void sequentialStopsAtFirstUnreachedStepAnyOrderGoesOn() {
        // 0.0003 degrees is about 33 m: sequential stops at far step 1 and keeps only step 0,
        // while any order also counts steps 2 and 3, the unavailable step included.
        assertEquals(ImmutableSet.of(0), at(MissionType.sequential, 0.0003).visitedSteps);
        assertEquals(ImmutableSet.of(0, 2, 3), at(MissionType.anyOrder, 0.0003).visitedSteps);
        // 44 m off is out of range
        assertEquals(ImmutableSet.of(), at(MissionType.sequential, 0.0004).visitedSteps);
    }

    @Test
    public void codeParserReadsEncodedMissionBannerAndOtherText() {
        // The mission link is percent-encoded inside the link parameter and is decoded to label
        // m42 with id 1; banners give id 2 and other text id 3, even a bare percent sign.
        var launch = CodeParser.parse("https://link.ingress.com/?link=https%3a%2f%2fintel.ingress.com%2fmission%2fm42&apn=x");
        assertEquals(1, launch.id);
        assertEquals("m42", launch.label);
        assertEquals(2, CodeParser.parse("https://bannergress.com/banner/b-7").id);
        assertEquals(3, CodeParser.parse("just words").id);
        assertEquals(3, CodeParser.parse("100% sure").id);
    }
}
