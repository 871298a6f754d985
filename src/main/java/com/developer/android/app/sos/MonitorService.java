package com.developer.android.app.sos;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;

/** Servicio que realiza el control del Acelerometro, realiza el filtrado de las trazas de este y
 * lanza la alarma en caso de que se supere la aceleración máxima.
 * Posee un Wakelock para evitar la suspensión de la Cpu.
 * El servicio se lanza con prioridad alta ( Foreground Service ) para que no posea problemas con el
 * ahorro de energía
 * @see SensorEventListener **/

public class MonitorService  extends Service
implements SensorEventListener
{	//Alfa usada en el filtro paso bajo.
	/**
	 * Weight of each new sample in the low-pass filter: filtered = previous + 0.4 * (|new| -
	 * previous). A constant step of 10 from zero gives 4.0, then 6.4, then 7.84.
	 */
	private static final float ALFA = 0.4F;
	
	//Umbral para considerar que se ha realizado un movimiento brusco.
	private static final float UMBRAL = 4.0F * SensorManager.GRAVITY_EARTH ;
	
	//Numero de muestras que debemos tener por encima de umbral para lanzar la alarma
	private static final int MAX_TRAZAS = 6;
	
	//Tamaño de la cola circular
	private static final int TAM_COLA =10;
	
	//Identificador unico para la notificacion
	private static final int ID = 1234;
	
	//Tag del logcat
	private static final String TAG = "MonitorService";
	
	//Tag para el Wakelock
	private static final String WAKELOCK_TAG = "MonitorService_Wakelock";
	
	//Almacena si el servicio está activo en un momento determinado o no
	private static boolean mbActivo = false;
	
	//Cola circular que almacenara las trazas obtenidas por el acelerometro
	private float[][] mfCola;
	
	//Indice en la cola circular
	private int miIndiceCola;
	
	//Contador que guarda el numero de muestras consecutivas > al umbral de aceleración
	private int miContador;
	
	//Booleano que almacena el estado del apartado debug en las opciones
	private boolean mbModoDebug;
	
	//Umbral efectivo, varia en función del estado del modo debug
	private float mfUmbral;

//Objetos que gobiernan el servicio
	
	//Temas del sensor
	private SensorManager mSensorManager;
	private Sensor mSensor;
	
	//Temas del wakelock
	private PowerManager mPowerManager;
	private WakeLock mWakelock;
	
	//Gestion del GPS
	private GpsControl mGps;

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		//Obtener un manager para el acelerometro 
		//Obtener el sensor de aceleracion lineal
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Linear acceleration excludes gravity, which is why a device lying still stays well under
		// a threshold of several g.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		
		//Obtener el PowerManager para crear un wakelock
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Partial wake lock keeps the CPU running with the screen off so sensor events keep
		// arriving; each acquire here is matched by the single release in onDestroy.
		mWakelock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
		
		
		//Revisar el estado del apartado DEBUG en los ajustes, para utilizar los umbrales oportunos
		mbModoDebug = PreferenceManager.getDefaultSharedPreferences(this).
				getBoolean("opciones_debug", false);
		
		Log.d(TAG,"Modo debug = " + mbModoDebug);
		
		// Debug mode lowers the threshold to one standard gravity instead of four, so the alarm
		// can be tested with a gentle shake. The value is read only here, so a change in the
		// setting needs a new service instance.
		if ( mbModoDebug )
			mfUmbral = SensorManager.STANDARD_GRAVITY;
		else
			mfUmbral = UMBRAL;
		
		//Obtener el manejador de GPS
		mGps = GpsControl.getInstance();
		
		//Inicializamos la cola ( cola circular )
		int iTrazas =3;
		// Three rows, one per axis of the sensor values, each holding TAM_COLA filtered samples.
		// Starting at zero means the filter ramps up from rest on the first events.
		mfCola = new float[iTrazas][TAM_COLA];
		for (int i =0; i < iTrazas; i++)
		{	Arrays.fill(mfCola[i], 0.0f);
		}
		//Inicialilzamos los indices/contadores
		miIndiceCola = 0;
		miContador = 0;
		
		//Log indicativo e estado del servicio
		Log.d(TAG,"Servicio CREADO");
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	//Estado del servicio
		// Static flag read through estaActivo; it is set on every start command and cleared only
		// in onDestroy.
		mbActivo = true;
		
		//Connseguir un WakeLock parcial ( solo Cpu encendida)
		mWakelock.acquire();
		
		//Registrar el listener para el acelerometro y cada cuanto recogemos los datos
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_UI);
		Log.d(TAG,"Acelerometro ESCUCHANDO");
		
		//Arrancar nuestro servicio de GPS
		mGps.arrancarGps();
		Log.d(TAG,"GPS ESCUCHANDO");
		
		//Mensaje informativo, solo para informar al usuario.
		Toast.makeText(getApplicationContext(),R.string.serviciomonitor_toast_iniciado,
				Toast.LENGTH_LONG).show();
		Log.d(TAG,"Servicio INICIADO");
		
		//Arrancar servicio con Notificacion.
		arrancarForeground();
		Log.d(TAG,"Servicio en FOREGROUND");
		
		//Indicar que deseamos que el servicio sea reiniciado en caso de que el sistema
		//lo elimine por escasez de memoria, etc
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{	
		return null;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		//Se ha parado el servicio
		mbActivo = false;
		
		//Dejamos de escuchar el acelerometro
		mSensorManager.unregisterListener(this);
		
		//Paramos el GPS
		mGps.pararGps();
		
		//Liberar el Wakelock
		mWakelock.release();
		Log.d(TAG,"Partial_Wakelock LIBERADO");
		
		//Mostramos un Toast informativo
		Toast.makeText(getApplicationContext(),
				R.string.serviciomonitor_toast_detenido,
				Toast.LENGTH_LONG).show();
		
		//Log indicativo de destuccion del servicio
		Log.d(TAG,"Servicio DESTRUIDO");
	}
	
	/** Metodo utilizado para lanzar el servicio como servicio prioritario con su correspondiente
	 * notificacion del sistema.
	 * **/
	private void arrancarForeground()
	{
		//Intent que se lanza al mostrar la notificacion
		Intent intentNotification = new Intent( this, MainActivity.class);
		PendingIntent pendingIntent =
				PendingIntent.getActivity(this, 0, intentNotification, 0);
		
		//Construir la notificacion
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_servicio_monitor)
		.setContentTitle(this.getText(R.string.notificacion_titulo))
		.setContentText(this.getText(R.string.notificacion_texto))
		.setContentIntent(pendingIntent);
		Notification notification = notificationBuilder.build();
		
		//Arrancar el servicio con prioridad
		startForeground( ID ,notification);
	}
	
	/**Devuelve si el servicio de monitorizacion del acelerometro ha sido detenido o lanzado **/
	public static boolean estaActivo()
	{
		return mbActivo;
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) 
	{
		//No hago nada
		
	}

	/** Evento lanzado al cambiar el acelerometro **/
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		procesarTraza(event.values);
	}
	
	/** Método que almacena en cola circular , realiza el filtro paso bajo y compara con umbrales **/
	private void procesarTraza(float[] traza)
	{
		float fAceleracionActual0;
		float fAceleracionActual1;
		float fAceleracionActual2;
		int iAnterior;
		int iActual = miIndiceCola;
		
		// On the first slot the previous sample wraps to the last slot, so slot 0 reads slot 9.
		// Before the first full lap that slot still holds its initial zero.
		if (iActual > 0)
			iAnterior = iActual - 1;
		else
			iAnterior = TAM_COLA -1;
		
		//Insertar el valor en la cola: Valor Actual + Alfa * ( ValorNuevo - Valor Actual )
		mfCola[0][iActual] = mfCola[0][iAnterior] +
				(ALFA * (Math.abs(traza[0]) - mfCola[0][iAnterior])); 
		// Each axis is filtered on its absolute value, so a hard push in either direction counts
		// the same against the threshold.
		mfCola[1][iActual] = mfCola[1][iAnterior] +
				(ALFA * (Math.abs(traza[1]) - mfCola[1][iAnterior]));
		mfCola[2][iActual] = mfCola[2][iAnterior] +
				(ALFA  *(Math.abs(traza[2]) - mfCola[2][iAnterior]));
		
		//Avanzar el indice
		miIndiceCola = (miIndiceCola +1) % TAM_COLA ;
		
		//Obtener las componentes filtradas de la aceleración
		fAceleracionActual0 = mfCola[0][iActual];
		fAceleracionActual1 = mfCola[1][iActual];
		fAceleracionActual2 = mfCola[2][iActual];
		
		//Controlar si se supera el umbral
		if ( (fAceleracionActual0 >= mfUmbral) ||
				(fAceleracionActual1 >= mfUmbral) ||
				(fAceleracionActual2 >= mfUmbral) )
		{	Log.d(TAG,"ACELERACION Maxima Superada. Contador= " + miContador);
			//Incrementar contador para las veces que se supera la aceleración
			miContador++;
			// The counter must pass MAX_TRAZAS, so the alarm needs seven filtered samples in a row
			// at or above the threshold; one sample below resets it to zero.
			if (miContador > MAX_TRAZAS)
			{	//Metodo que lanza la alarma y destruye el servicio de escucha
				// The listener stays registered until stopSelf leads to onDestroy, so further
				// samples above the threshold can call this again in the meantime.
				lanzarAlarma();
			}
			
		} else
		{	miContador = 0;
		}
		
	}
	
	/** Lanza la Activity Alarma y detiene el servicio MonitorService **/
	private void lanzarAlarma()
	{
		//Intent que permitira el lanzamiento de la activity.
		Intent intent = new Intent(this,AlarmaActivity.class);
		
		//Lanzar la activity desde fuera de una Activity
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		//Arrancar la activity
		startActivity(intent);
		
		//Detenemos el servicio porque ya no tiene razon de ser
		stopSelf();
	}
}
