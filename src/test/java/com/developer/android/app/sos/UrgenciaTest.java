/*
 * Follows an emergency from the alarm screen to the two ways out: an SMS or a phone call. preparar
 * registers the siren resource with Robolectric's media player and captures each player that gets
 * created. It also sets the music volume to 3, which stands for the user's own volume and which
 * every stop path is expected to restore. The SMS and call tests call UrgenciaDispatcher directly
 * after seeding GpsControl with the Madrid fix. Robolectric never runs started services or
 * activities, so the tests build or inspect them by hand.
 */
package com.developer.android.app.sos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Cuenta atrás, urgencia por SMS y urgencia por llamada **/
@RunWith(RobolectricTestRunner.class)
public class UrgenciaTest
{
	/**
	 * Captured once, so restaurar can undo the Spanish locale set by
	 * smsConLaPosicionAlNumeroGuardado before later tests run.
	 */
	private static final Locale LOCALE = Locale.getDefault();
	/**
	 * Always the most recently created MediaPlayer. After a recreate it points to the new alarm's
	 * player.
	 */
	private MediaPlayer mSirena;
	private AudioManager mAudio;

	@Before
	public void preparar()
	{
		// El reproductor del sistema conoce la sirena, más larga que cualquier prueba
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.developer.android.app.sos/" + R.raw.sirena),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Without the media info above, the shadow player would not know the siren's duration
		// (600000 ms) and could not play it.
		ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> mSirena = reproductor);
		mAudio = (AudioManager) Dispositivo.app().getSystemService(Context.AUDIO_SERVICE);
		// Starts at 3 so a raise to the maximum and a later return to 3 can both be seen.
		mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
	}

	@After
	public void restaurar()
	{
		Locale.setDefault(LOCALE);
	}

	@Test
	public void laCuentaAtrasActivaLaEmergencia() throws Exception
	{
		// Debug mode shortens the countdown to the 8 seconds checked below, which fits well inside
		// esperar's 20-second limit.
		PreferenceManager.getDefaultSharedPreferences(Dispositivo.app()).edit().putBoolean("opciones_debug", true).commit();
		Dispositivo.arrancar(true);
		// AlarmaActivity is built directly, as MonitorService would start it.
		AlarmaActivity alarma = Robolectric.buildActivity(AlarmaActivity.class).setup().get();
		
		assertTrue(mSirena.isPlaying());
		assertTrue(mSirena.isLooping());
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(mSirena).getTheAudioStreamType());
		// The alarm pushes the music stream to its maximum while it sounds.
		assertEquals(mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Vibrator vibrador = (Vibrator) alarma.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrador).isVibrating());
		assertArrayEquals(new long[] {500, 2000}, shadowOf(vibrador).getPattern());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		
		// Atrás no cierra la alarma mientras está activa
		alarma.onBackPressed();
		assertEquals(alarma.getString(R.string.alarma_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(alarma.isFinishing());
		
		// A los 8 s de depuración se activa la urgencia: sin SMS, la llamada
		Dispositivo.esperar(() -> shadowOf(Dispositivo.app()).peekNextStartedService() != null);
		assertEquals(LlamadaService.class.getName(),
				shadowOf(Dispositivo.app()).getNextStartedService().getComponent().getClassName());
		// When the urgency fires, the counter shows 8 and the bar is full at 8 out of 8.
		assertEquals("8\n" + alarma.getString(R.string.alarma_segundos),
				((TextView) alarma.findViewById(R.id.segundos)).getText().toString());
		ProgressBar barra = (ProgressBar) alarma.findViewById(R.id.barra_progreso);
		assertEquals(8, barra.getMax());
		assertEquals(8, barra.getProgress());
	}

	@Test
	public void elBotonParaLaAlarmaYRestauraElVolumen() throws Exception
	{
		Dispositivo.arrancar(true);
		AlarmaActivity alarma = Robolectric.buildActivity(AlarmaActivity.class).setup().get();
		Vibrator vibrador = (Vibrator) alarma.getSystemService(Context.VIBRATOR_SERVICE);
		PowerManager.WakeLock wakelock = ShadowPowerManager.getLatestWakeLock();
		
		alarma.findViewById(R.id.boton).performClick();
		
		// END means the player was released, not just paused.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mSirena).getState());
		assertEquals(3, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(shadowOf(vibrador).isVibrating());
		assertFalse(wakelock.isHeld());
		// El temporizador ya no cuenta
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((TextView) alarma.findViewById(R.id.segundos)).getText().toString());
		// Parada la alarma, Atrás ya sale
		alarma.onBackPressed();
		assertTrue(alarma.isFinishing());
	}

	@Test
	public void alRecrearLaAlarmaLaAnteriorSeDetiene() throws Exception
	{
		Dispositivo.arrancar(true);
		// The controller is kept because recreate has to be called on it.
		ActivityController<AlarmaActivity> controlador = Robolectric.buildActivity(AlarmaActivity.class).setup();
		AlarmaActivity anterior = controlador.get();
		// Saved before recreate, because creating the new alarm overwrites mSirena.
		MediaPlayer sirena = mSirena;
		PowerManager.WakeLock wakelock = ShadowPowerManager.getLatestWakeLock();
		
		// Girar la pantalla destruye la actividad y crea otra con su propia alarma
		controlador.recreate();
		
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sirena).getState());
		assertFalse(wakelock.isHeld());
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((TextView) anterior.findViewById(R.id.segundos)).getText().toString());
		// La nueva alarma, al pararse, devuelve el volumen que tenía el usuario
		controlador.get().findViewById(R.id.boton).performClick();
		// If the new alarm had saved the volume while the old one still held it at the maximum, it
		// would restore the maximum here. Expecting 3 checks that the user's original volume is
		// the one that comes back.
		assertEquals(3, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void smsConLaPosicionAlNumeroGuardado() throws Exception
	{
		// The stored number has surrounding spaces, and the SMS is expected to go to the trimmed
		// 600111222.
		PreferenceManager.getDefaultSharedPreferences(Dispositivo.app()).edit()
				.putBoolean("opciones_sms", true).putString("opciones_telefono", " 600111222 ").commit();
		MainActivity principal = Dispositivo.arrancar(true);
		// The fix is fed straight into the GpsControl singleton, with no service running.
		GpsControl.getInstance().onLocationChanged(Dispositivo.posicion());
		// Con la configuración regional española los decimales salen con coma
		Locale.setDefault(new Locale("es", "ES"));
		
		UrgenciaDispatcher.getInstance().activarEmergencia();
		
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("600111222", sms.getDestinationAddress());
		// The expected text takes the accuracy as 12 and the coordinates as dot-decimal strings,
		// so the message must not follow the Spanish comma.
		assertEquals(principal.getString(R.string.urgencia_sms_mensaje, 12, "40.4168", "-3.7038"), sms.getText());
		
		// El resultado del envío que da la radio se muestra en un toast
		sms.getSentIntent().send(principal, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(principal.getString(R.string.urgencia_sms_correcto), ShadowToast.getTextOfLatestToast());
		sms.getSentIntent().send(principal, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(principal.getString(R.string.urgencia_sms_error_cobertura), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void llamadaAl112QueLeeLaPosicion() throws Exception
	{
		// Sin número guardado ni SMS: llamada al 112
		MainActivity principal = Dispositivo.arrancar(true);
		// With no SMS preference stored, activarEmergencia is expected to start LlamadaService
		// instead.
		GpsControl.getInstance().onLocationChanged(Dispositivo.posicion());
		
		UrgenciaDispatcher.getInstance().activarEmergencia();
		Intent intent = shadowOf(Dispositivo.app()).getNextStartedService();
		// Robolectric only records the start request, so the service is created and started by
		// hand.
		ServiceController<LlamadaService> servicio =
				Robolectric.buildService(LlamadaService.class, intent).create().startCommand(0, 1);
		assertEquals(mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		// El motor de voz está listo: se llama
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine never initialises on its own, so onInit is called by hand. Only after
		// SUCCESS is the call placed.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		Intent llamada = shadowOf(Dispositivo.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel:112", llamada.getDataString());
		
		// Descolgado: a los 7 s se lee el mensaje, y otra vez cada vez que termina
		TelephonyManager telefono = (TelephonyManager) principal.getSystemService(Context.TELEPHONY_SERVICE);
		// Setting the call state notifies the service's phone state listener, which starts the
		// timer for reading the message.
		shadowOf(telefono).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		String mensaje = principal.getString(R.string.urgencia_llamada_mensaje, 12, "40.4168", "-3.7038");
		Dispositivo.esperar(() -> mensaje.equals(shadowOf(tts).getLastSpokenText()));
		// Two entries in the spoken list show that the message was read again after the first
		// reading ended.
		Dispositivo.esperar(() -> shadowOf(tts).getSpokenTextList().size() == 2);
		
		// Colgado: vuelve el volumen y el servicio se para
		shadowOf(telefono).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(3, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
		servicio.destroy();
		// Destroying the service shuts down the speech engine, which the last line checks.
		assertTrue(shadowOf(tts).isShutdown());
	}
}
