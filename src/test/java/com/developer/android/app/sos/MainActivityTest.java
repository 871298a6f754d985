/*
 * Covers the launch screen and the settings screen. Each test boots the app through
 * Dispositivo.arrancar, which opens whatever activity the manifest declares as launcher. The tests
 * then check the state the user first sees, the error path when there is no linear accelerometer,
 * and that the settings screen writes into the default SharedPreferences that the rest of the app
 * reads.
 */
package com.developer.android.app.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Arranque y opciones **/
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void arrancaConBienvenidaYBotonParado() throws Exception
	{
		// Passing true registers a linear acceleration sensor, so the app has what it needs and no
		// error should appear.
		MainActivity principal = Dispositivo.arrancar(true);
		
		// Checks that no dialog is open at all, including the accelerometer error dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		TextView texto = (TextView) principal.findViewById(R.id.principal_texto);
		assertEquals(principal.getString(R.string.principal_texto_bienvenida), texto.getText().toString());
		ToggleButton boton = (ToggleButton) principal.findViewById(R.id.boton_start);
		// The toggle starts unchecked because no MonitorService is running yet.
		assertFalse(boton.isChecked());
		assertEquals(principal.getString(R.string.principal_boton_start), boton.getText().toString());
	}

	@Test
	public void sinAcelerometroElErrorCierraLaAplicacion() throws Exception
	{
		// Without the sensor, the app is expected to show its error dialog during startup.
		MainActivity principal = Dispositivo.arrancar(false);
		
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(principal.getString(R.string.error_acelerometro), shadowOf(dialogo).getMessage().toString());
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks the click posted on the main looper, so that the activity's finish has
		// happened before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(principal.isFinishing());
	}

	/**
	 * findPreference on a PreferenceActivity is deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Test
	public void opcionesGuardaElNumeroYElSms() throws Exception
	{
		MainActivity principal = Dispositivo.arrancar(true);
		
		// Robolectric records the activity the menu item starts but does not open it, so the test
		// reads that intent and builds the screen itself.
		shadowOf(principal).clickMenuItem(R.id.opciones);
		Intent intent = shadowOf(principal).getNextStartedActivity();
		assertEquals(OpcionesActivity.class.getName(), intent.getComponent().getClassName());
		OpcionesActivity opciones = Robolectric.buildActivity(OpcionesActivity.class, intent).setup().get();
		
		EditTextPreference telefono = (EditTextPreference) opciones.findPreference("opciones_telefono");
		// With nothing stored yet, the phone field shows its default value, 112.
		assertEquals("112", telefono.getText());
		// setText on an EditTextPreference persists the value straight away, with no dialog or
		// save step.
		telefono.setText("600111222");
		((CheckBoxPreference) opciones.findPreference("opciones_sms")).setChecked(true);
		assertNotNull(opciones.findPreference("opciones_debug"));
		
		// Reads through the activity's context to show that the values are in the shared default
		// preferences, not only in the settings screen.
		SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(principal);
		assertEquals("600111222", preferencias.getString("opciones_telefono", null));
		assertTrue(preferencias.getBoolean("opciones_sms", false));
	}
}
