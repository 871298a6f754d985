package com.developer.android.app.sos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**Clase utilizada para seleccionar un tipo de tecnica para enviar el mensaje de auxilio.
 * Lee las opciones de la App y elige la técnica con la que el móvil enviará la
 * emergencia/auxilio: SMS o llamada.
 * ====> STRATEGY PATTERN
 * **/

public class UrgenciaDispatcher 
{	//Tag para el Log
	private static final String TAG = "UrgenciaDispatcher";
	
	//Variables miembro de la clase: Contexto y Estado de opciones como el tipo de Urgencia(SMS)
	//se muestra el debug...
	private Context mContext;
	private IUrgencia mUrgencia;
	private double[] mdPosicion;
	private float mfPrecision;
	private boolean mbDebug;
	private boolean mbSms;
	private String msNumero;
	
	
	//Revisar que el constructor no sea accesible , que sea solo utilizado desde el método getInstance
	private UrgenciaDispatcher()
	{
		//Inicializamos las variables miembros
			mContext = null;
			mUrgencia = null;
			mdPosicion = null;
			mbSms = false;
			mbDebug = false;
			msNumero = null;
			mfPrecision=0;
	}
	
	//Instancia única de la clase UrgenciaDispatcher
	private static final UrgenciaDispatcher INSTANCE = new UrgenciaDispatcher();
	
	//Método utilizado para obtener la instancia única de UrgenciaDispatcher
	public static UrgenciaDispatcher getInstance()
	{	Log.d(TAG,"Devolviendo instancia de UrgenciaDispatcher");
		return INSTANCE ;
	}

	//Activar las emergencias en base a nuestro tipo de IUrgencia.
	public void activarEmergencia()
	{	//Obtener coordenadas que luego se usarán en el SMS / llamada

		// The position is captured when the emergency fires; SmsUrgencia reads it back through
		// getPosicion and expects two elements.
		mdPosicion = GpsControl.getInstance().getPosicion();
		mfPrecision = GpsControl.getInstance().getPrecision();
		//Recoger datos almacenados en las preferencias: Modo debug, tipo de SOS (Sms o llamada)
		//Numero de teléfono para el socorrista..
		try {	SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(getContext());
				// If no number is saved, 112 is used. A null context makes the preference read
				// throw, and the catch leaves the values from the previous call, or the
				// constructor defaults on the first call.
				msNumero = preferencias.getString("opciones_telefono","112");
				mbDebug = preferencias.getBoolean("opciones_debug", false);
				mbSms = preferencias.getBoolean("opciones_sms", false);
				
		}catch (NullPointerException e){
			e.printStackTrace();
			Log.e(TAG,"Contexto no iniciado!");
		}
		
		//Loguear las opciones leídas
		Log.d(TAG,"Debug: " + mbDebug);
		Log.d(TAG,"Sms: " + mbSms);
		Log.d(TAG,"Telefono: " + msNumero);
		
		//Loguear las coordenadas obtenidas
		Log.d(TAG,"Coordenadas: " + mdPosicion[0] + " " + mdPosicion[1]);
		Log.d(TAG,"Precision: " + mfPrecision);
		
		//Obtener la clase concreta que va realizando la llamada
		if (mbSms)
			mUrgencia = new SmsUrgencia();
		else
			mUrgencia = new LlamadaUrgencia(); 
		
		//Activar la técnica elegida
		mUrgencia.activarUrgencia();
	}
	
	//Getters y Setters de los atributos de la clase.
	public Context getContext()
	{	
		return this.mContext;
	}
	
	/**
	 * Must be set before activarEmergencia and before SmsUrgencia runs, since both read the
	 * context from this single instance.
	 */
	public void setContext( Context context)
	{
		this.mContext= context;
	}
	
	public boolean getDebug()
	{
		return this.mbDebug;
	}
	
	public boolean getSms()
	{
		return this.mbSms;
	}
	
	public double[] getPosicion()
	{
		return this.mdPosicion;
	}
	
	public float getPrecision()
	{
		return this.mfPrecision;
	}
	
	public String getNumero()
	{
		return this.msNumero;
	}
}
