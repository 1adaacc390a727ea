/*
 * Serializes a drawing state with Java object streams into "name.ser" inside the given folder, and
 * reads such a file back through a callback. Neither method throws: failures are logged, and only
 * the reader reports them to its listener.
 */
package com.ralnotor.notes;

import android.content.Context;
import android.util.Log;

import com.rm.freedrawview.FreeDrawSerializableState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes a note's drawing to "folder/name.ser" and reads it back.
 */
public class FileHelper {

    /** Told of a finished save; both callers pass none. */
    public interface StateSaveInterface {
    }

    public interface StateExtractorInterface {

        void onStateExtracted(FreeDrawSerializableState state);

        void onStateExtractionError();
    }

    public static void saveStateIntoFile(Context context, FreeDrawSerializableState state, StateSaveInterface listener, String name, String folder) {
        try {
            // The finally block closes the stream even when writeObject fails. An existing file
            // with the same name is overwritten.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, name + ".ser")));
            try {
                out.writeObject(state);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e("FileHelper", "Cannot save note: " + e);
        }
    }

    public static void getSavedStoreFromFile(Context context, StateExtractorInterface listener, File file) {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                // Any exception here ends in onStateExtractionError instead. That includes a cast
                // failure for a file that holds another object, and anything thrown by
                // onStateExtracted itself.
                listener.onStateExtracted((FreeDrawSerializableState) in.readObject());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("FileHelper", "Cannot read note: " + e);
            listener.onStateExtractionError();
        }
    }
}
