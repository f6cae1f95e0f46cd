/*
 * Wraps one Gson instance, built with HTML escaping turned off, to write objects as JSON text and
 * to read JSON from a string, a file or an input stream into a requested class. Every method
 * catches its own failures, prints the stack trace and returns null instead of throwing, so
 * callers must check for null. The string path has an extra fallback for JSONArray targets. The
 * stream path returns the raw text when the target is String. Callers obtain a parser through
 * getInstance.
 */
package com.zentetix.miacore.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.json.JSONArray;

public class JSONParser {

    private static JSONParser instance;
    private Gson parser;

    private JSONParser(){
        // Turning off HTML escaping keeps characters such as <, > and = literal in encode output
        // instead of writing them as unicode escapes.
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        parser = gsonBuilder.create();
    }

    /**
     * Returns the Gson text for in, or null if one of the four caught exceptions is thrown; any
     * other runtime exception still reaches the caller.
     */
    public String encode(Object in) {

        String ret = null;
        try {
            ret = parser.toJson(in);
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * A null or empty string returns null before Gson is called. The result is typed Object, so
     * callers cast it to cls themselves.
     */
    public  <T>  Object parse(String in, Class<T> cls){

        Object result = null;

        if (in == null || in.length() == 0)
            return null;

        try
        {
            result =  parser.fromJson(in, cls);
        }
        catch (JsonSyntaxException e)
        {
            // when a JSONArray is requested, fall back to splitting the raw text into plain string tokens

            if (cls==null || !cls.getSimpleName().equalsIgnoreCase(JSONArray.class.getSimpleName()))
                return null;

            // Brackets and double quotes are stripped from the whole text, so a quoted comma also
            // splits an element: ["a","b,c"] becomes the three entries a, b and c. Spaces are
            // kept, so [1, 2] gives "1" and " 2". Since StringTokenizer skips empty tokens, []
            // gives an empty array.
            try {
                in = in.replace("[", "").replace("]", "").replace("\"", "");
                StringTokenizer st = new StringTokenizer(in, ",");
                JSONArray arr = new JSONArray();
                while(st.hasMoreTokens()) {
                    arr.put(st.nextToken());
                }

                result = arr;

            } catch (Exception er) {
                Logger.onChannel(Channel.DEBUG, "# ERROR WHEN READING:\n - string: " + in + "\n - class: " + cls);
                er.printStackTrace();
                return null;
            }

        }
        catch (Exception e)
        {
            // Any other failure yields null.
            e.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * File.length() is 0 both for an empty file and for a file that does not exist, so either case
     * returns null without opening a reader.
     */
    public <T> Object parse(File in, Class<T> cls){

        if (in == null || in.length() == 0)
            return null;

        Object result = null;
        FileReader reader = null;

        try
        {
            // The FileReader is closed in the finally block below.
            reader = new FileReader(in);
            result =  parser.fromJson(reader, cls);
        }
        catch (JsonSyntaxException jse)
        {
            jse.printStackTrace();
        }
        catch (JsonIOException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (ClassCastException cce) {
            cce.printStackTrace();
        }
        catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Reads the whole stream and closes it. When cls is String, matched by simple name ignoring
     * case, the stream text itself is returned and is not parsed; a null cls also takes that text
     * path.
     */
    public <T> Object parse(InputStream in, Class<T> cls){

        Object result = null;

        if (in==null)
            return null;

        if (cls!=null && cls.getSimpleName().compareToIgnoreCase(String.class.getSimpleName())!=0)
        {

            // No charset is given, so the platform default charset decodes the stream.
            final InputStreamReader isr = new InputStreamReader(in);
            final JsonReader jsonReader = new JsonReader(isr);

            try
            {
                result =  parser.fromJson(jsonReader, cls);
            }
            catch (JsonSyntaxException jse)
            {
                jse.printStackTrace();
            }
            catch (JsonIOException e) {
                e.printStackTrace();
            }
            catch (ClassCastException cce) {
               cce.printStackTrace();
            }
            catch (IllegalStateException ise) {
                ise.printStackTrace();
            }

            try {
                isr.close();
                in.close();
                jsonReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassCastException cce) {
                cce.printStackTrace();
                result = null;
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                result = null;
            }


        }
        else
        {
            try {

                // An IOException from reading the text or from close makes the result null.
                result = Utils.inputStreamToString(in);
                in.close();

            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (ClassCastException cce) {
                cce.printStackTrace();
                result = null;
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    public static JSONParser getInstance()
    {
        instance = null;
        if(instance == null)
        {
            instance = new JSONParser();

        }
        return instance;
    }

}
