package eu.dalmeto.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads text files shipped in the app's assets. **/
public class AssetLoader {

    /**
     * The whole text of the asset file, as UTF-8; an empty string when it cannot be read.
     */
    public static String getStringFromAssets(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("AssetLoader", "" + e.toString());
            return "";
        }
    }
}
