/*
 * Implements IUrgencia by starting LlamadaService, which places the emergency call, using the
 * context obtained from the UrgenciaDispatcher singleton.
 */
package com.developer.android.app.sos;

import android.content.Context;
import android.content.Intent;

public class LlamadaUrgencia implements IUrgencia
{
	public LlamadaUrgencia (){}
	
	// Arranca el servicio que realiza la llamada de urgencia
	public void activarUrgencia()
	{
		Context mContext = UrgenciaDispatcher.getInstance().getContext();
		Intent mIntent = new Intent (mContext, LlamadaService.class);
		mIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startService(mIntent);
	}
}
