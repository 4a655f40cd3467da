/*
 * Covers the weather header's path into tab 12 and back, and the manifest declaring a single
 * autofill service. The weather test reads the header straight from the medium-icons list adapter,
 * since the dashboard keeps it hidden there. It then checks that refreshing asks the host activity
 * for fine location.
 */
package com.log.me.once.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import com.log.me.once.R;
import com.log.me.once.activities.Starting;
import com.log.me.once.activities.WeatherInformation;
import com.log.me.once.autofill.AutofillService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import java.util.List;

/** The older version's screens: WeatherInformation in tab 12 (unreached: the dashboard hides its header), one autofill service only. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest extends SignedInTest {

    @Test
    public void weatherHeaderOpensTheWeatherTabWhichAsksTheTabHostForTheLocation() throws Exception {
        Starting host = Robolectric.buildActivity(Starting.class, signIn("weather")).setup().get();
        // The weather header heads the dashboard's medium-icons list (hidden there, as the dashboard keeps it).
        ListView grid = host.getCurrentActivity().findViewById(R.id.llGrid);
        // Position 0 of the adapter is the weather header; building the view directly gets round
        // its hidden state in the list.
        View weatherHeader = grid.getAdapter().getView(0, null, grid).findViewById(R.id.llWeather);
        weatherHeader.performClick();
        assertEquals(12, Starting.tabHost.getCurrentTab());
        WeatherInformation weather = (WeatherInformation) host.getCurrentActivity();

        weather.findViewById(R.id.imgRefreshWeather).performClick();
        // The permission request goes through the tab host, not the weather activity, so the
        // host's shadow records it.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf((android.app.Activity) host).getLastRequestedPermission().requestedPermissions[0]);
        weather.findViewById(R.id.imgBack).performClick();
        // Back returns to tab 0.
        assertEquals(0, Starting.tabHost.getCurrentTab());
    }

    @Test
    public void onlyTheNewAutofillServiceIsDeclared() {
        List<ResolveInfo> services = context().getPackageManager()
                .queryIntentServices(new Intent("android.service.autofill.AutofillService").setPackage(context().getPackageName()), 0);
        // Searched only within this package, exactly one service may answer the autofill action,
        // and it must be guarded by the bind permission.
        assertEquals(1, services.size());
        assertEquals(AutofillService.class.getName(), services.get(0).serviceInfo.name);
        assertTrue(services.get(0).serviceInfo.permission.endsWith("BIND_AUTOFILL_SERVICE"));
    }
}
