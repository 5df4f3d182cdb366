/*
 * Drives the main activity under Robolectric with GPS fixes, sensor readings, button taps and menu
 * choices. It then reads the results back from the info and location text views and from the map's
 * camera and type. Every test grants location and starts the activity before sending any fix,
 * because the fixes are what move the camera and refresh the text. The view helpers and the camera
 * getter read fresh state on each call, so each assertion sees the screen after the step before
 * it.
 */
package garnera.WildGameTracker

import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import weather.WeatherServer

@RunWith(RobolectricTestRunner::class)
class NavigationTest : AppTest() {
    private fun info() = view<TextView>(R.id.info).text.toString()
    private fun location() = view<TextView>(R.id.my_location).text.toString()
    /**
     * A getter rather than a stored value, so each read returns the camera as it stands after the
     * latest fix or tap.
     */
    private val camera get() = map.cameraPosition
    /**
     * The four mode buttons share one slot, and clickShown gets the whole set so that whichever
     * one is visible is tapped.
     */
    private val navButtons = intArrayOf(R.id.gpsTurn, R.id.compass, R.id.gps, R.id.off)
    private val typeButtons = intArrayOf(R.id.street, R.id.satellite, R.id.terrain, R.id.hybrid)

    @Test
    fun theLocationLineFollowsTheFixesInTheChosenUnits() {
        grantLocation()
        start()
        fix(50.0, -110.0, 100.0)
        // The 100 m altitude shows as 328 ft (100 / 0.3048 = 328.08, cut to whole feet), and no
        // distance appears while there is no marker.
        assertEquals("Loc: 50.0, -110.0  Alt: 328 ft", location())
        addMarker(50.01, -110.0, "camp")
        menu(20)
        fix(50.0, -110.0, 100.0)
        // The camp marker lies 0.01 degrees of latitude north, about 1112 m away, which reads as
        // 1.11 km after menu item 20.
        assertEquals("Loc: 50.0, -110.0  Alt: 100 m  Dist: 1.11 km", location())
        menu(19)
        fix(50.0, -110.0, 100.0)
        // The same 1112 m in yards is 1112 / 0.9144 = 1216 yd, so menu item 19 brings back feet
        // and yards.
        assertEquals("Loc: 50.0, -110.0  Alt: 328 ft  Dist: 1216 yd", location())
    }

    @Test
    fun navigationModesMoveTheCameraAsTheyShould() {
        grantLocation()
        start()
        fix(50.0, -110.0)
        // The first fix restores the saved mode, off by default, facing north at the saved zoom.
        assertTrue(info().startsWith("Nav: Off"))
        assertEquals(LatLng(50.0, -110.0), camera.target)
        assertEquals(15f, camera.zoom)

        // The visible button names the current mode; a tap moves on to the next one.
        clickShown(*navButtons)
        assertTrue(info().startsWith("Nav: Driving"))
        assertEquals(View.VISIBLE, view<View>(R.id.gpsTurn).visibility)
        assertEquals(View.INVISIBLE, view<View>(R.id.off).visibility)
        // Two fixes due north: the driving camera turns to bearing 0.
        fix(50.001, -110.0)
        fix(50.002, -110.0)
        assertEquals(0f, camera.bearing, 0.5f)
        // A step of 0.002 degrees east turns the camera to 90.
        fix(50.002, -109.998)
        assertEquals(90f, camera.bearing, 0.5f)
        // Under 22 m the camera follows without turning.
        fix(50.002, -109.9979)
        assertEquals(LatLng(50.002, -109.9979), camera.target)
        assertEquals(90f, camera.bearing, 0.5f)

        clickShown(*navButtons)
        assertTrue(info().startsWith("Nav: Compass"))
        assertEquals(View.VISIBLE, view<View>(R.id.compass).visibility)
        fix(50.003, -109.998)
        // Gravity along z alone means the phone lies flat, so the heading comes from the x and y
        // of the magnetic reading that follows.
        activity.onSensorChanged(sensorEvent(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f))
        // The phone lies flat with its top towards magnetic east.
        activity.onSensorChanged(sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f))
        idle()
        // The expected bearing adds the local declination to the magnetic heading of 90 to give a
        // true bearing. It is worked out for the same place and the current time, so the check
        // holds whenever it runs.
        val declination = GeomagneticField(50.003f, -109.998f, 100f, System.currentTimeMillis()).declination
        assertEquals(90f + declination, camera.bearing, 1f)
        assertEquals(LatLng(50.003, -109.998), camera.target)

