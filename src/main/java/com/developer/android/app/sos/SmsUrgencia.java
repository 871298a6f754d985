package com.developer.android.app.sos;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

/** Clase utilizada para enviar un SMS con el mensaje de socorro y la localización
 * **/
public class SmsUrgencia 
implements IUrgencia
{
	public static final String TAG = "SmsUrgencia";
	/**Acción del broadcast que indica el resultado del envío del SMS**/
	private static final String ENVIADO = "SMS Enviado";

	/** Obtiene el número y la posición y envia el SMS correspondiente **/
	@Override
	public void activarUrgencia() 
	{
		//Variables donde iremos guardando los datos para el número y el mensaje a enviar
		String sNumero;
		String sMensaje;
		String sLatitud;
		String sLongitud;
		double[] dCoordenadas;
		float fPrecision;
		
		//SmsManager que realizará el envio al número
		SmsManager sms;
		
		//Pending intent para controlar si se envio correctamente o no
		PendingIntent pi;
		
		//Obtenemos el objeto UrgenciaDispatcher , contexto de la aplicación y , lo
		//más importante, las coordenadas obtenidas del GPS
		UrgenciaDispatcher instancia= UrgenciaDispatcher.getInstance();
		final Context context = instancia.getContext();
		sNumero = instancia.getNumero();
		dCoordenadas = instancia.getPosicion();
		fPrecision = instancia.getPrecision();
		
		//Convertir las coordenadas a grados decimales
		sLatitud= Location.convert(dCoordenadas[0], Location.FORMAT_DEGREES);
		sLongitud= Location.convert(dCoordenadas[1], Location.FORMAT_DEGREES);
		
		//Generamos el mensaje
		sMensaje = context.getString(R.string.urgencia_sms_mensaje,(int)fPrecision,sLatitud,sLongitud);
		
		/* En las coordenadas , los decimales pueden estar separados por "," según la configuración regional
		 * El sms debe llevar "."		*/
		// Every comma in the whole message becomes a period, including any commas in the fixed
		// text of the string resource, not only the decimal separators.
		sMensaje = sMensaje.replace(',', '.');
		
		//Generar el Pending Intent
		pi = PendingIntent.getBroadcast(context,0, new Intent(ENVIADO), 0);
		
		//Capturar el resultado del envio del sms
		context.registerReceiver(new BroadcastReceiver()
		{	@Override
			public void onReceive(Context context, Intent intent)
			{	switch(getResultCode())
				{	case Activity.RESULT_OK:
					{	Toast.makeText(context, R.string.urgencia_sms_correcto,
								Toast.LENGTH_SHORT).show();
						break;
					}
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					{	Toast.makeText(context, R.string.urgencia_sms_error_generico,
								Toast.LENGTH_SHORT).show();
						break;
					}
					case SmsManager.RESULT_ERROR_NO_SERVICE:
					{	Toast.makeText(context, R.string.urgencia_sms_error_cobertura,
								Toast.LENGTH_SHORT).show();
						break;
					}
					case SmsManager.RESULT_ERROR_NULL_PDU:
					{	Toast.makeText(context, R.string.urgencia_sms_error_pdu,
								Toast.LENGTH_SHORT).show();
						break;
					}
					case SmsManager.RESULT_ERROR_RADIO_OFF:
					{	Toast.makeText(context, R.string.urgencia_sms_error_avion,
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
		}, new IntentFilter(ENVIADO));

		//Obtener el objeto SmsManager para realizar el envio
		sms = SmsManager.getDefault();
		
		//Enviar el sms
		sms.sendTextMessage( sNumero.trim(),null,sMensaje,pi,null);
		
		/*Log para revisar que se envie correctamente*/
		Log.d(TAG,sMensaje);
		Log.d(TAG,"Longitud del sms: " + sMensaje.length());
	}
}
