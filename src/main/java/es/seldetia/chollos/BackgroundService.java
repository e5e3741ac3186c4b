package es.seldetia.chollos;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the app-private files that PreferenciasActivity keeps, such as cat.svo.
 */
public class BackgroundService {

    /**
     * Devuelve el texto del fichero privado, o "" si no existe.
     */
    public static String readFromFile(Context context, String filename) {
        try (FileInputStream in = context.openFileInput(filename)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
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
