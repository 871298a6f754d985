/*
 * Exercises the monitoring service from the main button through to the alarm. Each test boots the
 * app, presses the button through Dispositivo.encender and keeps the resulting ServiceController
 * in mServicio. The tests then feed accelerometer events or GPS fixes into it. The @After hook
 * destroys whatever service is still held, because Robolectric does not tear services down by
 * itself between tests.
 */
package com.developer.android.app.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Vigilancia, detección de impactos y GPS **/
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest
{
	/**
	 * Set by the tests that create a service. It is reset to null once a test has destroyed the
	 * service itself, so apagar does not destroy it a second time.
	 */
	private ServiceController<MonitorService> mServicio;

	@After
	public void apagar()
	{
		// El sistema destruye el servicio que se ha parado o sigue en marcha
		if (mServicio != null)
			mServicio.destroy();
	}

	/**
	 * Also checks that stopping gives back every resource the start took: the sensor listener, the
	 * GPS request and the wake lock.
	 */
	@Test
	public void elBotonEnciendeYApagaLaVigilancia() throws Exception
	{
		MainActivity principal = Dispositivo.arrancar(true);
		mServicio = Dispositivo.encender(principal);
		MonitorService servicio = mServicio.get();
		TextView texto = (TextView) principal.findViewById(R.id.principal_texto);
		
		// estaActivo is static, so it reflects the running instance without needing a reference to
		// it.
		assertTrue(MonitorService.estaActivo());
		assertEquals(principal.getString(R.string.principal_texto_encendido), texto.getText().toString());
		assertEquals(principal.getString(R.string.serviciomonitor_toast_iniciado), ShadowToast.getTextOfLatestToast());
		// Checks that the service went to the foreground with a notification whose tap reopens
		// MainActivity.
		Notification notificacion = shadowOf(servicio).getLastForegroundNotification();
		assertEquals(R.drawable.ic_servicio_monitor, notificacion.icon);
		assertEquals(principal.getString(R.string.notificacion_titulo),
				notificacion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName());
		PowerManager.WakeLock wakelock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakelock.isHeld());
		// The service itself is the sensor listener, so the registration check takes the service
		// object.
		assertTrue(shadowOf(Dispositivo.sensores()).hasListener(servicio));
		
		// Pulsado otra vez: se pide parar el servicio y el sistema lo destruye
		principal.findViewById(R.id.boton_start).performClick();
		assertEquals(MonitorService.class.getName(),
				shadowOf(Dispositivo.app()).getNextStoppedService().getComponent().getClassName());
		// Robolectric only records the stop request, so the test plays the system's part and
		// destroys the service here.
		mServicio.destroy();
		mServicio = null;
		
		assertFalse(MonitorService.estaActivo());
		assertEquals(principal.getString(R.string.principal_texto_bienvenida), texto.getText().toString());
		assertEquals(principal.getString(R.string.serviciomonitor_toast_detenido), ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(Dispositivo.sensores()).hasListener(servicio));
		// encender waited for a GPS request to appear, so an empty list shows that the service
		// removed it on destroy.
		assertTrue(shadowOf(Dispositivo.gps()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertFalse(wakelock.isHeld());
	}

	@Test
	public void conElGpsApagadoPideActivarloYNoEnciende() throws Exception
	{
		MainActivity principal = Dispositivo.arrancar(true);
		// arrancar left GPS enabled. Turning it off after launch means the check being tested
		// happens when the button is pressed, not at startup.
		shadowOf(Dispositivo.gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ToggleButton boton = (ToggleButton) principal.findViewById(R.id.boton_start);
		
		boton.performClick();
		
		assertFalse(boton.isChecked());
		// Null means the click never asked for a MonitorService.
		assertNull(shadowOf(Dispositivo.app()).getNextStartedService());
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(principal.getString(R.string.gps_titulo), shadowOf(dialogo).getTitle().toString());
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's click handler run before looking for the settings activity it opens.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(principal).getNextStartedActivity().getAction());
	}

	@Test
	public void unImpactoSostenidoLanzaLaAlarmaYParaElServicio() throws Exception
	{
		// 100 m/s² is well above 4 g, which is about 39.2 m/s².
		mServicio = Dispositivo.encender(Dispositivo.arrancar(true));
		
		// Cinco muestras fuertes y dos en reposo: el filtro baja del umbral y el contador vuelve a cero
		agitar(100, 5);
		// If the two rest samples did not reset the count, the 5 + 6 = 11 strong samples would
		// already have started the alarm.
		agitar(0, 2);
		agitar(100, 6);
		// getNextStartedActivity takes the recorded intent off the queue, so null means no
		// activity has been started yet.
		assertNull(shadowOf(Dispositivo.app()).getNextStartedActivity());
		
		// La séptima muestra seguida por encima de 4 g lanza la alarma
		agitar(100, 1);
		Intent alarma = shadowOf(Dispositivo.app()).getNextStartedActivity();
		// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK, which the
		// next line checks for.
		assertEquals(AlarmaActivity.class.getName(), alarma.getComponent().getClassName());
		assertTrue((alarma.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(shadowOf(mServicio.get()).isStoppedBySelf());
	}

	@Test
	public void enModoDebugBastaUnaG() throws Exception
	{
		// Stored with commit before anything is launched, so the value is already in place when
		// the service starts.
		PreferenceManager.getDefaultSharedPreferences(Dispositivo.app()).edit().putBoolean("opciones_debug", true).commit();
		mServicio = Dispositivo.encender(Dispositivo.arrancar(true));
		
		// 25 m/s² no llega nunca a 4 g, pero pasa de 1 g desde la primera muestra filtrada
		agitar(25, 7);
		assertEquals(AlarmaActivity.class.getName(),
				shadowOf(Dispositivo.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void elGpsGuardaLaUltimaPosicion() throws Exception
	{
		mServicio = Dispositivo.encender(Dispositivo.arrancar(true));
		shadowOf(Dispositivo.gps()).simulateLocation(Dispositivo.posicion());
		
		// Polls instead of asserting at once, in case the fix reaches GpsControl through a posted
		// task. The exact comparison works because the same double literal went in.
		Dispositivo.esperar(() -> GpsControl.getInstance().getPosicion()[0] == 40.4168);
		assertEquals(-3.7038, GpsControl.getInstance().getPosicion()[1], 0);
		assertEquals(12, GpsControl.getInstance().getPrecision(), 0);
	}

	/** Manda al acelerómetro lineal la misma aceleración en el eje X tantas veces como se pida **/
	private void agitar(float aceleracion, int veces)
	{
		for (int i = 0; i < veces; i++)
			shadowOf(Dispositivo.sensores()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(Dispositivo.sensores().getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION))
					.setValues(new float[] {aceleracion, 0, 0}).build());
	}
}
