package es.seldetia.chollos;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the app-private files that PreferenciasActivity keeps, such as cat.svo.
 */
public class BackgroundService {

    /**
     * Devuelve el texto del fichero privado, o "" si no existe.
     */
    public static String readFromFile(Context context, String filename) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                text.append(line);
            }
            return text.toString();
        } catch (IOException e) {
            Log.i("BackgroundService", "No se puede leer " + filename);
            return "";
        }
    }

    /**
     * Escribe data en el fichero privado, sustituyendo lo que tuviera.
     */
    public static void writeToFile(String data, Context context, String filename) {
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("BackgroundService", "No se puede escribir " + filename, e);
        }
    }
}
