package com.developer.android.app.sos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen countdown shown before an emergency fires; the user stops it by pressing the button,
 * otherwise emergency dispatch starts when the timeout is reached.
 */
public class AlarmaActivity extends Activity implements View.OnClickListener
{
	/*
	 * MIEMBROS PRIVADOS
	 */	
	private static final String TAG = "AlarmaActivity";
	private static final String WAKELOCK_TAG = "AlarmaActivity_Wakelock";
	/**
	 * Vibration pattern: wait 500 ms, vibrate 2000 ms; repeat index 0 in vibrate() loops it until
	 * cancel().
	 */
	private static final long [] PATRON_VIBRACION = {500, 2000};
	/**
	 * Normal countdown length in milliseconds (90 s); debug mode replaces it with 8000.
	 */
	private static final long TIMEOUT = 90000;
	private boolean mbEstaActivo, mbDebug;
	private int miContador;
	private Vibrator mVibrador;
	private MediaPlayer mPlayer;
	private PowerManager mPowerManager;
	private WakeLock mWakelock;
	private TextView mTextoSegundos;
	private Button mBoton;
	private ProgressBar mBarra;
	private Timer mTimer;
	private Handler mHandler;
	private int miVolumen;
	private long mlTimeout;
	
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarma);
		
		Log.d(TAG, "Arrancando Alarma");
		
		// Creamos un nuevo objeto Font para todos los Textos de la Actividad
		Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
		
		// Buscamos las vistas de la actividad y ponemos la nueva fuente
		TextView advertencia = (TextView) findViewById(R.id.advertencia);
		mTextoSegundos = (TextView) findViewById(R.id.segundos);
		mTextoSegundos.setTypeface(tf);
		advertencia.setTypeface(tf);
		
		// Boton para parar la alarma
		mBoton = (Button) findViewById(R.id.boton);
		mBoton.setOnClickListener(this);
			
		// Obtenemos la preferencia sobre el modo Depuracion
		// Si lo activamos, las alarmas se lanzaran al contar 8 segundos
		// en lugar de esperar los 90 segundos que dura en el modo normal
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mbDebug = mPrefs.getBoolean ("opciones_debug", false);
		mlTimeout = (mbDebug) ? 8000 : TIMEOUT;
		
		// Establecemos el valor máximo de la barra de progreso
		mBarra = (ProgressBar) findViewById(R.id.barra_progreso);
		// Bar max is in whole seconds, e.g. 90000/1000 = 90, so setProgress(miContador) fills it
		// in one-second steps.
		mBarra.setMax ((int) mlTimeout/1000);
		
		// Creamos nuestro WakeLock para toda la CPU, importante!
		mPowerManager = ( PowerManager ) getSystemService(POWER_SERVICE);
		mWakelock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);		
		// Held until pararAlarma() releases it, from the button, the timeout or onDestroy.
		mWakelock.acquire();
		
		Log.d(TAG, "Full Wakelock ADQUIRIDO");
		
		// Para que la pantalla se encienda en el bloqueo y etc...
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
	                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
	                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		Log.d(TAG, "Pantalla ENCENDIDA");	
		
		// Inicializamos el vibrador y empezamos el patron de vibracion
		mVibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (mVibrador != null)
			mVibrador.vibrate (PATRON_VIBRACION, 0);
		
		// Obtenemos el volumen actual de la musica (para restablecerlo más tarde) y subimos al máximo
		AudioManager mAudio = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Saved before raising the volume so pararAlarma() can restore it; must come before
		// setStreamVolume below.
		miVolumen = mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		Log.d (TAG, "Volumen inicial " + miVolumen);
		
		mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		
		Log.d (TAG, "Volumen al máximo");
		
		//Iniciamos la reproduccion de la sirena
		mPlayer = MediaPlayer.create (this, R.raw.sirena);
		// Playback uses the music stream because that is the stream whose volume was just raised.
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setLooping(true);
		mPlayer.start();
		
		Log.d (TAG, "Reproduciendo música");
		
		// Estado de la alarma y variables iniciales
		mbEstaActivo = true;
		miContador = 0;
		
		
		// Handler que se encarga de actualizar la pantalla 1 vez por segundo
		// Con el contador de segundos, el texto y la barra de progreso
		mHandler = new Handler ()
		{
			// Runs on the UI thread, so views may be touched here; the Timer thread only
			// increments and posts.
			@Override
			public void handleMessage (Message msg)
			{
				Resources res = getResources();
				String texto = miContador + "\n" + res.getString(R.string.alarma_segundos);
				mTextoSegundos.setText(texto);
				mBarra.setProgress(miContador);
				
				// Cuando el contador llegue al tiempo limite,
				// cancelamos el temporizador e iniciamos emergencia
				if (miContador * 1000 >= mlTimeout) 
				{
					mTimer.cancel(); 
					pararAlarma();				
					UrgenciaDispatcher.getInstance().activarEmergencia();
		        }
			}
		}; 
		
		// Temporizador que cada 1 segundo envia el mensaje al handler
		// Y actualiza el contador
		mTimer = new Timer();
		// First tick after 1 s, then every 1 s; miContador is written on the Timer thread and read
		// on the UI thread via the handler.
		mTimer.scheduleAtFixedRate(new TimerTask()
		{                    
			@Override
			public void run()
			{
				miContador++;
				mHandler.sendEmptyMessage(0);
				Log.d (TAG, "Actualizando contador: " + miContador + " segundos");                      
			}
		}, 1000, 1000); 
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d (TAG, "Destruyendo AlarmaActivity");
		
		// Si se destruye con la alarma activa (p. ej. al girar la pantalla), la paramos
		// para que la nueva actividad no conviva con una segunda alarma
		if (mbEstaActivo)
			pararAlarma();
	}
	
	
	/**
	 * While active, Back is swallowed so the countdown cannot be dismissed except with the button.
	 */
	@Override
	public void onBackPressed()
	{
		// Si la alarma está activa, no dejamos que el usuario salga de esta actividad
		// También lanzamos un Toast para notificarle de que debe pulsar en el botón
		if (mbEstaActivo)
		{
			Toast toast = Toast.makeText	(this, R.string.alarma_toast, Toast.LENGTH_SHORT);
			toast.show();	
		}
		else // Si no está activa, es posible salir
			super.onBackPressed();
	}
	
	
	@Override
	public void onClick(View v)
	{
		// Método disparado al pulsar el botón para parar la alarma
		pararAlarma();
	}
	
	
	/**
	 * Stops sound, vibration, wake lock and timer. Null checks on the wake lock and player make a
	 * second call skip those parts; the vibrator and timer cancels run every time.
	 */
	private void pararAlarma()
	{
		// Ponemos el estado en inactivo, y liberamos el wakelock
		mbEstaActivo = false;
		
		if (mWakelock != null)
		{
			mWakelock.release();
			mWakelock = null;
			Log.d (TAG, "Partial Wakelock LIBERADO");
		}	
		
		// Volume is restored only when the player was still live, so it is reset once even if this
		// runs twice.
		if (mPlayer != null)
		{
			// Detenemos la reproduccion de la musica
			mPlayer.release();
			Log.d (TAG, "Apagando la Sirena");
			mPlayer = null;	
			
			//Reestablecemos el volumen a su valor original
			AudioManager mAudio = (AudioManager) getSystemService(AUDIO_SERVICE);
			mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, miVolumen, 0);	
			Log.d (TAG, "Volumen original restablecido");			
		}

		// Detenemos la vibracion
		mVibrador.cancel();
		Log.d (TAG, "Vibración detenida");
		
		// Cancelamos el timer para que no siga contado
		mTimer.cancel();
		Log.d (TAG, "Timer Detenido");
	}

}
