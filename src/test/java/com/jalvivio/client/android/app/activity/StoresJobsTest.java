/*
 * Follows the store screens end to end: the location list by GPS fix and by ZIP, the map, store
 * details, geofence entry and push notifications, and the error and edge paths of each. Each test
 * builds the activity under test with Robolectric, adjusts the shadow LocationManager that
 * locateTheDevice prepares, and waits with waitFor until network results reach the views. What an
 * activity launches is read back from the shadow records of started activities and services. The
 * test then hands that intent to the next activity or intent service itself, because Robolectric
 * only records a start. Small helpers lay out the RecyclerView, gather on-screen text, and fake a
 * swipe or an incoming push.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.GCMIntentService;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 19-23 (stores, map, details, geofences, push) from the screens where the user reaches them,
 * against the loyalty stand-in of stubs/, signed in as jane.doe (card 6001000010001). The device is
 * at ZIP 97204 in Portland, about 0.3 miles from the stores Main Street (101) and Riverside (102),
 * outside their 150 m regions; Pike Market (201) is in Seattle.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresJobsTest extends SignedInJobs {
    /**
     * Shadow of the system LocationManager; tests switch its provider, replace its last known fix,
     * or feed it new fixes.
     */
    private ShadowLocationManager locations;

    @Before
    public void locateTheDevice() {
        // Granted first, so the app's location lookups are allowed before any activity makes them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Every test starts with this last known fix; some tests replace or clear it before
        // building the list.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(45.5189, -122.6747));
    }

    @Test
    public void job19_storeListFindsStoresNearbyAndByZipAndOpensOne() throws Exception {
        final LocationsList list = Robolectric.buildActivity(LocationsList.class).setup().get();
        // The fix is known at start, so the two nearby rows arrive from the server without any new
        // location.
        waitFor(() -> rows(list).size() == 2);
        assertEquals("Main Street", rows(list).get(0));
        assertEquals("Riverside", rows(list).get(1));

        EditText zip = list.findViewById(R.id.ed_Search);
        zip.setText("98101");
        // The search runs through the editor action, as the keyboard's search key would send it.
        zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The ZIP result replaces the nearby rows instead of adding to them, so the list shrinks
        // to one row.
        waitFor(() -> rows(list).size() == 1 && rows(list).get(0).equals("Pike Market"));

        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        recycler.getChildAt(0).performClick();
        // The intent is read right away, with no wait, because tapping the row starts the details
        // screen directly.
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(LocationsDetails.class.getName(), details.getComponent().getClassName());
        // The chosen store travels as the serializable extra "store".
        assertEquals("201", ((Store) details.getSerializableExtra("store")).getCode());
    }

    @Test
    public void job20_mapShowsTheStoresAndLeadsToDetailsOrTheList() throws Exception {
        LocationsList list = Robolectric.buildActivity(LocationsList.class).setup().get();
        list.findViewById(R.id.fab_places).performClick();
        // The map is built from the intent the list started, since Robolectric records that start
        // without launching it.
        final LocationsMap map = Robolectric.buildActivity(LocationsMap.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(() -> text(map).contains("Riverside"));
        assertTrue(text(map).contains("Main Street - 0.30 mi"));
        // Opening the map also saves its tab in the locations_tab preference.
        assertEquals("2", AppUtil.getStringToPrefs(app, "locations_tab"));

        // mapRow picks the first view whose text contains the title.
        mapRow(map, "Riverside").performClick();
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(LocationsDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("102", ((Store) details.getSerializableExtra("store")).getCode());
        map.findViewById(R.id.map_list_btn).performClick();
        // The list button goes back by starting LocationsList again.
        assertEquals(LocationsList.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job21_detailsShowTheStoreAndItsCallAndDirections() throws Exception {
        // Row 0 is the nearest store, so the details show Main Street.
        LocationsDetails details = Robolectric.buildActivity(LocationsDetails.class, openFromList(0)).setup().get();
        String shown = ((TextView) details.findViewById(R.id.location_description_textview)).getText().toString();
        // The description is a single newline-joined string, with each line of hours indented by
        // three spaces and the distance last.
        assertEquals("100 Main St\nPortland, OR 97204\nPhone: 503-555-0100\nHours:\n   Mon-Fri 6am-8pm\n   Sat 7am-6pm"
                + "\n   Sun 8am-4pm\nDistance: 0.30 mi", shown);
        assertTrue(text(details).contains("Main Street"));

        details.findViewById(R.id.location_details_call_btn).performClick();
        // The call button dials the listed phone number with its dashes removed.
        assertEquals("tel:5035550100", shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.location_details_directions_btn).performClick();
        // Directions pass the device fix as the start point and the store's coordinates as the
        // destination.
        assertEquals("http://maps.google.com/maps?saddr=45.5189,-122.6747&daddr=45.5231,-122.6765",
                shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    public void job22_enteringAStoreRegionIsReportedAndNotified() throws Exception {
        // settings() returns only once the store regions are shown.
        settings();
        Location mainStreet = at(45.5231, -122.6765);
        // The geofences are added once the regions arrive; then the device walks into Main Street.
        waitFor(() -> {
            // The fix is fed again on every poll until a service start shows that a transition was
            // caught, whenever the geofences happen to be added.
            locations.simulateLocation(mainStreet);
            return shadowOf(app).peekNextStartedService() != null;
        });
        Intent transition = shadowOf(app).getNextStartedService();
        // The recorded transition is handed to GeofenceIntentService directly; handleIntent runs
        // its work on this thread.
        Robolectric.buildIntentService(GeofenceIntentService.class, transition).create().handleIntent();

        Notification shown = notification();
        assertEquals("Welcome to Main Street", shadowOf(shown).getContentText());
        // Tapping the entry notification opens Home.
        assertEquals(Home.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void job23_pushRegistersTheDeviceAndShowsTheMessage() throws Exception {
        LocationSettings settings = settings();
        // Ticking push registers this device with the server.
        settings.findViewById(R.id.gcm_notification_checkbox).performClick();
        // Registration adds a second external account; the device's account is expected at index
        // 1.
        waitFor(() -> AppUtil.sPxAPI.getAccountInformation(app).getFields().getExternalAccounts().size() == 2);
        ExternalAccount device = AppUtil.sPxAPI.getAccountInformation(app).getFields().getExternalAccounts().get(1);
        assertEquals("loyalty-android", device.getIntegration());
        // The account code is the registration ID the app keeps in AppUtil.sRegId.
        assertEquals(AppUtil.sRegId, device.getAccountCode());

        // Another app is put in front before the push, so the message arrives while this app is in
        // the background.
        inBackground();
        receivePush(new Intent().putExtra("message", "Double points today"));
        Notification shown = notification();
        assertEquals("Double points today", shadowOf(shown).getContentText());
        // A push notification opens HomeScreen, whereas a geofence notification opens Home.
        assertEquals(HomeScreen.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutARecentFixTheFirstFixFillsTheList() throws Exception {
        // With no last known fix, the list has nothing to search by until a fix arrives.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        final LocationsList list = Robolectric.buildActivity(LocationsList.class).setup().get();
        // Idling lets the list finish its start-up work before the fix is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        locations.simulateLocation(at(45.5189, -122.6747));
        waitFor(() -> rows(list).size() == 2);
        assertEquals("Main Street", rows(list).get(0));
    }

    @Test
    public void zipSearchRejectsEmptyOrUnknownCodesAndReportsAnUnreachableServer() throws Exception {
        final LocationsList list = Robolectric.buildActivity(LocationsList.class).setup().get();
        waitFor(() -> rows(list).size() == 2);
        EditText zip = list.findViewById(R.id.ed_Search);
        // Checked without waiting: an empty field raises its alert straight away.
        zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Zip/Postal code cannot be empty", alertMessage());

        zip.setText("00000");
        zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An unknown ZIP goes to the server, so its alert has to be waited for.
        waitFor(() -> "Error:Invalid zipcode or unrecognized postal code".equals(alertMessage()));

        // With the server stopped, the third search fails to connect.
        stub.server.stop();
        zip.setText("97204");
        zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The connection error's message shows up in the toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
        // The failed search keeps the previous two rows.
        assertEquals(2, rows(list).size());
    }

    @Test
    public void theDistanceFilterSetsTheRadiusAndSwipesHideOrShowTheSearch() throws Exception {
        // This fix lies away from the stores, so the default radius finds none and the empty
        // layout is shown.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(45.60, -122.6765));
        final LocationsList list = Robolectric.buildActivity(LocationsList.class).setup().get();
        waitFor(() -> list.findViewById(R.id.no_location_lay).isShown());
        assertEquals(0, rows(list).size());
        // The second spinner entry widens the radius and reloads the list.
        list.spinner.setSelection(1);
        waitFor(() -> rows(list).size() == 2);
        // The distance field holds only the number, with no unit.
        assertEquals("5.4", ((TextView) ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(0)
                .findViewById(R.id.location_distance)).getText().toString());

        View search = list.findViewById(R.id.search_bar);
        // Swiping up hides the search bar and swiping down shows it again.
        swipe(list, 600, 200);
        assertEquals(View.GONE, search.getVisibility());
        swipe(list, 200, 600);
        assertEquals(View.VISIBLE, search.getVisibility());
    }

    @Test
    public void withLocationOffTheListAsksForItAndTheMapFollowsTheZipSearch() throws Exception {
        // With GPS off, the list shows a prompt instead of nearby stores.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        final LocationsList list = Robolectric.buildActivity(LocationsList.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(list).contains("Turn on location services to find stores near you, or search by ZIP."));

        EditText zip = list.findViewById(R.id.ed_Search);
        zip.setText("98101");
        zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(list).size() == 1);
        list.findViewById(R.id.fab_places).performClick();
        final LocationsMap map = Robolectric.buildActivity(LocationsMap.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The map follows the ZIP result and leaves out the nearby stores.
        waitFor(() -> text(map).contains("Pike Market - 0.57 mi"));
        assertTrue(!text(map).contains("Main Street"));
    }

    @Test
    public void withNoFixAStoreFoundByZipStillOpensOnceTheSearchIsCleared() throws Exception {
        // There is neither a fix nor a provider, so the ZIP search is the list's only source.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        final LocationsList list = Robolectric.buildActivity(LocationsList.class).setup().get();
        EditText zip = list.findViewById(R.id.ed_Search);
        zip.setText("98101");
        zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(list).size() == 1);
        // Clearing the search keeps the ZIP row on screen.
        list.findViewById(R.id.ed_cancel).performClick();

        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        // Even with no device fix, the intent carries a last location; the 1e-9 delta checks it
        // exactly, so a default of 0 would fail.
        assertEquals(47.6097, details.getDoubleExtra("last_location_lat", 0), 1e-9);
        assertEquals(-122.3422, details.getDoubleExtra("last_location_long", 0), 1e-9);
    }

    @Test
    public void detailsShowTheCodeOfACheckInAtThatStore() throws Exception {
        Intent open = openFromList(0);
        // The check-in is made through the API before the details open, so the screen finds it
        // when it loads.
        String code = AppUtil.sPxAPI.checkIn(app, (Store) open.getSerializableExtra("store")).getShortCardNumber();
        LocationsDetails details = Robolectric.buildActivity(LocationsDetails.class, open).setup().get();
        String shown = ((TextView) details.findViewById(R.id.location_description_textview)).getText().toString();
        // The full text is passed as the failure message.
        assertTrue(shown, shown.endsWith("Distance: 0.30 mi\nCheck-in code: " + code));
    }

    @Test
    public void uncheckingStoreAlertsAfterAResumeStoppedThePollWatchesTheGpsAgain() throws Exception {
        // Store alerts start off, so the first click turns them on.
        AppUtil.saveStringToPrefs(app, "location_geofence", "false");
        ActivityController<LocationSettings> screen = Robolectric.buildActivity(LocationSettings.class,
                new Intent(app, LocationSettings.class).putExtra("title", "Notification Settings")).setup();
        View alerts = screen.get().findViewById(R.id.location_setting_checkbox);
        alerts.performClick();
        // Pausing and resuming between the two clicks is the path this test covers.
        screen.pause().resume();
        alerts.performClick();
        // The GPS is switched off after alerts are unchecked, and the test waits for the app to
        // record location_service as "true".
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitFor(() -> "true".equals(AppUtil.getStringToPrefs(app, "location_service")));
        // Destroyed here so the screen's listeners end within this test.
        screen.pause().stop().destroy();
    }

    @Test
    public void pushIsShownOnlyWhileTurnedOnAndOnlyForMessages() throws Exception {
        LocationSettings settings = settings();
        View push = settings.findViewById(R.id.gcm_notification_checkbox);
        push.performClick();
        // The second click undoes the first, so push ends up off.
        push.performClick();
        assertEquals("false", AppUtil.getStringToPrefs(app, "gcm_checkbox_mode"));
        inBackground();
        // A message that arrives while push is off must post nothing.
        receivePush(new Intent().putExtra("message", "Off"));
        push.performClick();
        // A deleted_messages notice must post nothing even with push on.
        receivePush(new Intent().putExtra("message_type", "deleted_messages"));
        // Neither push above posted a notification.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        receivePush(new Intent().putExtra("message", "On"));
        assertEquals("On", shadowOf(notification()).getContentText());
    }

    /** A push as GCM delivers it: the broadcast, then the service the receiver starts. */
    private void receivePush(Intent push) {
        // Aimed at this package, so only the app's own receiver gets the broadcast.
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        // Idling delivers the broadcast; the service the receiver starts is only recorded, so it
        // is run by hand next.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null before any dialog exists, so waitFor can poll until one does.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** A quick vertical swipe on the screen from one height to another. */
    private static void swipe(LocationsList list, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Three events 30 ms apart at a fixed x, moving half the distance at a time.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 200, (fromY + toY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, toY, 0));
    }

    /** The store list's intent for the row at the position, as the list sends it. */
    private Intent openFromList(int row) throws Exception {
        final LocationsList list = Robolectric.buildActivity(LocationsList.class).setup().get();
        // Waits until the list has a row at that position.
        waitFor(() -> rows(list).size() > row);
        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(row).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    /** Notification settings as the drawer opens them, once the store regions are shown. */
    private LocationSettings settings() throws Exception {
        final LocationSettings settings = Robolectric.buildActivity(LocationSettings.class,
                new Intent(app, LocationSettings.class).putExtra("title", "Notification Settings")).setup().get();
        // The geofence layout becomes visible once the store regions have loaded.
        waitFor(() -> settings.findViewById(R.id.layout_geofence).getVisibility() == View.VISIBLE);
        return settings;
    }

    /** The only notification posted. */
    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Asserting exactly one makes an extra notification fail the test.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Another app is in front, as when a push arrives with this one in the background. */
    private void inBackground() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A launcher as the top task means this app is not in front.
        task.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private static Location at(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Both clocks are set so the fix reads as current rather than dated at zero.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The store names the list shows, top to bottom. */
    private static List<String> rows(LocationsList list) {
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        // Measuring and laying out by hand gives the RecyclerView its children; without this the
        // list reads as empty.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.location_name)).getText().toString());
        }
        return names;
    }

    /** Every text the screen shows. */
    private static String text(android.app.Activity screen) {
        StringBuilder sb = new StringBuilder();
        collect(screen.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Views that are not visible are skipped, along with everything inside them.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        // The instanceof test comes before the cast, so leaf views end the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The map's line for a marker, which opens its info window. */
    private static View mapRow(android.app.Activity screen, String title) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the title, ignoring case; get(0) throws if
        // nothing matches.
        screen.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
