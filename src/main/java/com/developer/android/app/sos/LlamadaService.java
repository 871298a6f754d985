package com.developer.android.app.sos;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Places the emergency call, then reads a spoken message with the position through the speaker in
 * a loop until the call ends.
 */
public class LlamadaService extends Service implements TextToSpeech.OnUtteranceCompletedListener 
{
	/*
	 * MIEMBROS PRIVADOS
	 */
	private static final String TAG = "LlamadaUrgencia";
	private static final String TEXTO_FINALIZADO = "Reproducción TTS finalizada";
	private TelephonyManager mPhone;
	private TextToSpeech mTTS;
	private boolean mbLlamadaIniciada;
	private String msMensaje, msNumero; 
	private HashMap<String, String> mParametros;
	private double[] mPosicion;
	private float mPrecision;
	private Timer mTimer;
	private PhoneStateListener mPhoneListener;
	private AudioManager mAudio;
	private int miVolumen;

	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método llamado cuando el Servicio se crea por primera vez
	 *  -------------------------------------------------------------------------------------------------
	 */  
	@Override
	public void onCreate ()
	{
		super.onCreate();
		Log.d(TAG,"Creando LLAMADASERVICE");
		
		// Obtenemos los numeros y la ultima posicion del usuario
		msNumero = UrgenciaDispatcher.getInstance().getNumero();
		mPrecision = UrgenciaDispatcher.getInstance().getPrecision();
		// Read once at creation; later GPS fixes do not change the message.
		mPosicion = UrgenciaDispatcher.getInstance().getPosicion();
		
		//Obtenemos el valor del volumen del Stream de audio de reproduccion y lo maximizamos para el TTS
		mAudio = (AudioManager) getSystemService(AUDIO_SERVICE);
		miVolumen = mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
		Log.d (TAG, "Audio Stream Music= " + miVolumen);
		// Previous level saved first so the IDLE branch can restore it after the call.
		mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		Log.d (TAG, "Audio Stream Music MAXIMO= " + mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		// Configuramos los parametros para TTS
		mParametros = new HashMap<String, String>();
		mParametros.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		// An utterance id is required for onUtteranceCompleted to be called, which drives the
		// repeat loop.
		mParametros.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TEXTO_FINALIZADO);
		
		// Obtenemos el objeto TelephoneManager para escuchar los estados del telefono
		mPhone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// Creamos el temporizador
		mTimer = new Timer();
		
		// Obtenemos la latitud y la longitud en grados decimales
		String Latitud = Location.convert(mPosicion[0],Location.FORMAT_DEGREES);
		// Location.convert with FORMAT_DEGREES yields decimal degrees as text.
		String Longitud = Location.convert(mPosicion[1],Location.FORMAT_DEGREES);
		
		// Completamos el mensaje con los datos
		msMensaje = getString(R.string.urgencia_llamada_mensaje, (int) mPrecision, Latitud, Longitud);
		Log.d(TAG,"TTS reproducira: " + msMensaje);
		
		// Creamos un listener para los estados del telefono
		mPhoneListener = new PhoneStateListener()
		{
			@SuppressWarnings("all")
			public void onCallStateChanged (int state, String incomingNumber)
			{
				switch (state)
				{
					case TelephonyManager.CALL_STATE_IDLE: 
							// IDLE STATE (TELEFONO LIBRE)
							Log.d (TAG,"Teléfono en estado IDLE");
							
							// Si venimos de una llamada
							if (mbLlamadaIniciada)
							{
								// Eliminamos el listener
								mPhone.listen(mPhoneListener,PhoneStateListener.LISTEN_NONE);
								// Restablecemos el volumen del audio al nivel original
								mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, miVolumen, 0);
								Log.d (TAG, "Audio al salir del servicio= " + mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
								//Matamos el servicio por completo
								stopSelf();
							}					
					break;
					
					case TelephonyManager.CALL_STATE_RINGING: 
							// RINGING STATE (ESTANDO SONANDO EL TELEFONO, PERO AUN NINGUNA LLAMADA LANZADA...)
							Log.d (TAG,"Teléfono en estado RINGING");
					break;
					
					case TelephonyManager.CALL_STATE_OFFHOOK: 
							// OFFHOOK STATE (LLAMADA EN CURSO)
							// Estamos llamando al contacto, pero aun no nos han respondido...
							
							mbLlamadaIniciada = true;
							Log.d(TAG,"Teléfono en estado LLAMANDO");
							
							try 
							{
								//Forzamos que el audio de la llamada salga por el altavoz
								Class<?> audioSystem = Class.forName("android.media.AudioSystem");
								Method setForceUse = audioSystem.getMethod("setForceUse", int.class, int.class);
								Log.d (TAG, "Modo ANTES de forzar " + mAudio.getMode());
								// Called through reflection on a non-public class; any failure is
								// only logged and the call continues without the speaker.
								setForceUse.invoke(null, 0, 1);
							}
							catch(Exception e) 
							{
								e.printStackTrace();
							}

							// Planificamos el inicio de la reproduccion en el altavoz para 7 segundos, cuando ya se reciba la llamada
							mTimer.schedule(new TimerTask() {	
								@Override
								public void run() 
								{
									mTTS.setSpeechRate(0.75f);
									mTTS.speak(msMensaje, TextToSpeech.QUEUE_ADD, mParametros);
								}
							}, 7000);
					break;
					
					default:
							Log.d (TAG,"WTF, no debería entrar aquí!");
					break;
				}	
			}
		};
	}
	
	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método llamado al iniciar el servicio con StartService
	 *  -------------------------------------------------------------------------------------------------
	 */  
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Iniciamos el generador de voz
		mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			
			@Override
			public void onInit(int status) 
			{
				// Asignamos el listener del TTS
				mTTS.setOnUtteranceCompletedListener(LlamadaService.this);
				
				// Cuando se haya inicializado, hacemos la primera llamada
				String phoneNumber = "tel:" + msNumero.trim();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(intent);
			}
		});
		
		// Iniciamos el listener que estará atento al estado del telefono
		mPhone.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Si matan el proceso, reiniciar el servicio
		return START_STICKY;
	}
	
	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	Método llamado al terminar de reproducir el TTS, vuelve a reproducir el mensaje
	 *  -------------------------------------------------------------------------------------------------
	 */  
	public void onUtteranceCompleted (String utteranceId)
	{
		// Re-queues the same text each time it ends, so it repeats until onDestroy stops the
		// engine.
		mTTS.speak(msMensaje, TextToSpeech.QUEUE_ADD, mParametros);
	}
	
	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 * Método llamado cuando se destruye el servicio
	 *  -------------------------------------------------------------------------------------------------
	 */  
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "Destruyendo LlamadaService");
		super.onDestroy();
		
		// Cancelamos la reproduccion planificada que aun no se haya lanzado
		mTimer.cancel();
		
		// Paramos y cerramos TTS
		mTTS.stop();
		mTTS.shutdown();
		
		// Restablecemos la salida de audio por defecto
		try 
		{
			Class<?> audioSystem = Class.forName("android.media.AudioSystem");
			Method setForceUse = audioSystem.getMethod("setForceUse", int.class, int.class);
			// Resets the forced route set on OFFHOOK; failure is only logged.
			setForceUse.invoke(null, 0, 0);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		Log.d(TAG,"SetForce reseteado a valores originales!");
		
		Log.d(TAG,"Servicio Destruido");
	}
	
	
	/**
	 *  -------------------------------------------------------------------------------------------------
	 *	ESTE SERVICIO NO NECESITA INTERFAZ, YA QUE NO NECESITAMOS INTERACTUAR CON EL
	 *  -------------------------------------------------------------------------------------------------
	 */  
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

}
