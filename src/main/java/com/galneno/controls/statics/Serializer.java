package com.galneno.controls.statics;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Serializer {

    public static String ObjectToString(Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bytes);
            os.writeObject(object);
            os.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return null;
    }

    public static Object StringToObject(String string) {
        if (Strings.isEmptyOrNull(string)) return null;
        try {
            ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.NO_WRAP)));
            Object object = is.readObject();
            is.close();
            return object;
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return null;
    }
}
