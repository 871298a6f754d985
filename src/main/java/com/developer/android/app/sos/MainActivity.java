package com.developer.android.app.sos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MainActivity extends Activity implements View.OnClickListener
{
	/*
	 * MIEMBROS PRIVADOS
	 */
	public static final String TAG = "ActividadPrincipal";
	private ToggleButton mBoton;
	private TextView mTexto;
	
	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método llamado al crear la actividad
	 *  -------------------------------------------------------------------------------------------------
	 */  
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The check runs before setContentView; the error dialog it may open closes the activity
		// when dismissed.
		super.onCreate(savedInstanceState);
		
		// Comprobamos si el sistema cumple unos requisitos mínimos
		comprobarSistema();
		
		setContentView(R.layout.activity_main);
		
		// Asignamos contexto a instancia Singleton del UrgenciaDispatcher
		UrgenciaDispatcher.getInstance().setContext(getApplicationContext());
		
		// Asignamos contexto a instancia Singleton del GpsControl
		GpsControl.getInstance().setContext(getApplicationContext());
		
		// Inicializamos objetos de elementos visuales
		mBoton = (ToggleButton) findViewById(R.id.boton_start);
		mBoton.setOnClickListener(this);
		mTexto = (TextView) findViewById(R.id.principal_texto);
		
		// Creamos un nuevo objeto Font para el texto de informacion
		Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
		mTexto.setTypeface(tf);	
	}
	
	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método llamado al iniciar la actividad, muestra si el servicio esta activo o parado
	 *  -------------------------------------------------------------------------------------------------
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The toggle state is taken from the service each time the screen shows, since it may have
		// been stopped or started elsewhere.
		Log.d(TAG,"onStart, servicio " + MonitorService.estaActivo());
		if (MonitorService.estaActivo())
		{
			mBoton.setChecked(true);
			mTexto.setText(getString(R.string.principal_texto_encendido));
		}
		else
		{
			mTexto.setText(getString(R.string.principal_texto_bienvenida));
			mBoton.setChecked(false);
		}
	}
	
	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método para inflar el menú y que aparezca en la actividad
	 *  -------------------------------------------------------------------------------------------------
	 */  
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_opciones, menu);
		return true;
	}

	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método disparado desde el menú si el usuario pulsa en la opción de opciones
	 *	Nos envia a otra actividad con las Preferencias de la Aplicación
	 *  -------------------------------------------------------------------------------------------------
	 */  
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.opciones:
					Intent intObj = new Intent (this, OpcionesActivity.class);
					startActivity (intObj);
			break;
				
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método para comprobar si el sistema cumple unos requisitos minimos necesarios para ejecutar
	 *	la aplicacion. Esos requisitos seran: Acelerometro y GPS.
	 *  -------------------------------------------------------------------------------------------------
	 */
	private void comprobarSistema()
	{
       //Referenciamos el SensorManager
       SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
       
       //COMPROBANDO SENSORES
       //Buscamos un sensor de aceleracion lineal
   	   if (sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) == null)
   	   {
   		   // En caso de que no exista un sensor de este tipo, se notifica con un LOG
   		   Log.e(TAG,"Acelerometro lineal NO detectado");
   		   // A missing linear accelerometer or GPS ends the app through the dialog's button; the
   		   // raw accelerometer below is only logged.
   		   mostrarError(getString(R.string.error_acelerometro));
   	   }
   	   else
   	   {
   		   // Obtenemos el rango máximo del sensor
   		   float maxRangeLINEAR = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION).getMaximumRange();
   		   Log.d(TAG,"Rango maximo del Acelerometro Lineal: " + maxRangeLINEAR);
   	   }
       
       // Ahora obtendremos la info del acelerometro RAW del dispositivo, para comparar
       Sensor acelerometroRaw = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
       if (acelerometroRaw != null)
       {
    	   float maxRangeRAW = acelerometroRaw.getMaximumRange();
    	   Log.d(TAG,"Rango maximo del Acelerometro Raw: " + maxRangeRAW);
       }
       
       //COMPROBANDO GPS
       //Referenciamos el LocationManager
       LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
   	   //Comprobamos si existe el proveedor GPS
   	   if (lm.getProvider(LocationManager.GPS_PROVIDER) == null)
   	   {
   		   // En caso de que no exista el GPS, se notifica con un LOG
   		   Log.e(TAG,"GPS NO detectado");
   		   mostrarError(getString(R.string.error_gps));
   	   }
	}
	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método para mostrar errores en caso de que no se cumplan los requisitos, y  terminar la aplicación 	
	 *  -------------------------------------------------------------------------------------------------
	 */  
	private void mostrarError (String error)
	{
		// Construimos un constructor de outputs
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Seteamos todos lo que queremos que aparezca en el outout y creamos el output
		builder.setMessage(error);
		builder.setTitle(R.string.error);
		// Pressing the button finishes the activity; no negative button is offered and the dialog
		// cannot be cancelled, so that is the only way out of the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.error_boton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				//Destruimos la aplicacion
				finish();
			}
		});
		
		// Construimos el dialog con todas las opciones
		builder.create();
		
		// Mostramos el dialog
		builder.show();
	}
	

	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método disparado al pulsar el botón para arrancar el servicio
	 *	El GPS es obligatorio.
	 *  -------------------------------------------------------------------------------------------------
	 */  
	@Override
	public void onClick(View v)
	{	
		// The button toggles based on the service's actual state, not the ToggleButton's checked
		// state.
		Intent mIntent = new Intent (this, MonitorService.class);
		
		// Si el servicio está arrancado
		if (MonitorService.estaActivo())
		{
			stopService(mIntent);
			mTexto.setText(getString(R.string.principal_texto_bienvenida));
		}
		else // Si no esta arrancado, pero el GPS si
		if (((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
		{	
			startService(mIntent);
			mTexto.setText(getString(R.string.principal_texto_encendido));
		}
		// Si no, mostramos un mensaje indicando que active el GPS
		else
		{
			((ToggleButton) v).setChecked(false);
			// Construimos un constructor de outputs
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Seteamos todos lo que queremos que aparezca en el outout y creamos el output
			builder.setMessage(R.string.gps_texto);
			builder.setTitle(R.string.gps_titulo);
			builder.setPositiveButton(R.string.gps_activar, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					//Direccionamos al usuario al menú de ajustes del GPS
					Intent intObj = new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Returning from settings does not start the service; the user must press the
					// button again.
					startActivity (intObj);
				}
			});
			
			builder.setNegativeButton(R.string.error_boton, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// No hacemos nada, solo volvemos al inicio
				}
			});
			
			// Construimos el dialog con todas las opciones
			builder.create();
			
			// Mostramos el dialog
			builder.show();
		}
	}

}
