package com.developer.android.app.sos;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Singleton that receives GPS updates on its own Looper thread and keeps the last fix for other
 * threads to read.
 */
public class GpsControl implements LocationListener, Runnable
{
	/*
	 * MIEMBROS PRIVADOS
	 */	
	private static final String TAG = "GpsControl";
	/**
	 * Updates are requested at most every 10 s and only after at least 100 m of movement.
	 */
	private static final float DISTANCIA_MIN = 100;
	private static final long TIEMPO_MIN = 1000 * 10;
	private static final GpsControl INSTANCE = new GpsControl();
	private boolean estaArrancado;
	private Context mContext = null;
	private Location mLastLocation = null;
	private LocationManager mLocationManager = null;
	private Thread mThread = null;
	private Handler mHandler = null;
	
	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	 CONSTRUCTOR PRIVADO SINGLETON
	 *  -------------------------------------------------------------------------------------------------
	 */  
	private GpsControl ()
	{
		estaArrancado = false;
	}	

	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método arrancar y parar GPS,
	 *  Inicia una nueva tarea encargada de obtener las actualizaciones de GPS
	 *	Siempre que sea apropiado.
	 *  -------------------------------------------------------------------------------------------------
	 */  
	public boolean arrancarGps ()
	{
		// Guards against starting a second thread and listener; the flag is not synchronized, so
		// start and stop are expected from one thread.
		if ( (estaArrancado) == false)
		{
			try
			{
				// setContext() must be called first; otherwise this is caught and the thread still
				// starts with a null manager.
				mLocationManager = (LocationManager) mContext.getSystemService (Context.LOCATION_SERVICE);
			}
			catch (NullPointerException npe)
			{
				npe.printStackTrace();
				Log.e(TAG, "Contexto no iniciado!");
			}
			mThread = new Thread(this);
			mThread.start();
			estaArrancado = true;
		}
		
		return estaArrancado;
	}
	
	public boolean pararGps ()
	{
		// Needs run() to have set mHandler; calling stop right after start can see it still null.
		if ( estaArrancado == true )
		{
			mLocationManager.removeUpdates(this);
			// Quitting the looper ends Looper.loop() in run(), letting the thread finish.
			mHandler.getLooper().quit();
			estaArrancado = false;
			Log.d(TAG,"Parando GPS y Looper");
		}
		
		return estaArrancado;
	}
	
	/**
	 * Thread body: the Looper built here is the one location callbacks are delivered on.
	 */
	@Override
	public void run()
	{
		// Necesario un Looper propio para separar este hilo del Looper de la UI
		Looper.prepare();
		mHandler = new Handler ();
		mLocationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, TIEMPO_MIN, DISTANCIA_MIN, this, Looper.myLooper());
		// Blocks until the looper quits, so the log below runs only after pararGps().
		Looper.loop();
		Log.d(TAG,"Nuevo hilo creado, con Looper propio");
	}
	
	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método para poder utilizar esta clase Singleton desde otras clases
	 *  @return devuelve la instancia de esta clase
	 *  -------------------------------------------------------------------------------------------------
	 */  
	public static GpsControl getInstance ()
	{
		return INSTANCE;
	}

	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método para suministrar el contexto en el que se usara esta clase
	 *  -------------------------------------------------------------------------------------------------
	 */  
	public void setContext (Context mContext)
	{
		this.mContext = mContext;
	}

	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *  MÉTODOS DEL LOCATIONLISTENER
	 *  -------------------------------------------------------------------------------------------------
	 */  
	
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	// Llamado por el LocationManager cada vez que hay una actualizacion de GPS
	// Guarda el objeto Location actualizado en la variable mLastLocation
	@Override
	public synchronized void onLocationChanged(Location location)
	{
		Log.d(TAG,"Nueva posición de GPS recibida");
		mLastLocation = location;
	}
	
	// Devuelve el ultimo objeto Location recibido
	public synchronized Location getUltimaLocalizacion ()
	{
		Log.d (TAG, "Devolviendo objeto Location");
		return mLastLocation;
	}
	
	// Devuelve directamente la latitud y la longitud (0 si aun no hay posicion)
	public synchronized double [] getPosicion ()
	{
		Log.d (TAG, "Devolviendo Latitud y Longitud");
		double [] resultado = new double[2];
		// With no fix yet, both coordinates are 0, which callers cannot tell apart from a real 0,0
		// position.
		resultado[0] = (mLastLocation != null) ? mLastLocation.getLatitude() : 0;
		resultado[1] = (mLastLocation != null) ? mLastLocation.getLongitude() : 0;
		return resultado;
	}
	
	public synchronized float getVelocidad ()
	{
		Log.d (TAG, "Devolviendo velocidad");
		return mLastLocation != null ? mLastLocation.getSpeed() : 0;
		
	}
	
	public synchronized float getPrecision ()
	{
		Log.d (TAG, "Devolviendo precisión");
		return mLastLocation != null ? mLastLocation.getAccuracy() : 0;
	}

}
