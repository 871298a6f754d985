package com.developer.android.app.sos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

/**
 * El teléfono de las pruebas y del arranque: Robolectric hace de dispositivo y de sistema, que
 * abre la actividad del lanzador y crea los servicios que la aplicación pide arrancar.
 */
final class Dispositivo
{
	private Dispositivo() {}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static LocationManager gps()
	{
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	static SensorManager sensores()
	{
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Fijo de GPS de las pruebas: Madrid, con 12 m de precisión **/
	static Location posicion()
	{
		Location posicion = new Location(LocationManager.GPS_PROVIDER);
		posicion.setLatitude(40.4168);
		posicion.setLongitude(-3.7038);
		posicion.setAccuracy(12);
		return posicion;
	}

	/** Prepara el teléfono (GPS activado, con o sin acelerómetro lineal) y abre la actividad del lanzador **/
	static MainActivity arrancar(boolean conAcelerometro) throws Exception
	{
		// The sensor has to exist before the activity is built: arrancar(false) leads to the
		// accelerometer error dialog at startup.
		if (conAcelerometro)
			shadowOf(sensores()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
		// GPS is enabled before startup; a test that needs it off disables it after arrancar
		// returns.
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		
		// El launcher: la actividad que el manifest declara para MAIN / LAUNCHER
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (MainActivity) Robolectric.buildActivity(clase, intent).setup().get();
	}

	/** Pulsa el botón de la pantalla principal y crea el MonitorService que pide, hasta que escucha el GPS **/
	static ServiceController<MonitorService> encender(MainActivity principal)
	{
		principal.findViewById(R.id.boton_start).performClick();
		// Robolectric only records the start request, so the service is built here from the
		// recorded intent, with flags 0 and startId 1.
		Intent intent = shadowOf(app()).getNextStartedService();
		ServiceController<MonitorService> servicio =
				Robolectric.buildService(MonitorService.class, intent).create().startCommand(0, 1);
		// The GPS request is not registered right away, so this loops until it appears in the
		// shadow LocationManager.
		esperar(() -> !shadowOf(gps()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		return servicio;
	}

	/** Espera hasta 20 s a que se cumpla la condición, atendiendo las tareas del hilo principal de una en una **/
	static void esperar(BooleanSupplier condicion)
	{
		// 20 s must cover the longest real-time delay in the tests: the 8 s debug countdown and
		// the 7 s wait before the message is read.
		long limite = System.currentTimeMillis() + 20000;
		while (!condicion.getAsBoolean())
		{
			assertTrue("Tiempo de espera agotado", System.currentTimeMillis() < limite);
			// Tasks run one at a time so the condition is checked after each one, and the 50 ms
			// sleep lets clock time pass for delayed work.
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
