package com.developer.android.app.sos;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Pantalla de opciones de la aplicación: número de teléfono, SMS o llamada y modo debug.
 * Los valores se guardan en las SharedPreferences por defecto.
 */
public class OpcionesActivity extends PreferenceActivity
{
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método llamado al crear la actividad, carga las preferencias desde R.xml.opciones
	 *  -------------------------------------------------------------------------------------------------
	 */  
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The keys declared in this XML (opciones_telefono, opciones_sms, opciones_debug) are the
		// ones the tests read back from the default SharedPreferences.
		addPreferencesFromResource(R.xml.opciones);
	}
}
