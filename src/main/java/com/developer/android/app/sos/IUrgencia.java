package com.developer.android.app.sos;

/*
 * Interfaz utilizada para Polimorfismo de las clases
 */

public interface IUrgencia
{
	/**
	 * Each emergency action implements this so the dispatcher can trigger them alike.
	 */
	public void activarUrgencia ();
}
