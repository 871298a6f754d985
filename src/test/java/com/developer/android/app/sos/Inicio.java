package com.developer.android.app.sos;

import android.app.Activity;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Arranque de la aplicación: Robolectric hace de teléfono, con acelerómetro lineal y GPS activado,
 * abre la actividad del lanzador como lo haría el launcher e imprime lo que muestra la pantalla.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio
{
	@Test
	public void arrancar() throws Exception
	{
		// Nothing is asserted; this fails only if startup throws or one of the two views is
		// missing.
		Activity actividad = Dispositivo.arrancar(true);
		
		TextView texto = (TextView) actividad.findViewById(R.id.principal_texto);
		ToggleButton boton = (ToggleButton) actividad.findViewById(R.id.boton_start);
		System.out.println("[" + actividad.getTitle() + "]");
		System.out.println(texto.getText());
		System.out.println("Botón: " + boton.getText() + (boton.isChecked() ? " (activo)" : " (parado)"));
	}
}