        clickShown(*navButtons)
        assertTrue(info().startsWith("Nav: GPS North"))
        fix(50.004, -109.998)
        // GPS North keeps the map facing north while still centring on each fix.
        assertEquals(0f, camera.bearing)
        assertEquals(LatLng(50.004, -109.998), camera.target)

        clickShown(*navButtons)
        assertTrue(info().startsWith("Nav: Off"))
        assertEquals(View.VISIBLE, view<View>(R.id.off).visibility)
        fix(50.005, -109.998)
        // With navigation off, the new fix leaves the camera on the previous point.
        assertEquals(LatLng(50.004, -109.998), camera.target)
    }

    @Test
    fun mapTypeAndZoomButtons() {
        grantLocation()
        start()
        fix(50.0, -110.0)
        // From hybrid, each tap on the visible button moves on to the next type.
        for ((type, label) in listOf(1 to "Street", 2 to "Satellite", 3 to "Terrain", 4 to "Hybrid")) {
            clickShown(*typeButtons)
            // Types 1 to 4 are GoogleMap's MAP_TYPE_NORMAL, SATELLITE, TERRAIN and HYBRID, so
            // after four taps the cycle is back at hybrid.
            assertEquals(type, map.mapType)
            assertTrue(info().contains("Map: $label"))
            // Exactly one of the four type buttons is on screen after every tap.
            assertEquals(1, typeButtons.count { view<View>(it).isShown })
        }
        assertTrue(shows(string(R.string.info_hybrid_map)))
        // Zoom steps one level from the restored 15: in to 16, then out twice to 14. Neither the
        // target nor the type changes.
        click(R.id.zoomIn)
        assertEquals(16f, camera.zoom)
        click(R.id.zoomOut)
        click(R.id.zoomOut)
        assertEquals(14f, camera.zoom)
        assertEquals(LatLng(50.0, -110.0), camera.target)
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
    }

    @Test
    fun theWeatherViewShowsTheServiceAnswerInTheChosenUnits() {
        // The local server's URL goes into the preferences before start, so the activity's weather
        // request reaches it. The use block closes the server when the block ends.
        WeatherServer(0).use { server ->
            prefs().edit().putString("weatherUrl", server.url()).apply()
            grantLocation()
            start()
            fix(30.0, -95.0)
            awaitWeather("Weather: 54°F, clear sky")
            menu(17)
            // The same reading in Celsius: 12 °C is 53.6 °F, which the other unit shows as 54 °F.
            awaitWeather("Weather: 12°C, clear sky")
            menu(16)
            awaitWeather("Weather: 54°F, clear sky")
            assertTrue(shows(string(R.string.info_set_imperial)))
        }
    }

    /**
     * Builds a SensorEvent for a shadow sensor of the given type, with the values given in x, y, z
     * order.
     */
    private fun sensorEvent(type: Int, vararg values: Float) =
        SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build()

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), draining the main looper each time.
     * If the text never matches, the final assertEquals reports what the view actually shows.
     */
    private fun awaitWeather(expected: String) {
        repeat(100) {
            idle()
            if (view<TextView>(R.id.weather).text == expected) return
            Thread.sleep(50)
        }
        assertEquals(expected, view<TextView>(R.id.weather).text)
    }
}
